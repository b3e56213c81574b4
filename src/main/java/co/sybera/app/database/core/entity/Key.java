/*
 * Holds one stored key record as a flat set of public fields and carries it between Android
 * components through Parcelable. The full constructor and the Parcel constructor each fill every
 * field, while the no-argument constructor leaves them at Java defaults for the setters or direct
 * field writes to fill in. A Parcel carries no field names, so writeToParcel and Key(Parcel) must
 * handle the fields in one shared order and with matching types. CREATOR is the hook Android uses
 * to rebuild an instance, and it hands off to Key(Parcel). The getters and setters only read and
 * write the fields, so callers can use either them or the public fields with the same effect.
 */
package co.sybera.app.database.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Key implements Parcelable {
    /**
     * Boxed, so it can hold null; writeToParcel sends it with writeValue rather than writeLong so
     * that a null survives the round trip.
     */
    public Long recordId;
    public String accessToken;
    public String alias;
    public int lockId;
    public int keyId;
    public boolean admin;
    public String lockVersion;
    public String lockName;
    public String lockType;
    public String lockMac;
    public int lockFlag;
    public int lockFlagPos;
    public String adminPs;
    public String unlockKey;
    public String adminKeyboardPwd;
    public String deletePwd;
    public String pwdInfo;
    public long timestamp;
    public String aesKeystr;
    public long validFrom;
    public long validUntil;
    public int keyType;
    public long createTime;
    public String lockAlias;
    public String keyAlias;
    public String groupName;
    public String keyGroup;
    public int keyStatus;
    public boolean softDeleted;
    public boolean active;
    /**
     * Stored as a primitive long, so getSentAt and getUpdateDate, which return it boxed as Long,
     * never yield null; an unset value reads as 0.
     */
    public long sentAt;
    public String remark;
    public String extra;
    public String extraInfo;

    /**
     * Assigns all 34 fields in declaration order. Arguments of the same type sit next to each
     * other, for example the string run lockVersion, lockName, lockType, lockMac or the longs
     * validFrom, validUntil, so a swapped pair still compiles; match each position against the
     * field list when calling.
     */
    public Key(Long recordId, String accessToken,
               String alias, int lockId, int keyId,
               boolean admin, String lockVersion,
               String lockName, String lockType,
               String lockMac, int lockFlag,
               int lockFlagPos, String adminPs, String unlockKey,
               String adminKeyboardPwd, String deletePwd,
               String pwdInfo, long timestamp, String aesKeystr,
               long validFrom, long validUntil, int keyType,
               long createTime, String lockAlias,
               String keyAlias, String groupName, String keyGroup,
               int keyStatus, boolean softDeleted,
               boolean active, long sentAt, String remark, String extra, String extraInfo) {
        this.recordId = recordId;
        this.accessToken = accessToken;
        this.alias = alias;
        this.lockId = lockId;
        this.keyId = keyId;
        this.admin = admin;
        this.lockVersion = lockVersion;
        this.lockName = lockName;
        this.lockType = lockType;
        this.lockMac = lockMac;
        this.lockFlag = lockFlag;
        this.lockFlagPos = lockFlagPos;
        this.adminPs = adminPs;
        this.unlockKey = unlockKey;
        this.adminKeyboardPwd = adminKeyboardPwd;
        this.deletePwd = deletePwd;
        this.pwdInfo = pwdInfo;
        this.timestamp = timestamp;
        this.aesKeystr = aesKeystr;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.keyType = keyType;
        this.createTime = createTime;
        this.lockAlias = lockAlias;
        this.keyAlias = keyAlias;
        this.groupName = groupName;
        this.keyGroup = keyGroup;
        this.keyStatus = keyStatus;
        this.softDeleted = softDeleted;
        this.active = active;
        this.sentAt = sentAt;
        this.remark = remark;
        this.extra = extra;
        this.extraInfo = extraInfo;
    }

    public String getLockMac() { return lockMac; }

    /**
     * Writes the same field that getSentAt and getUpdateDate read.
     */
    public void setSentAt(long sentAt) {
        this.sentAt = sentAt;
    }

    public String getLockName() {
        return lockName;
    }

    public String getLockVersion() {
        return lockVersion;
    }

    public String getLockAlias() {
        return lockAlias;
    }

    public String getPwdInfo() {
        return pwdInfo;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSoftDeleted() {
        return softDeleted;
    }

    public int getKeyType() {
        return keyType;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getCreateTime() { return createTime; }

    public String getUnlockKey() {
        return unlockKey;
    }

    /**
     * Autoboxes the primitive sentAt, so the result is never null.
     */
    public Long getSentAt() {
        return sentAt;
    }

    /**
     * getAdminFlag, isAdminFlag and isAdmin all return the same admin field, just as isActive and
     * isActiveState both return active; changing one accessor's behaviour leaves the others as
     * they are.
     */
    public boolean getAdminFlag() { return admin; }

    public boolean isActiveState() { return active; }

    public boolean isAdminFlag() { return admin; }

    /**
     * The lock's model number is held in lockAlias.
     */
    public String getModelNumber() { return lockAlias; }

    /**
     * The time the key was last written is held in sentAt (KeyDao's UPDATE_DATE column).
     */
    public Long getUpdateDate() { return sentAt; }

    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }

    public void setRemark(String remark) { this.remark = remark; }

    public void setAdmin(boolean admin) { this.admin = admin; }

    public void setAdminKeyboardPwd(String adminKeyboardPwd) {
        this.adminKeyboardPwd = adminKeyboardPwd;
    }

    public void setAdminPs(String adminPs) {
        this.adminPs = adminPs;
    }

    public void setAesKeystr(String aesKeystr) {
        this.aesKeystr = aesKeystr;
    }

    public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }

    public void setLockFlag(int lockFlag) { this.lockFlag = lockFlag; }

    public void setExtra(String extra) { this.extra = extra; }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRemark() {
        return remark;
    }

    public void setDeletePwd(String deletePwd) {
        this.deletePwd = deletePwd;
    }

    public String getAdminKeyboardPwd() {
        return adminKeyboardPwd;
    }

    public void setValidUntil(long validUntil) { this.validUntil = validUntil; }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getAdminPs() {
        return adminPs;
    }

    public String getAesKeystr() {
        return aesKeystr;
    }

    public String getExtraInfo() { return extraInfo; }

    public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }

    public int getLockFlag() { return lockFlag; }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getExtra() { return extra; }

    public void setKeyStatus(int keyStatus) {
        this.keyStatus = keyStatus;
    }

    public String getDeletePwd() {
        return deletePwd;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public long getValidUntil() { return validUntil; }

    public void setKeyGroup(String keyGroup) {
        this.keyGroup = keyGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getKeyAlias() { return keyAlias; }

    public void setLockType(String lockType) { this.lockType = lockType; }

    public Long getRecordId() {
        return recordId;
    }

    public void setLockFlagPos(int lockFlagPos) { this.lockFlagPos = lockFlagPos; }

    public boolean isAdmin() {
        return admin;
    }

    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    public int getKeyStatus() {
        return keyStatus;
    }

    public void setLockMac(String lockMac) { this.lockMac = lockMac; }

    public int getKeyId() {
        return keyId;
    }

    public void setLockName(String lockName) { this.lockName = lockName; }

    public void setLockVersion(String lockVersion) { this.lockVersion = lockVersion; }

    public void setLockAlias(String lockAlias) { this.lockAlias = lockAlias; }

    public String getKeyGroup() {
        return keyGroup;
    }

    public void setPwdInfo(String pwdInfo) { this.pwdInfo = pwdInfo; }

    public String getAlias() {
        return alias;
    }

    public void setActive(boolean active) { this.active = active; }

    public String getLockType() { return lockType; }

    public void setSoftDeleted(boolean softDeleted) {
        this.softDeleted = softDeleted;
    }

    public void setKeyType(int keyType) { this.keyType = keyType; }

    public void setValidFrom(long validFrom) { this.validFrom = validFrom; }

    public int getLockFlagPos() {
        return lockFlagPos;
    }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public int getLockId() {
        return lockId;
    }

    public void setCreateTime(long createTime) { this.createTime = createTime; }

    public void setUnlockKey(String unlockKey) { this.unlockKey = unlockKey; }

    /**
     * Lists only a subset of the fields. Access token, alias, the validity window, type, status
     * and the alias and group strings are not printed.
     */
    @Override
    public String toString() {
        // Null references print as "null"; string fields are wrapped in single quotes, while
        // numbers and booleans are not.
        return "Key{" +
                "id=" + recordId +
                ", lockId=" + lockId +
                ", keyId=" + keyId +
                ", isAdmin=" + admin +
                ", lockVersion='" + lockVersion + '\'' +
                ", lockName='" + lockName + '\'' +
                ", lockMac='" + lockMac + '\'' +
                ", lockFlagPos=" + lockFlagPos +
                ", adminPs='" + adminPs + '\'' +
                ", unlockKey='" + unlockKey + '\'' +
                ", adminKeyboardPwd='" + adminKeyboardPwd + '\'' +
                ", deletePwd='" + deletePwd + '\'' +
                ", pwdInfo='" + pwdInfo + '\'' +
                ", timestamp=" + timestamp +
                ", aesKeystr='" + aesKeystr + '\'' +
                '}';
    }

    /**
     * Android looks up this public static field by name when unparcelling a Key; createFromParcel
     * delegates to the Parcel constructor, and newArray only allocates an array of the requested
     * size whose slots are all null.
     */
    public static final Parcelable.Creator<Key> CREATOR = new Parcelable.Creator<Key>() {
        @Override
        public Key createFromParcel(Parcel in) {
            return new Key(in);
        }

        @Override
        public Key[] newArray(int size) {
            return new Key[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor, the only content describeContents
        // would need to flag.
        return 0;
    }

    /**
     * Writes the 34 fields in declaration order. Key(Parcel) reads them back in exactly this
     * order, so adding, removing or moving a field here needs the same change there, or every
     * later field is read from the wrong bytes. The flags argument i is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(recordId);
        parcel.writeString(accessToken);
        parcel.writeString(alias);
        parcel.writeInt(lockId);
        parcel.writeInt(keyId);
        // Booleans travel as one byte each, 1 for true and 0 for false, here and for softDeleted
        // and active below; the reader treats any nonzero byte as true.
        parcel.writeByte((byte) (admin ? 1 : 0));
        parcel.writeString(lockVersion);
        parcel.writeString(lockName);
        parcel.writeString(lockType);
        parcel.writeString(lockMac);
        parcel.writeInt(lockFlag);
        parcel.writeInt(lockFlagPos);
        parcel.writeString(adminPs);
        parcel.writeString(unlockKey);
        parcel.writeString(adminKeyboardPwd);
        parcel.writeString(deletePwd);
        parcel.writeString(pwdInfo);
        parcel.writeLong(timestamp);
        parcel.writeString(aesKeystr);
        parcel.writeLong(validFrom);
        parcel.writeLong(validUntil);
        parcel.writeInt(keyType);
        parcel.writeLong(createTime);
        parcel.writeString(lockAlias);
        parcel.writeString(keyAlias);
        parcel.writeString(groupName);
        parcel.writeString(keyGroup);
        parcel.writeInt(keyStatus);
        parcel.writeByte((byte) (softDeleted ? 1 : 0));
        parcel.writeByte((byte) (active ? 1 : 0));
        parcel.writeLong(sentAt);
        parcel.writeString(remark);
        parcel.writeString(extra);
        parcel.writeString(extraInfo);
    }

    /**
     * Leaves every reference field null, every number 0 and every boolean false.
     */
    public Key(){}

    /**
     * Mirrors writeToParcel step for step, and each read must use the same type as its write:
     * readValue for recordId, readByte for the three booleans, readLong for the five long fields,
     * readInt for the ints and readString for the strings.
     */
    public Key(Parcel in){
        // readValue needs a class loader to rebuild the boxed value; a null written by writeValue
        // comes back as null.
        recordId = (Long) in.readValue(Long.class.getClassLoader());
        accessToken = in.readString();
        alias = in.readString();
        lockId = in.readInt();
        keyId = in.readInt();
        admin = in.readByte() != 0;
        lockVersion = in.readString();
        lockName = in.readString();
        lockType = in.readString();
        lockMac = in.readString();
        lockFlag = in.readInt();
        lockFlagPos = in.readInt();
        adminPs = in.readString();
        unlockKey = in.readString();
        adminKeyboardPwd = in.readString();
        deletePwd = in.readString();
        pwdInfo = in.readString();
        timestamp = in.readLong();
        aesKeystr = in.readString();
        validFrom = in.readLong();
        validUntil = in.readLong();
        keyType = in.readInt();
        createTime = in.readLong();
        lockAlias = in.readString();
        keyAlias = in.readString();
        groupName = in.readString();
        keyGroup = in.readString();
        keyStatus = in.readInt();
        softDeleted = in.readByte() != 0;
        active = in.readByte() != 0;
        sentAt = in.readLong();
        remark = in.readString();
        extra = in.readString();
        extraInfo = in.readString();
    }
}
