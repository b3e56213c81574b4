/*
 * Maps NotificationEntity objects to rows of the NOTIFICATION_ENTITY table and back for greenDAO.
 * createTable and dropTable issue the DDL. The two bindValues overloads write an entity's fields
 * into statement parameters 1 to 8, and the readEntity methods read the same eight columns from a
 * cursor starting at an offset. The column order in Properties, in the CREATE statement, in
 * binding and in reading must therefore stay in step. The row id serves as the key: getKey and
 * hasKey read it from the entity, and updateKeyAfterInsert writes it back.
 */
package co.sybera.app.database.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import co.sybera.app.database.core.entity.NotificationEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "NOTIFICATION_ENTITY".
*/
public class NotificationEntityDao extends AbstractDao<NotificationEntity, Long> {

    public static final String TABLENAME = "NOTIFICATION_ENTITY";

    /**
     * Properties of entity NotificationEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position used by bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * The ACCESS_TOKEN column is filled from the entity's getTitle in bindValues and is read
         * back through setTitle.
         */
        public final static Property AccessToken = new Property(1, String.class, "accessToken", false, "ACCESS_TOKEN");
        /**
         * Primitive types mark columns that are NOT NULL in the table. The boxed Long and String
         * columns may hold NULL.
         */
        public final static Property Date = new Property(2, long.class, "date", false, "DATE");
        public final static Property LockId = new Property(3, int.class, "lockId", false, "LOCK_ID");
        public final static Property KeyId = new Property(4, int.class, "keyId", false, "KEY_ID");
        public final static Property IsSent = new Property(5, boolean.class, "isSent", false, "IS_SENT");
        public final static Property Notif_type = new Property(6, int.class, "notif_type", false, "NOTIF_TYPE");
        public final static Property Content = new Property(7, String.class, "content", false, "CONTENT");
    }

    public NotificationEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // on an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION_ENTITY\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ACCESS_TOKEN\" TEXT," + // 1: accessToken
                "\"DATE\" INTEGER NOT NULL ," + // 2: date
                "\"LOCK_ID\" INTEGER NOT NULL ," + // 3: lockId
                "\"KEY_ID\" INTEGER NOT NULL ," + // 4: keyId
                "\"IS_SENT\" INTEGER NOT NULL ," + // 5: isSent
                "\"NOTIF_TYPE\" INTEGER NOT NULL ," + // 6: notif_type
                "\"CONTENT\" TEXT);"); // 7: content
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    public final void bindValues(SQLiteStatement stmt, NotificationEntity entity) {
        // Clears values left from the previously bound entity. A null title or content is simply
        // skipped below, so without this step it would carry the prior row's value instead of
        // NULL.
        stmt.clearBindings();
 
        Long recordId = entity.getRecordId();
        // A null id leaves parameter 1 as NULL, so on insert SQLite assigns the next rowid to the
        // INTEGER PRIMARY KEY column.
        if (recordId != null) {
            stmt.bindLong(1, recordId);
        }
 
        String accessToken = entity.getTitle();
        if (accessToken != null) {
            stmt.bindString(2, accessToken);
        }
        stmt.bindLong(3, entity.getDate());
        stmt.bindLong(4, entity.getLockId());
        stmt.bindLong(5, entity.getKeyId());
        // Booleans are stored as 1 or 0 in the INTEGER column. readEntity treats any nonzero value
        // as true.
        stmt.bindLong(6, entity.isSent() ? 1L: 0L);
        stmt.bindLong(7, entity.getType());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(8, content);
        }
    }

    @Override
    public final void bindValues(DatabaseStatement stmt, NotificationEntity entity) {
        // Performs the same binding as the SQLiteStatement overload, for statements reached
        // through greenDAO's Database wrapper. A change to the column mapping must be made in both
        // overloads.
        stmt.clearBindings();
 
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            stmt.bindLong(1, recordId);
        }
 
        String accessToken = entity.getTitle();
        if (accessToken != null) {
            stmt.bindString(2, accessToken);
        }
        stmt.bindLong(3, entity.getDate());
        stmt.bindLong(4, entity.getLockId());
        stmt.bindLong(5, entity.getKeyId());
        stmt.bindLong(6, entity.isSent() ? 1L: 0L);
        stmt.bindLong(7, entity.getType());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(8, content);
        }
    }

    @Override
    public Long getKey(NotificationEntity entity) {
        // A null entity yields a null key rather than an exception. hasKey, by contrast,
        // dereferences its argument.
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(NotificationEntity entity) {
        return entity.getRecordId() != null;
    }

    @Override
    public NotificationEntity readEntity(Cursor cursor, int offset) {
        // offset allows the row to start at a later cursor column. For example, offset 3 reads the
        // id from column 3 and content from column 10. IS_SENT is read as a short, so a stored 1
        // gives true and 0 gives false.
        NotificationEntity entity = new NotificationEntity(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // accessToken
            cursor.getLong(offset + 2), // date
            cursor.getInt(offset + 3), // lockId
            cursor.getInt(offset + 4), // keyId
            cursor.getShort(offset + 5) != 0, // isSent
            cursor.getInt(offset + 6), // notif_type
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // content
        );
        return entity;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column, at the same offset that readEntity uses.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public void readEntity(Cursor cursor, NotificationEntity entity, int offset) {
        // Overwrites every field of an existing instance with the same mapping as the
        // constructor-based readEntity, so an entity can be refreshed in place.
        entity.setRecordId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDate(cursor.getLong(offset + 2));
        entity.setLockId(cursor.getInt(offset + 3));
        entity.setKeyId(cursor.getInt(offset + 4));
        entity.setSent(cursor.getShort(offset + 5) != 0);
        entity.setType(cursor.getInt(offset + 6));
        entity.setContent(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    public final Long updateKeyAfterInsert(NotificationEntity entity, long rowId) {
        // Copies the rowid that SQLite assigned into the entity, so a later update or delete of
        // that object targets the inserted row.
        entity.setRecordId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this table by key.
        return true;
    }

}
