/*
 * Carries one notification record between Android components through Parcelable, with getters and
 * setters that only read and write the public fields. The parcel order is recordId, title, date,
 * lockId, keyId, sent, type, content, which differs from the field declaration order but matches
 * the full constructor's argument order. Both parcel methods must keep that sequence, since the
 * Parcel stores values without names.
 */
package co.sybera.app.database.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plain holder for one notification record, parcelled by writeToParcel and read back by
 * NotificationEntity(Parcel).
 */
public class NotificationEntity implements Parcelable {
    /**
     * Boxed so it can be null; writeValue in writeToParcel lets a null round-trip.
     */
    public Long recordId;
    public String title;
    public String content;
    public int type;
    public long date;
    public int lockId;
    public int keyId;
    public boolean sent;

    /**
     * Arguments follow the parcel order rather than the declaration order, so type comes after
     * sent and content comes last; lockId, keyId and type are all ints and compile in any order,
     * so check positions when calling.
     */
    public NotificationEntity(Long recordId, String title, long date, int lockId,
                                 int keyId, boolean sent, int type, String content) {
        this.recordId = recordId;
        this.title = title;
        this.date = date;
        this.lockId = lockId;
        this.keyId = keyId;
        this.sent = sent;
        this.type = type;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getDate() {
        return date;
    }

    public Long getRecordId() {
        return recordId;
    }

    public boolean isSent() {
        return sent;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getLockId() {
        return lockId;
    }

    public int getType() {
        return type;
    }

    public void setTitle(String title) { this.title = title; }

    public void setContent(String content) { this.content = content; }

    public void setDate(long date) { this.date = date; }

    public void setRecordId(Long recordId) { this.recordId = recordId; }

    public void setSent(boolean sent) { this.sent = sent; }

    public void setKeyId(int keyId) { this.keyId = keyId; }

    public void setLockId(int lockId) { this.lockId = lockId; }

    public void setType(int type) { this.type = type; }

    @Override
    public String toString() {
        // Leaves out title; type and date print inside single quotes even though they are numbers.
        return "Notif{" +
                "id=" + recordId +
                ", lockId=" + lockId +
                ", keyId=" + keyId +
                ", isSent=" + sent +
                ", content='" + content + '\'' +
                ", type='" + type + '\'' +
                ", date='" + date + '\'' +
                '}';
    }

    public static final Parcelable.Creator<NotificationEntity> CREATOR = new Parcelable.Creator<NotificationEntity>() {
        @Override
        public NotificationEntity createFromParcel(Parcel in) {
            return new NotificationEntity(in);
        }

        @Override
        public NotificationEntity[] newArray(int size) {
            return new NotificationEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument i is not used. sent is written as one byte, 1 or 0, and read back as
        // true for any nonzero byte.
        parcel.writeValue(recordId);
        parcel.writeString(title);
        parcel.writeLong(date);
        parcel.writeInt(lockId);
        parcel.writeInt(keyId);
        parcel.writeByte((byte) (sent ? 1 : 0));
        parcel.writeInt(type);
        parcel.writeString(content);
    }

    /**
     * Leaves both strings and recordId null, the numbers 0 and sent false.
     */
    public NotificationEntity(){}

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public NotificationEntity(Parcel in) {
        recordId = (Long) in.readValue(Long.class.getClassLoader());
        title = in.readString();
        date = in.readLong();
        lockId = in.readInt();
        keyId = in.readInt();
        sent = in.readByte() != 0;
        type = in.readInt();
        content = in.readString();
    }
}
