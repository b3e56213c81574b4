/*
 * Defines the schema version and the registry of two DAOs, KeyDao and NotificationEntityDao, for a
 * greenDAO database. OpenHelper creates both tables when a database is first made. DevOpenHelper
 * handles a version change by dropping both tables and recreating them, so stored rows are lost. A
 * DaoMaster built on an open Database registers both DAO classes, and each newSession call hands
 * that registry to a new DaoSession.
 */
package co.sybera.app.database.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 3): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the open helper and to the superclass. Raising it makes an existing database
     * go through onUpgrade the next time it is opened.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        KeyDao.createTable(db, ifNotExists);
        NotificationEntityDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        KeyDao.dropTable(db, ifExists);
        NotificationEntityDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false gives a plain CREATE TABLE, which fails if the table already exists. That is
            // expected here, because onCreate runs only for a new database.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // true tolerates a missing table. onCreate then recreates both tables empty.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration fills daoConfigMap. DaoSession looks up each class in that map, so a DAO
        // not registered here makes session construction fail.
        registerDaoClass(KeyDao.class);
        registerDaoClass(NotificationEntityDao.class);
    }

    public DaoSession newSession() {
        // Session scope keeps one entity instance per key for the life of the session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
