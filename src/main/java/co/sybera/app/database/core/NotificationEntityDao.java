package co.sybera.app.database.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import co.sybera.app.database.core.entity.NotificationEntity;

import m.a.a.a;
import m.a.a.g_2;
import m.a.a.h.c_2;

/** 
 * DAO for table "NOTIFICATION_ENTITY".
*/
public class NotificationEntityDao extends a<NotificationEntity, Long> {

    public static final String TABLENAME = "NOTIFICATION_ENTITY";

    /**
     * Properties of entity NotificationEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position used by d, e and z.
         */
        public final static g_2 Id = new g_2(0, Long.class, "id", true, "_id");
        public final static g_2 AccessToken = new g_2(1, String.class, "accessToken", false, "ACCESS_TOKEN");
        public final static g_2 Date = new g_2(2, long.class, "date", false, "DATE");
        public final static g_2 LockId = new g_2(3, int.class, "lockId", false, "LOCK_ID");
        public final static g_2 KeyId = new g_2(4, int.class, "keyId", false, "KEY_ID");
        public final static g_2 IsSent = new g_2(5, boolean.class, "isSent", false, "IS_SENT");
        public final static g_2 Notif_type = new g_2(6, int.class, "notif_type", false, "NOTIF_TYPE");
        public final static g_2 Content = new g_2(7, String.class, "content", false, "CONTENT");
    }

    public NotificationEntityDao(m.a.a.j.a config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(m.a.a.h.a db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.d("CREATE TABLE " + constraint + "\"NOTIFICATION_ENTITY\" (" +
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
    public static void dropTable(m.a.a.h.a db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION_ENTITY\"";
        db.d(sql);
    }

    @Override
    public final void d(SQLiteStatement stmt, NotificationEntity entity) {
        // Clearing first makes fields skipped below bind as NULL rather than keep values from a
        // previous use.
        stmt.clearBindings();
 
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            // Binding indexes are 1-based: index n is column n-1 of Properties.
            stmt.bindLong(1, recordId);
        }
 
        // The ACCESS_TOKEN column is filled from getTitle().
        String accessToken = entity.getTitle();
        if (accessToken != null) {
            stmt.bindString(2, accessToken);
        }
        stmt.bindLong(3, entity.getDate());
        stmt.bindLong(4, entity.getLockId());
        stmt.bindLong(5, entity.getKeyId());
        // The boolean is stored as 0 or 1.
        stmt.bindLong(6, entity.isSent() ? 1L: 0L);
        stmt.bindLong(7, entity.getType());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(8, content);
        }
    }

    @Override
    public final void e(c_2 stmt, NotificationEntity entity) {
        stmt.c();
 
        Long recordId = entity.getRecordId();
        if (recordId != null) {
            stmt.b(1, recordId);
        }
 
        String accessToken = entity.getTitle();
        if (accessToken != null) {
            stmt.a(2, accessToken);
        }
        stmt.b(3, entity.getDate());
        stmt.b(4, entity.getLockId());
        stmt.b(5, entity.getKeyId());
        stmt.b(6, entity.isSent() ? 1L: 0L);
        stmt.b(7, entity.getType());
 
        String content = entity.getContent();
        if (content != null) {
            stmt.a(8, content);
        }
    }

    @Override
    public Long m(NotificationEntity entity) {
        if(entity != null) {
            return entity.getRecordId();
        } else {
            return null;
        }
    }

    @Override
    public boolean q(NotificationEntity entity) {
        // Only a non-null recordId counts as having a key.
        return entity.getRecordId() != null;
    }

    @Override
    public NotificationEntity z(Cursor cursor, int offset) {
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
    public Long A(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public final Long F(NotificationEntity entity, long rowId) {
        // The row id is written back to the entity and also returned as its key.
        entity.setRecordId(rowId);
        return rowId;
    }
}
