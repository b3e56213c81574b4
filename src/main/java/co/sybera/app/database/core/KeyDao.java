/*
 * Maps Key objects to rows of the "KEY" SQLite table for greenDAO, which calls these overrides
 * when it inserts, updates, loads or refreshes entities. Column order is the contract shared by
 * every part: the Properties ordinals, the createTable column list, the 1-based bind indexes in
 * both bindValues methods and the cursor offsets in both readEntity methods all follow one
 * 34-position sequence. A column at ordinal n is therefore bound at index n + 1 and read at offset
 * + n. The id and the strings may be null and become SQL NULL. Numbers and booleans are always
 * written, with booleans stored as 1 or 0. The row id that SQLite assigns on insert is written
 * back into the entity by updateKeyAfterInsert.
 */
package co.sybera.app.database.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import co.sybera.app.database.core.entity.Key;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "KEY".
*/
public class KeyDao extends AbstractDao<Key, Long> {

    /**
     * The SQL in createTable and dropTable puts this name in double quotes, which SQLite reads as
     * an identifier, so KEY can name the table even though it is also an SQL keyword.
     */
    public static final String TABLENAME = "KEY";

    /**
     * Properties of entity Key.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position used by bindValues and readEntity. The
         * UPDATE_DATE column holds Key.sentAt.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The fourth argument marks the primary key, and only Id passes true. String properties
         * such as this one map to TEXT columns that may hold NULL.
         */
        public final static Property AccessToken = new Property(1, String.class, "accessToken", false, "ACCESS_TOKEN");
        public final static Property Alias = new Property(2, String.class, "alias", false, "ALIAS");
        /**
         * Declared as primitive int, so the column is INTEGER NOT NULL and bindValues binds it
         * unconditionally.
         */
        public final static Property LockId = new Property(3, int.class, "lockId", false, "LOCK_ID");
        public final static Property KeyId = new Property(4, int.class, "keyId", false, "KEY_ID");
        /**
         * SQLite has no boolean type, so this is an INTEGER column: bindValues writes 1 or 0, and
         * readEntity reads any non-zero value back as true.
         */
        public final static Property Admin = new Property(5, boolean.class, "admin", false, "ADMIN");
        public final static Property LockVersion = new Property(6, String.class, "lockVersion", false, "LOCK_VERSION");
        public final static Property LockName = new Property(7, String.class, "lockName", false, "LOCK_NAME");
        public final static Property LockType = new Property(8, String.class, "lockType", false, "LOCK_TYPE");
        public final static Property LockMac = new Property(9, String.class, "lockMac", false, "LOCK_MAC");
        public final static Property LockFlag = new Property(10, int.class, "lockFlag", false, "LOCK_FLAG");
        public final static Property LockFlagPos = new Property(11, int.class, "lockFlagPos", false, "LOCK_FLAG_POS");
        public final static Property AdminPs = new Property(12, String.class, "adminPs", false, "ADMIN_PS");
        public final static Property UnlockKey = new Property(13, String.class, "unlockKey", false, "UNLOCK_KEY");
        public final static Property AdminKeyboardPwd = new Property(14, String.class, "adminKeyboardPwd", false, "ADMIN_KEYBOARD_PWD");
        public final static Property DeletePwd = new Property(15, String.class, "deletePwd", false, "DELETE_PWD");
        public final static Property PwdInfo = new Property(16, String.class, "pwdInfo", false, "PWD_INFO");
        /**
         * Timestamp, ValidFrom, ValidUntil, CreateTime and UpdateDate are long columns, bound with
         * bindLong and read with getLong, so the full 64-bit range survives a round trip.
         */
        public final static Property Timestamp = new Property(17, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property AesKeystr = new Property(18, String.class, "aesKeystr", false, "AES_KEYSTR");
        public final static Property ValidFrom = new Property(19, long.class, "validFrom", false, "VALID_FROM");
        public final static Property ValidUntil = new Property(20, long.class, "validUntil", false, "VALID_UNTIL");
        public final static Property KeyType = new Property(21, int.class, "keyType", false, "KEY_TYPE");
        public final static Property CreateTime = new Property(22, long.class, "createTime", false, "CREATE_TIME");
        public final static Property LockAlias = new Property(23, String.class, "lockAlias", false, "LOCK_ALIAS");
        public final static Property KeyAlias = new Property(24, String.class, "keyAlias", false, "KEY_ALIAS");
        public final static Property GroupName = new Property(25, String.class, "groupName", false, "GROUP_NAME");
        public final static Property KeyGroup = new Property(26, String.class, "keyGroup", false, "KEY_GROUP");
        public final static Property KeyStatus = new Property(27, int.class, "keyStatus", false, "KEY_STATUS");
        public final static Property SoftDeleted = new Property(28, boolean.class, "softDeleted", false, "SOFT_DELETED");
        public final static Property Active = new Property(29, boolean.class, "active", false, "ACTIVE");
        /**
         * Because bindValues fills this column from getSentAt and readEntity returns it through
         * setSentAt, a query that filters on UpdateDate is filtering on sentAt values.
         */
        public final static Property UpdateDate = new Property(30, long.class, "updateDate", false, "UPDATE_DATE");
        public final static Property Remark = new Property(31, String.class, "remark", false, "REMARK");
        public final static Property Extra = new Property(32, String.class, "extra", false, "EXTRA");
        /**
         * This is the last ordinal, 33, so the table has 34 columns and the highest bind index is
         * 34.
         */
        public final static Property ExtraInfo = new Property(33, String.class, "extraInfo", false, "EXTRA_INFO");
    }

    /**
     * All statement, caching and session handling comes from AbstractDao; this class only supplies
     * the column mapping.
     */
    public KeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Example: with ifNotExists true the SQL starts "CREATE TABLE IF NOT EXISTS "KEY" (",
        // which leaves an existing table and its rows untouched. With false, SQLite raises an
        // error if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns the next
        // value when an insert leaves it NULL. Primitive fields get NOT NULL columns; object
        // fields get columns that allow NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"KEY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ACCESS_TOKEN\" TEXT," + // 1: accessToken
                "\"ALIAS\" TEXT," + // 2: alias
                "\"LOCK_ID\" INTEGER NOT NULL ," + // 3: lockId
                "\"KEY_ID\" INTEGER NOT NULL ," + // 4: keyId
                "\"ADMIN\" INTEGER NOT NULL ," + // 5: admin
                "\"LOCK_VERSION\" TEXT," + // 6: lockVersion
                "\"LOCK_NAME\" TEXT," + // 7: lockName
                "\"LOCK_TYPE\" TEXT," + // 8: lockType
                "\"LOCK_MAC\" TEXT," + // 9: lockMac
                "\"LOCK_FLAG\" INTEGER NOT NULL ," + // 10: lockFlag
                "\"LOCK_FLAG_POS\" INTEGER NOT NULL ," + // 11: lockFlagPos
                "\"ADMIN_PS\" TEXT," + // 12: adminPs
                "\"UNLOCK_KEY\" TEXT," + // 13: unlockKey
                "\"ADMIN_KEYBOARD_PWD\" TEXT," + // 14: adminKeyboardPwd
                "\"DELETE_PWD\" TEXT," + // 15: deletePwd
                "\"PWD_INFO\" TEXT," + // 16: pwdInfo
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 17: timestamp
                "\"AES_KEYSTR\" TEXT," + // 18: aesKeystr
                "\"VALID_FROM\" INTEGER NOT NULL ," + // 19: validFrom
                "\"VALID_UNTIL\" INTEGER NOT NULL ," + // 20: validUntil
                "\"KEY_TYPE\" INTEGER NOT NULL ," + // 21: keyType
                "\"CREATE_TIME\" INTEGER NOT NULL ," + // 22: createTime
                "\"LOCK_ALIAS\" TEXT," + // 23: lockAlias
                "\"KEY_ALIAS\" TEXT," + // 24: keyAlias
                "\"GROUP_NAME\" TEXT," + // 25: groupName
                "\"KEY_GROUP\" TEXT," + // 26: keyGroup
                "\"KEY_STATUS\" INTEGER NOT NULL ," + // 27: keyStatus
                "\"SOFT_DELETED\" INTEGER NOT NULL ," + // 28: softDeleted
                "\"ACTIVE\" INTEGER NOT NULL ," + // 29: active
                "\"UPDATE_DATE\" INTEGER NOT NULL ," + // 30: updateDate
                "\"REMARK\" TEXT," + // 31: remark
                "\"EXTRA\" TEXT," + // 32: extra
                "\"EXTRA_INFO\" TEXT);"); // 33: extraInfo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is missing makes SQLite raise an error. In
        // either case every stored Key row is lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KEY\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity. Bind indexes are 1-based, one above the
     * Properties ordinal. For example, lockMac has ordinal 9 and is bound at index 10.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Key entity) {
        // Statements are reused from row to row, so earlier values must be cleared first. A null
        // that is skipped below then leaves that parameter as SQL NULL rather than the previous
        // row's value.
        stmt.clearBindings();
 
        // A null record id is left unbound, so the insert gives NULL to the INTEGER PRIMARY KEY
        // column and SQLite picks the id. updateKeyAfterInsert then stores that id back in the
        // entity.
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            stmt.bindLong(1, recordId);
        }
 
        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(2, accessToken);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(3, alias);
        }
        // Primitive values are bound without any null check, matching their NOT NULL columns.
        stmt.bindLong(4, entity.getLockId());
        stmt.bindLong(5, entity.getKeyId());
        // true is stored as 1 and false as 0.
        stmt.bindLong(6, entity.isAdmin() ? 1L: 0L);
 
        String lockVersion = entity.getLockVersion();
        if (lockVersion != null) {
            stmt.bindString(7, lockVersion);
        }
 
        String lockName = entity.getLockName();
        if (lockName != null) {
            stmt.bindString(8, lockName);
        }
 
        String lockType = entity.getLockType();
        if (lockType != null) {
            stmt.bindString(9, lockType);
        }
 
        String lockMac = entity.getLockMac();
        if (lockMac != null) {
            stmt.bindString(10, lockMac);
        }
        stmt.bindLong(11, entity.getLockFlag());
        stmt.bindLong(12, entity.getLockFlagPos());
 
        String adminPs = entity.getAdminPs();
        if (adminPs != null) {
            stmt.bindString(13, adminPs);
        }
 
        String unlockKey = entity.getUnlockKey();
        if (unlockKey != null) {
            stmt.bindString(14, unlockKey);
        }
 
        String adminKeyboardPwd = entity.getAdminKeyboardPwd();
        if (adminKeyboardPwd != null) {
            stmt.bindString(15, adminKeyboardPwd);
        }
 
        String deletePwd = entity.getDeletePwd();
        if (deletePwd != null) {
            stmt.bindString(16, deletePwd);
        }
 
        String pwdInfo = entity.getPwdInfo();
        if (pwdInfo != null) {
            stmt.bindString(17, pwdInfo);
        }
        stmt.bindLong(18, entity.getTimestamp());
 
        String aesKeystr = entity.getAesKeystr();
        if (aesKeystr != null) {
            stmt.bindString(19, aesKeystr);
        }
        stmt.bindLong(20, entity.getValidFrom());
        stmt.bindLong(21, entity.getValidUntil());
        stmt.bindLong(22, entity.getKeyType());
        stmt.bindLong(23, entity.getCreateTime());
 
        String lockAlias = entity.getLockAlias();
        if (lockAlias != null) {
            stmt.bindString(24, lockAlias);
        }
 
        String keyAlias = entity.getKeyAlias();
        if (keyAlias != null) {
            stmt.bindString(25, keyAlias);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(26, groupName);
        }
 
        String keyGroup = entity.getKeyGroup();
        if (keyGroup != null) {
            stmt.bindString(27, keyGroup);
        }
        stmt.bindLong(28, entity.getKeyStatus());
        stmt.bindLong(29, entity.isSoftDeleted() ? 1L: 0L);
        stmt.bindLong(30, entity.isActive() ? 1L: 0L);
        // Index 31 is the UPDATE_DATE column (ordinal 30). It is filled from getSentAt, not from a
        // getter named after the column.
        stmt.bindLong(31, entity.getSentAt());
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(32, remark);
        }
 
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(33, extra);
        }
 
        String extraInfo = entity.getExtraInfo();
        if (extraInfo != null) {
            // Index 34 is the last parameter, matching the 34th column in createTable.
            stmt.bindString(34, extraInfo);
        }
    }

    /**
     * Binds the same values at the same indexes as the SQLiteStatement version, but through
     * greenDAO's DatabaseStatement wrapper. Any column change has to be made identically in both
     * methods.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Key entity) {
        stmt.clearBindings();
 
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            stmt.bindLong(1, recordId);
        }
 
        String accessToken = entity.getAccessToken();
        if (accessToken != null) {
            stmt.bindString(2, accessToken);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(3, alias);
        }
        stmt.bindLong(4, entity.getLockId());
        stmt.bindLong(5, entity.getKeyId());
        stmt.bindLong(6, entity.isAdmin() ? 1L: 0L);
 
        String lockVersion = entity.getLockVersion();
        if (lockVersion != null) {
            stmt.bindString(7, lockVersion);
        }
 
        String lockName = entity.getLockName();
        if (lockName != null) {
            stmt.bindString(8, lockName);
        }
 
        String lockType = entity.getLockType();
        if (lockType != null) {
            stmt.bindString(9, lockType);
        }
 
        String lockMac = entity.getLockMac();
        if (lockMac != null) {
            stmt.bindString(10, lockMac);
        }
        stmt.bindLong(11, entity.getLockFlag());
        stmt.bindLong(12, entity.getLockFlagPos());
 
        String adminPs = entity.getAdminPs();
        if (adminPs != null) {
            stmt.bindString(13, adminPs);
        }
 
        String unlockKey = entity.getUnlockKey();
        if (unlockKey != null) {
            stmt.bindString(14, unlockKey);
        }
 
        String adminKeyboardPwd = entity.getAdminKeyboardPwd();
        if (adminKeyboardPwd != null) {
            stmt.bindString(15, adminKeyboardPwd);
        }
 
        String deletePwd = entity.getDeletePwd();
        if (deletePwd != null) {
            stmt.bindString(16, deletePwd);
        }
 
        String pwdInfo = entity.getPwdInfo();
        if (pwdInfo != null) {
            stmt.bindString(17, pwdInfo);
        }
        stmt.bindLong(18, entity.getTimestamp());
 
        String aesKeystr = entity.getAesKeystr();
        if (aesKeystr != null) {
            stmt.bindString(19, aesKeystr);
        }
        stmt.bindLong(20, entity.getValidFrom());
        stmt.bindLong(21, entity.getValidUntil());
        stmt.bindLong(22, entity.getKeyType());
        stmt.bindLong(23, entity.getCreateTime());
 
        String lockAlias = entity.getLockAlias();
        if (lockAlias != null) {
            stmt.bindString(24, lockAlias);
        }
 
        String keyAlias = entity.getKeyAlias();
        if (keyAlias != null) {
            stmt.bindString(25, keyAlias);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(26, groupName);
        }
 
        String keyGroup = entity.getKeyGroup();
        if (keyGroup != null) {
            stmt.bindString(27, keyGroup);
        }
        stmt.bindLong(28, entity.getKeyStatus());
        stmt.bindLong(29, entity.isSoftDeleted() ? 1L: 0L);
        stmt.bindLong(30, entity.isActive() ? 1L: 0L);
        // Filled from sentAt, just as in the other bindValues.
        stmt.bindLong(31, entity.getSentAt());
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(32, remark);
        }
 
        String extra = entity.getExtra();
        if (extra != null) {
            stmt.bindString(33, extra);
        }
 
        String extraInfo = entity.getExtraInfo();
        if (extraInfo != null) {
            stmt.bindString(34, extraInfo);
        }
    }

    /**
     * Returns the primary key that greenDAO uses for lookups and for its identity cache. It
     * returns null for a null entity and for an entity that has not been inserted yet.
     */
    @Override
    protected Long getKey(Key entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this reads the entity without a null check, so it needs a non-null Key. A
     * null id means the row has not been inserted yet.
     */
    @Override
    protected boolean hasKey(Key entity) {
        return entity.getRecordId() != null;
    }

    /**
     * Builds a new Key from a cursor row whose columns start at offset, so this entity's columns
     * can follow other columns in a joined query. The constructor arguments are positional in
     * column order; for example, with offset 0, lockMac is read from column 9. Nullable columns
     * are checked with isNull so that SQL NULL comes back as null, while NOT NULL columns are read
     * directly.
     */
    @Override
    public Key readEntity(Cursor cursor, int offset) {
        Key entity = new Key(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // accessToken
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // alias
            cursor.getInt(offset + 3), // lockId
            cursor.getInt(offset + 4), // keyId
            cursor.getShort(offset + 5) != 0, // admin
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // lockVersion
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lockName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // lockType
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // lockMac
            cursor.getInt(offset + 10), // lockFlag
            cursor.getInt(offset + 11), // lockFlagPos
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // adminPs
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // unlockKey
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // adminKeyboardPwd
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // deletePwd
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // pwdInfo
            cursor.getLong(offset + 17), // timestamp
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // aesKeystr
            cursor.getLong(offset + 19), // validFrom
            cursor.getLong(offset + 20), // validUntil
            cursor.getInt(offset + 21), // keyType
            cursor.getLong(offset + 22), // createTime
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // lockAlias
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // keyAlias
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // groupName
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // keyGroup
            cursor.getInt(offset + 27), // keyStatus
            cursor.getShort(offset + 28) != 0, // softDeleted
            cursor.getShort(offset + 29) != 0, // active
            cursor.getLong(offset + 30), // updateDate
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // remark
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32), // extra
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33) // extraInfo
        );
        return entity;
    }

    /**
     * Reads only the id at offset + 0 and returns null for SQL NULL. This gives greenDAO a row's
     * key without building the whole entity.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Overwrites every field of an existing Key from the row, using the same offsets and null
     * handling as the readEntity that builds a new Key. The two methods must always change
     * together.
     */
    @Override
    public void readEntity(Cursor cursor, Key entity, int offset) {
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAccessToken(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAlias(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLockId(cursor.getInt(offset + 3));
        entity.setKeyId(cursor.getInt(offset + 4));
        entity.setAdmin(cursor.getShort(offset + 5) != 0);
        entity.setLockVersion(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLockName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLockType(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLockMac(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLockFlag(cursor.getInt(offset + 10));
        entity.setLockFlagPos(cursor.getInt(offset + 11));
        entity.setAdminPs(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setUnlockKey(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAdminKeyboardPwd(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDeletePwd(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPwdInfo(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setTimestamp(cursor.getLong(offset + 17));
        entity.setAesKeystr(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setValidFrom(cursor.getLong(offset + 19));
        entity.setValidUntil(cursor.getLong(offset + 20));
        entity.setKeyType(cursor.getInt(offset + 21));
        entity.setCreateTime(cursor.getLong(offset + 22));
        entity.setLockAlias(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setKeyAlias(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setGroupName(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setKeyGroup(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setKeyStatus(cursor.getInt(offset + 27));
        entity.setSoftDeleted(cursor.getShort(offset + 28) != 0);
        entity.setActive(cursor.getShort(offset + 29) != 0);
        // Column 30 (UPDATE_DATE) goes back into sentAt, mirroring how bindValues writes it.
        entity.setSentAt(cursor.getLong(offset + 30));
        entity.setRemark(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setExtra(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
        entity.setExtraInfo(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
    }

    /**
     * Called after an insert with the rowid that SQLite assigned. Since _id is INTEGER PRIMARY
     * KEY, that rowid is the id, so it is stored in the entity and returned as the key. For
     * example, if the largest _id is 41 and an insert sets no id, SQLite usually assigns 42.
     */
    @Override
    protected final Long updateKeyAfterInsert(Key entity, long rowId) {
        entity.setRecordId(rowId);
        return rowId;
    }

    /**
     * Returns true, telling greenDAO that Key objects can be changed in place, as
     * updateKeyAfterInsert and the setter-based readEntity do.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
