/*
 * Gson type token used to parse keyGroup JSON into KeyUser lists.
 */
package app.fingerprint

import app.api.KeyListResponse2
import com.google.gson.reflect.TypeToken

class KeyListType : TypeToken<List<KeyListResponse2.KeyUser>>()
