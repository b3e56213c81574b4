/*
 * Keeps lock and key notifications in a greenDAO table and creates expiry warnings from server key
 * data. Pending rows are matched by access token and lock id, and sent rows by access token and
 * key id. saveNotification and updateNotification use those matches to update one row per lock or
 * key instead of adding duplicates. checkLockExpiry and checkKeyExpiry first mark a lock's sent
 * rows as sent, then save a warning for each end date from yesterday 23:59:59 onward. The session,
 * DAO and query builder are static and shared, and every finder starts from a new builder.
 */
package app.lock.data;

import co.sybera.app.App;
import co.sybera.app.database.core.DaoSession;
import co.sybera.app.database.core.NotificationEntityDao;
import co.sybera.app.database.core.entity.Key;
import co.sybera.app.database.core.entity.NotificationEntity;

import app.api.KeyListResponse;
import app.api.KeyListResponse2;
import app.lock.model.LockMessage;
import app.util.AppConstants;
import app.util.StringUtils;

import java.util.Calendar;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class NotificationRepository {
  public static DaoSession session;
  public static NotificationEntityDao notificationDao;
  public static QueryBuilder<NotificationEntity> query;

  static {
    session = App.sessionController.getDaoSession();
    notificationDao = session.getNotificationEntityDao();
    query = notificationDao.queryBuilder();
  }

  public static void clearAll() {
    notificationDao.deleteAll();
  }

  public static void delete(NotificationEntity entity) {
    notificationDao.delete(entity);
  }

  /**
   * Only rows of the pending type are searched. Returns the first match or null.
   */
  public static NotificationEntity findAccessNotification(String acess_token, int lockId) {
    query = notificationDao.queryBuilder();
    query.where(
      NotificationEntityDao.Properties.AccessToken.eq(acess_token),
      NotificationEntityDao.Properties.LockId.eq(lockId),
      NotificationEntityDao.Properties.Notif_type.eq(LockMessage.Companion.getSTATE_PENDING())
    );

    List list = query.list();
    if (list.size() > 0) {
      return (NotificationEntity) list.get(0);
    }

    return null;
  }

  /**
   * Only rows of the sent type are searched. Returns the first match or null.
   */
  public static NotificationEntity findKeyNotification(String acess_token, int keyId) {
    query = notificationDao.queryBuilder();
    query.where(
      NotificationEntityDao.Properties.AccessToken.eq(acess_token),
      NotificationEntityDao.Properties.KeyId.eq(keyId),
      NotificationEntityDao.Properties.Notif_type.eq(LockMessage.Companion.getSTATE_SENT())
    );

    List list = query.list();
    if (list.size() > 0) {
      return (NotificationEntity) list.get(0);
    }

    return null;
  }

  public static List<NotificationEntity> listNotificationsByLock(String acess_token, int lockId) {
    query = notificationDao.queryBuilder();
    query.where(
          NotificationEntityDao.Properties.AccessToken.eq(acess_token),
          NotificationEntityDao.Properties.Notif_type.eq(LockMessage.Companion.getSTATE_SENT()),
          NotificationEntityDao.Properties.LockId.eq(lockId)
    );
    return query.list();
  }

  /**
   * Returns unsent rows of the sent type whose date lies between today and today plus one day. The
   * between condition includes both ends.
   */
  public static List<NotificationEntity> listUnsentExpiryNotifications(String acess_token, long today) {

    query = notificationDao.queryBuilder();
    query.where(
      NotificationEntityDao.Properties.AccessToken.eq(acess_token),
      NotificationEntityDao.Properties.Date.between(today, today + AppConstants.ONE_DAY_MILLIS),
      NotificationEntityDao.Properties.Notif_type.eq(LockMessage.Companion.getSTATE_SENT()),
      NotificationEntityDao.Properties.IsSent.eq(false)
    );

    return query.list();
  }

  public static void saveNotification(LockMessage lockMessage, String token) {
    NotificationEntity notificationEntity = new NotificationEntity();
    NotificationEntity notificationEntityDB = null;
    // Finds the row this message would replace. Types other than pending and sent always start a
    // new row.
    if (lockMessage.getMessageType() == LockMessage.Companion.getSTATE_PENDING()) {
      notificationEntityDB = NotificationRepository.findAccessNotification(token, lockMessage.getLockId());
    } else if (lockMessage.getMessageType() == LockMessage.Companion.getSTATE_SENT()) {
      notificationEntityDB = NotificationRepository.findKeyNotification(token, lockMessage.getKeyId());
      // A stored sent-type row whose content equals isSentKey (ignoring case) and whose date
      // equals the message date is left untouched, and nothing is saved.
      if(notificationEntityDB != null && StringUtils.nullToEmpty(notificationEntityDB.getContent()).equalsIgnoreCase(AppConstants.isSentKey)) {
        if(notificationEntityDB.getDate() == lockMessage.getDate().longValue()) {
          return;
        }
      }
    }


    // A reused row keeps its title, lock id and key id. A new row stores the token as its title,
    // which updateNotification then uses as the token for its lookup.
    if (notificationEntityDB != null) {
      notificationEntity = notificationEntityDB;
    } else {
      notificationEntity.setTitle(token);
      notificationEntity.setLockId(lockMessage.getLockId());
      notificationEntity.setKeyId(lockMessage.getKeyId());
    }
    // A null sending flag is stored as false.
    notificationEntity.setSent(lockMessage.getSending() == null ? false: lockMessage.getSending());
    notificationEntity.setDate(lockMessage.getDate());
    notificationEntity.setType(lockMessage.getMessageType());
    notificationEntity.setContent(lockMessage.getMessage());

    updateNotification(notificationEntity);
  }

  public static void checkLockExpiry(String token, KeyListResponse2.LockInfo lockInfo) {

    Calendar calendar = Calendar.getInstance();
    // Goes back one day, then sets the time to 23:59:59 of that day without resetting
    // milliseconds. At 10:00 on day D, the cutoff is day D-1 at 23:59:59 plus the current
    // milliseconds.
    calendar.setTimeInMillis(System.currentTimeMillis() - AppConstants.ONE_DAY_MILLIS);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);


    Long timestamp = calendar.getTimeInMillis();

    Boolean shouldSend = true;

    Long validUntil = lockInfo.getEndDate();

    // Admin user type: no expiry notification
    if(lockInfo.getUserType().equals("110301")) {
      shouldSend = false;
    } else {

      // Runs before the date check, so the lock's sent rows are marked sent even when no new
      // warning follows.
      NotificationRepository.markNotificationsRead(token, lockInfo.getLockId());

      if (validUntil == null) {
        validUntil = 0L;
      }

      // A null or 0 end date sends nothing. Otherwise a warning is saved when the end date is at
      // or after the cutoff. An end date equal to the cutoff sends here, unlike in checkKeyExpiry,
      // which needs it to be strictly later.
      if ((validUntil != 0 && validUntil < timestamp)) {
        shouldSend = false;
      } else if (validUntil == 0) {
        shouldSend = false;
      }
    }

    if (shouldSend) {
      LockMessage message = new LockMessage();
      message.setMessageType(LockMessage.Companion.getSTATE_SENT());
      message.setKeyId(lockInfo.getKeyId());
      message.setLockId(lockInfo.getLockId());
      message.setLockAlias(lockInfo.getLockAlias());
      // The end date becomes the notification date, which saveNotification compares to skip an
      // identical saved row.
      message.setDate(validUntil);
      message.setSending(false);
      message.setMessage("Your access to " + message.getLockAlias() + " will expire soon");

      NotificationRepository.saveNotification(message, token);

    }

  }

  public static void checkKeyExpiry(String acess_token, Key key, List<KeyListResponse.KeyItem> keyItems) {
    // The lock's rows are marked once, before the loop, whatever the items hold.
    NotificationRepository.markNotificationsRead(acess_token, key.getLockId());

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis() - AppConstants.ONE_DAY_MILLIS);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);


    Long timestamp = calendar.getTimeInMillis();

    // Saves one warning per item whose end date is strictly after the cutoff, and skips 0 and null
    // end dates. With the cutoff at day D-1 23:59:59, an item ending at that exact moment sends
    // nothing, while one ending a second later sends.
    for (KeyListResponse.KeyItem item : keyItems) {

      Boolean shouldSend = true;

      Long validUntil = item.getEndDate();

      if (validUntil == null) {
        validUntil = 0L;
      }

      if ((validUntil != 0 && validUntil <= timestamp)) {
        shouldSend = false;
      } else if (validUntil == 0) {
        shouldSend = false;
      }

      if (shouldSend) {
        LockMessage message = new LockMessage();
        message.setMessageType(LockMessage.Companion.getSTATE_SENT());
        message.setKeyId(item.getKeyId());
        message.setLockId(key.getLockId());
        // The lock alias comes from the key's lock type, which saveKeyFromResponse fills from the
        // server lock alias.
        message.setLockAlias(key.getLockType());
        message.setDate(validUntil);
        message.setSending(false);
        message.setMessage(item.getName() + " access to " + message.getLockAlias() + " will expire soon");

        NotificationRepository.saveNotification(message, acess_token);

      }
    }
  }

  /**
   * Copies the record id of the matching stored row, if any, before insertOrReplace. Types other
   * than pending and sent never match a stored row.
   */
  public static void updateNotification(NotificationEntity notificationEntity) {
    NotificationEntity notificationEntityDB = null;
    if (notificationEntity.getType() == LockMessage.Companion.getSTATE_PENDING()) {
      notificationEntityDB = NotificationRepository.findAccessNotification(notificationEntity.getTitle(), notificationEntity.getLockId());
    } else if (notificationEntity.getType() == LockMessage.Companion.getSTATE_SENT()) {

      notificationEntityDB = NotificationRepository.findKeyNotification(notificationEntity.getTitle(), notificationEntity.getKeyId());

    }

    if (notificationEntityDB != null) {
      notificationEntity.setRecordId(notificationEntityDB.getRecordId());
    }

    notificationDao.insertOrReplace(notificationEntity);
  }

  /**
   * listNotificationsByLock returns only sent-type rows, so pending rows for the lock are not
   * changed.
   */
  static public void markNotificationsRead(String token, int lockId) {
    for (NotificationEntity entity : listNotificationsByLock(token, lockId)) {
      entity.setSent(true);
      updateEntity(entity);
    }
  }

  /**
   * Saves without a lookup, so the entity's own record id decides which row is replaced.
   */
  public static void updateEntity(NotificationEntity entity) {
    notificationDao.insertOrReplace(entity);
  }

}
