/*
 * Checks form fields and response text without throwing: a missing view or null text gives the
 * negative answer, and JSON parse errors are caught and turned into false.
 */
package app.util

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Checks on form input and on response text. Reached as InputValidator.x(), InputValidator.instance.x()
 * and InputValidator.getInstance().x().
 */
object InputValidator {

    @JvmField
    val instance: InputValidator = this

    @JvmStatic
    fun getInstance(): InputValidator = this

    /**
     * True when the view is missing, is not a text view, or holds only blanks.
     */
    fun isViewTextEmpty(view: View?): Boolean {
        // EditText is a TextView, so input fields and labels both pass this check; any other view
        // type counts as empty.
        if (view !is TextView) {
            return true
        }
        return view.text.toString().trim().isEmpty()
    }

    fun isViewEmailValid(view: EditText?): Boolean {
        if (view == null) {
            return false
        }
        val text = view.text.toString().trim()
        return text.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(text).matches()
    }

    /**
     * True when the text parses as a JSON object or array.
     */
    fun isJson(text: String?): Boolean {
        if (text.isNullOrEmpty()) {
            return false
        }
        try {
            // An object is tried first, then an array: the text [1] fails as an object and passes
            // as an array, while 42 fails both and gives false.
            JSONObject(text)
        } catch (e: JSONException) {
            try {
                JSONArray(text)
            } catch (e2: JSONException) {
                return false
            }
        }
        return true
    }
}
