/*
 * Carries the generic List<KeyListResponse2.KeyUser> type so Gson can parse guest JSON.
 */
package app.fingerprint

import app.api.KeyListResponse2
import com.google.gson.reflect.TypeToken

class AccessListType: TypeToken<List<KeyListResponse2.KeyUser>>()
