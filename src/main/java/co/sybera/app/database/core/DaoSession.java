package co.sybera.app.database.core;

import co.sybera.app.database.core.entity.Key;
import co.sybera.app.database.core.entity.NotificationEntity;

import java.util.Map;

import m.a.a.c_2;
import m.a.a.i.d_2;
import m.a.a.j.a;

public class DaoSession extends c_2 {

    public final a keyDaoConfig;
    public final a notificationEntityDaoConfig;

    public final KeyDao keyDao;
    public final NotificationEntityDao notificationEntityDao;

    public DaoSession(m.a.a.h.a db, d_2 type, Map<Class<? extends m.a.a.a<?, ?>>,
            a> daoConfigMap) {
        super(db);

        // get() returns null for an unregistered DAO class, and this line then throws. d(type) is
        // applied to the clone, not to the map's entry.
        keyDaoConfig = daoConfigMap.get(KeyDao.class).clone();
        keyDaoConfig.d(type);

        notificationEntityDaoConfig = daoConfigMap.get(NotificationEntityDao.class).clone();
        notificationEntityDaoConfig.d(type);

        // The DAOs are built before they are registered below.
        keyDao = new KeyDao(keyDaoConfig, this);
        notificationEntityDao = new NotificationEntityDao(notificationEntityDaoConfig, this);

        a(Key.class, keyDao);
        a(NotificationEntity.class, notificationEntityDao);
    }

    public KeyDao getKeyDao() {
        return keyDao;
    }

    public NotificationEntityDao getNotificationEntityDao() {
        return notificationEntityDao;
    }

}
