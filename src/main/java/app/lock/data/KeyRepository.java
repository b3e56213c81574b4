/*
 * Stores and looks up lock keys in a greenDAO table, keyed by access token plus lock mac or lock
 * id, and deletes them softly by setting a flag. saveKeyFromResponse maps one server lock record
 * onto a new or existing Key and passes it to insertKey. insertKey copies the stored record id so
 * that insertOrReplace overwrites the row rather than adding one. The session, DAO and query
 * builder are static and shared: the static block needs App.sessionController ready on first use
 * of the class, and each finder replaces query with a fresh builder before adding conditions.
 */
package app.lock.data;

import co.sybera.app.App;
import co.sybera.app.database.core.DaoSession;
import co.sybera.app.database.core.KeyDao;
import co.sybera.app.database.core.entity.Key;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.api.KeyListResponse2;
import app.api.ProtocolInfo;
import app.lock.model.UserProfile;
import app.util.AppUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class KeyRepository {
  public static DaoSession session;
  public static KeyDao keyDao;
  /**
   * Shared by all finders. Each one assigns a new builder first, because where() adds to the
   * builder's conditions and a reused builder would keep the previous call's filters.
   */
  public static QueryBuilder<Key> query;

  static {
    session = App.sessionController.getDaoSession();
    keyDao = session.getKeyDao();
    query = keyDao.queryBuilder();
  }

  public static void delete(Key key) {
    keyDao.delete(key);
  }

  /**
   * Returns the non-deleted keys for every token, not only the current one.
   */
  public static List<Key> getAllKeys() {
    query = keyDao.queryBuilder();
    query.where(KeyDao.Properties.SoftDeleted.eq(false));
    return query.list();
  }

  public static Key findKeyByTokenAndLockId(String token, String lockId) {
    query = keyDao.queryBuilder();
    query.where(KeyDao.Properties.AccessToken.eq(token), KeyDao.Properties.LockId.eq(lockId), KeyDao.Properties.SoftDeleted.eq(false));
    List list = query.list();
    // When several rows match, only the first one the query returns is used.
    if (list.size() > 0) {
      return (Key) list.get(0);
    }
    return null;
  }

  public static Key findKeyByTokenAndLockMac(String token, String mac) {
    query = keyDao.queryBuilder();
    query.where(KeyDao.Properties.AccessToken.eq(token), KeyDao.Properties.LockMac.eq(mac), KeyDao.Properties.SoftDeleted.eq(false));
    List list = query.list();
    if (list.size() > 0) {
      return (Key) list.get(0);
    }
    return null;
  }

  /**
   * Unlike the two finders above, this one ignores the soft-deleted flag, so it still finds
   * soft-deleted rows. insertKey and markKeyDeleted rely on that to reuse the existing row instead
   * of creating a second one for the same token and mac.
   */
  public static Key findKeyByTokenAndMac(String token, String mac) {
    query = keyDao.queryBuilder();
    query.where(KeyDao.Properties.AccessToken.eq(token), KeyDao.Properties.LockMac.eq(mac));
    List list = query.list();
    if (list.size() > 0) {
      return (Key) list.get(0);
    }
    return null;
  }

  public static List<Key> getKeysByToken(String token) {
    query = keyDao.queryBuilder();
    query.where(KeyDao.Properties.AccessToken.eq(token), KeyDao.Properties.SoftDeleted.eq(false));
    return query.list();
  }

  public static void saveKeyFromResponse(KeyListResponse2.LockInfo lockInfo, String token) {
    Key key = new Key();
    // Matching includes soft-deleted rows, so a key the server lists again is revived in place. A
    // new key starts inactive, and only its token and mac are set here.
    Key keyFromDB = findKeyByTokenAndMac(token, lockInfo.getLockMac());
    if (keyFromDB != null) {
      key = keyFromDB;
    } else {
      key.setActive(false);
      key.setAccessToken(token);
      key.setLockMac(lockInfo.getLockMac());
    }
    // The key is marked admin when the server user type is "110301". getUserType must not return
    // null, or equals throws a NullPointerException.
    key.setAdmin(lockInfo.getUserType().equals("110301"));
    if (lockInfo.getLockVersion() != null) {
      ProtocolInfo bean = new ProtocolInfo();
      bean.setGroupId(lockInfo.getLockVersion().getGroupId());
      bean.setProtocolType(lockInfo.getLockVersion().getProtocolType());
      bean.setReserved(lockInfo.getLockVersion().getGroupId());
      bean.setProtocolVersion(lockInfo.getLockVersion().getProtocolVersion());
      bean.setScene(lockInfo.getLockVersion().getScene());

      key.setLockVersion(new Gson().toJson(bean));
    }

    // Missing numeric fields become 0 and a missing model number becomes an empty string, so those
    // columns never hold null.
    key.setKeyId(lockInfo.getKeyId() == null ? 0 : lockInfo.getKeyId());
    key.setLockId(lockInfo.getLockId() == null ? 0 : lockInfo.getLockId());
    key.setLockName(lockInfo.getLockName());
    key.setLockType(lockInfo.getLockAlias());
    key.setAdminPs(lockInfo.getAdminPwd());
    key.setAdminKeyboardPwd(lockInfo.getNoKeyPwd());
    key.setAlias(lockInfo.getKeyStatus());
    key.setUnlockKey(lockInfo.getLockKey());
    key.setDeletePwd(lockInfo.getDeletePwd());
    key.setLockFlagPos(lockInfo.getLockFlagPos() == null ? 0 : lockInfo.getLockFlagPos());
    key.setAesKeystr(lockInfo.getAesKeyStr());
    key.setCreateTime(lockInfo.getTimezoneRawOffset() == null ? 0 : lockInfo.getTimezoneRawOffset());
    key.setLockFlag(lockInfo.getElectricQuantity() == null ? 0 : lockInfo.getElectricQuantity());
    key.setLockAlias(lockInfo.getModelNum() == null ? "" : lockInfo.getModelNum());

    Long endDate = lockInfo.getEndDate();
    Long startDate = lockInfo.getStartDate();

    // Dates change only when the server sends an end date, so a null end date leaves a reused
    // row's validity as stored. The start date is written only when both dates are present, and an
    // end date of 0 forces the start to 0. For example, end 0 with start 1000 stores 0 and 0,
    // while end 5000 with start 1000 stores 5000 and 1000.
    if (endDate != null) {

      key.setValidUntil(endDate);

      if(startDate != null) {
        if (endDate == 0) {
          key.setValidFrom(0L);
        } else {
          key.setValidFrom(startDate);
        }

      }
    }

    // totalShared becomes keyStatus. "5" gives 5, null or empty gives 0, "abc" fails to parse and
    // stays 0, and "-3" parses but is clamped to 0 below.
    Integer keyStatus = 0;
    try {
      String totalShared = lockInfo.getTotalShared();
      if (!StringUtils.nullToEmpty(totalShared).isEmpty()) {
        keyStatus = Integer.parseInt(totalShared);
      }
    } catch (Exception e) {
      // not a number: keep 0
    }

    key.setKeyStatus(keyStatus < 0 ? 0 : keyStatus);

    key.setRemark(lockInfo.getLockAddress());
    key.setExtra(lockInfo.getLockCityName());
    // A null avatar is stored as an empty string.
    key.setExtraInfo(StringUtils.nullToEmpty(lockInfo.getAvatar()).isEmpty() ? "" : lockInfo.getAvatar());
    insertKey(key);
  }

  /**
   * Looks up the stored row by access token and mac and copies its record id onto the given key
   * before insertOrReplace. It then clears the soft-deleted flag and stamps the send time.
   */
  public static void insertKey(Key query) {
    Key q = findKeyByTokenAndMac(query.getAccessToken(), query.getLockMac());

    if (q != null) {
      // With the stored record id, insertOrReplace overwrites that row. Without a match, the key
      // keeps its own id.
      query.setRecordId(q.getRecordId());
    }

    query.setSoftDeleted(false);
    query.setSentAt(AppUtils.instance.currentTimeMillis());
    keyDao.insertOrReplace(query);
  }

  public static void markAllKeysDeleted() {
    // Only keys not already soft-deleted are visited, across every token.
    for (Key k : KeyRepository.getAllKeys()) {
      markKeyDeleted(k);
    }
  }

  /**
   * Same lookup as insertKey, but marks the key soft-deleted.
   */
  public static void markKeyDeleted(Key query) {
    Key q = findKeyByTokenAndMac(query.getAccessToken(), query.getLockMac());
    if (q != null) {
      query.setRecordId(q.getRecordId());
    }
    // Rows stay in the table with the flag set, so findKeyByTokenAndMac can still find them later.
    query.setSoftDeleted(true);
    query.setSentAt(AppUtils.instance.currentTimeMillis());
    keyDao.insertOrReplace(query);
  }

  public static void updateKeyUser(Key k, UserProfile userProfile) {

    List<KeyListResponse2.KeyUser> keyUser = new ArrayList<>();
    String keyGroup = k.getKeyGroup();
    // Nothing is updated when the key has no group JSON. JSON that fails to parse becomes an empty
    // list below, so nothing is saved in that case either.
    if (StringUtils.nullToEmpty(keyGroup).isEmpty()) {
      return;
    }
    Gson gson = new Gson();
    try {
      keyUser = gson.fromJson(keyGroup, new TypeToken<List<KeyListResponse2.KeyUser>>() {

      }.getType());
    } catch (Exception e) {
      keyUser = new ArrayList<KeyListResponse2.KeyUser>();
      e.printStackTrace();
    }

    int index = -1;
    int i = 0;
    KeyListResponse2.KeyUser selectobject = null;
    // Ids are compared as strings and the first match wins. Entries with a null openid, or a
    // profile with a null user id, never match.
    for (KeyListResponse2.KeyUser object : keyUser) {
      AppUtils.instance.logMessage(6, "key uid : " + object.getOpenid());
      AppUtils.instance.logMessage(6, "user uid : " + userProfile.getUserId());

      if (object.getOpenid() != null && userProfile.getUserId() != null) {
        if (object.getOpenid().toString().equals(userProfile.getUserId().toString())) {
          selectobject = object;
          AppUtils.instance.logMessage(6, "Key list founds");
          index = i;
          break;
        }
      }
      i++;
    }
    // Only a match is written back: the entry's avatar and name are replaced, the whole list is
    // serialized again and the key is saved.
    if (index >= 0) {
      selectobject.setAvatar(userProfile.getAvatar());
      selectobject.setUsername(userProfile.getFullname());
      keyUser.set(index, selectobject);
      String used = gson.toJson(keyUser);
      k.setKeyGroup(used);
      KeyRepository.updateKey(k);
    }

  }

  /**
   * Saves without the token-and-mac lookup, so the key's own record id decides which row is
   * replaced.
   */
  public static void updateKey(Key key) {
    keyDao.insertOrReplace(key);
  }

  static public void updateKeysForUser(UserProfile profile, String token) {
    // Only the non-deleted keys for this token are updated, one at a time.
    List<Key> list = getKeysByToken(token);
    if (list != null) {
      for (Key k : list) {
        AppUtils.instance.logMessage(6, "Insert Key List");
        KeyRepository.updateKeyUser(k, profile);
      }
    }
  }

}
