/*
 * Builds one working session over the database. It clones the config of each registered DAO, sets
 * that copy's identity scope to the requested type, and creates KeyDao and NotificationEntityDao
 * on the copies. Each DAO is registered under its entity class, which lets the base session route
 * generic calls for Key and NotificationEntity to the right DAO.
 */
package co.sybera.app.database.core;

import co.sybera.app.database.core.entity.Key;
import co.sybera.app.database.core.entity.NotificationEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    public final DaoConfig keyDaoConfig;
    public final DaoConfig notificationEntityDaoConfig;

    public final KeyDao keyDao;
    public final NotificationEntityDao notificationEntityDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // get() returns null for an unregistered DAO class, and this line then throws.
        // initIdentityScope(type) is applied to the clone, not to the map's entry.
        keyDaoConfig = daoConfigMap.get(KeyDao.class).clone();
        keyDaoConfig.initIdentityScope(type);

        notificationEntityDaoConfig = daoConfigMap.get(NotificationEntityDao.class).clone();
        notificationEntityDaoConfig.initIdentityScope(type);

        // Each DAO receives this session so it can reach the session's other DAOs and state.
        keyDao = new KeyDao(keyDaoConfig, this);
        notificationEntityDao = new NotificationEntityDao(notificationEntityDaoConfig, this);

        registerDao(Key.class, keyDao);
        registerDao(NotificationEntity.class, notificationEntityDao);
    }

    public KeyDao getKeyDao() {
        return keyDao;
    }

    public NotificationEntityDao getNotificationEntityDao() {
        return notificationEntityDao;
    }

}
