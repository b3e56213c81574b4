/*
 * Lets the user pick a phone contact and then opens EKeyAddFragment for the address given through
 * setMacAddress. onCreate creates the lists, onViewCreated binds filteredContacts to the adapter,
 * and refreshViews either loads contacts, re-filters them, or goes back once an add has finished.
 * loadContacts reads phone rows sorted by name, keeps one row per contact ID, and hands them to
 * filterContacts. filterContacts fills the shown list and switches the flipper between its status
 * page (child 0) and the list (child 1). Tapping a contact looks up its first email, copies its
 * photo if it has one, and passes a UserAccount onward.
 */
package app.fingerprint

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lock.ViewIds.add_contact_add_btn
import app.lock.ViewIds.add_contact_fragment_api_status
import app.lock.ViewIds.add_contact_fragment_back_btn
import app.lock.ViewIds.add_contact_fragment_flipper
import app.lock.ViewIds.add_contact_fragment_loading_progress
import app.lock.ViewIds.add_contact_fragment_recycle_view
import app.lock.ViewIds.add_contact_search_text
import app.adapter.ContactListAdapter
import app.ui.fragment.BaseFragment2
import app.lock.model.FileAttachment
import app.lock.model.UserAccount
import app.util.AppUtils
import app.util.ImageUtils
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.view.EditTextRegular
import co.sybera.app.view.TextViewBold
import java.util.ArrayList
import java.util.Locale

class InviteContactFragment : BaseFragment2(), View.OnClickListener {

    companion object {
        /**
         * Returned by getScreenName; because it is a mutable companion var, any change applies to
         * every instance.
         */
        var inviteContactTag = "InviteContactFragments"
    }

    /**
     * Must be set through setMacAddress before a contact tap or the add button is used, since both
     * paths read it with !!. It is saved in onSaveInstanceState and restored in initData.
     */
    private var macAddress: String? = null
    /**
     * Bundle key under which onSaveInstanceState stores macAddress and initData reads it back.
     */
    private val macAddressKey = "ADD_CONTACT_MAC_ADDRESS"

    /**
     * filteredContacts must exist before onViewCreated passes it to the adapter, because reading a
     * lateinit list too early throws. Setting initialized to false makes the next refreshViews load
     * contacts again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialized = false
        allContacts = ArrayList()
        filteredContacts = ArrayList()
    }

    /**
     * After a restore, initialized is true, so refreshViews only re-filters the list. A null or
     * empty saved address leaves macAddress unchanged.
     */
    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            initialized = true
            val restore = savedInstanceState.getString(macAddressKey)
            if (!restore.isNullOrEmpty()) {
                macAddress = restore
            }
        } else {
            initialized = false
        }
    }

    /**
     * The adapter keeps this exact filteredContacts object. filterContacts therefore changes the
     * list in place and only calls notifyDataSetChanged; assigning a new list to the field would
     * leave the adapter showing the old one.
     */
    override fun onViewCreated(view: View) {
        val mLayoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(add_contact_fragment_recycle_view).layoutManager = mLayoutManager
        contactAdapter = ContactListAdapter(
            requireBaseActivity(),
            filteredContacts
        )
        view.findViewById<RecyclerView>(add_contact_fragment_recycle_view).adapter = contactAdapter
    }

    /**
     * Lets onRequestPermissionsResult tell this fragment's request apart from others, which it
     * passes to super.
     */
    private val permissionRequestCode = 864

    /**
     * Only grantResults[0] is checked, and it belongs to READ_CONTACTS, the first permission
     * requested. If it is granted, loadContacts runs again and re-checks both permissions. Before
     * Android 11 a denied storage write therefore triggers another request. If access is refused,
     * the activatePermission text stays on screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The order of this array matters, because onRequestPermissionsResult reads the contacts
     * result at index 0.
     */
    private fun requestContactPermissions() {
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), permissionRequestCode
        )
    }

    /**
     * Both permissions must be granted; if either is missing, loadContacts asks for both. From
     * Android 11 on, storage write gives no access and can be denied for good, so only the
     * contacts permission counts there.
     */
    private fun hasContactPermissions(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Created in onViewCreated; setListeners and updateEmptyState use it, so both must run after
     * the view is created.
     */
    private lateinit var contactAdapter: ContactListAdapter
    /**
     * Every loaded contact, one per contact ID. It is replaced as a whole on each load and is the
     * source for every filter.
     */
    private lateinit var allContacts: ArrayList<FileAttachment>
    /**
     * The subset currently shown. It is the same object the adapter displays.
     */
    private lateinit var filteredContacts: ArrayList<FileAttachment>
    /**
     * Null before onCreate. False means the next refreshViews queries contacts; true means it only
     * re-applies the search text.
     */
    private var initialized: Boolean? = null

    override fun refreshViews() {

        AppUtils.instance.logMessage(Log.ERROR, "UPDATE UI")
        // The preference is cleared before going back, so the signal is used once. If it were left
        // set, every later return to this screen would close it again.
        val resultAdded = PrefsUtils.getStringPref(context, "access_add_result")
        if (!resultAdded.isNullOrEmpty()) {
            PrefsUtils.putStringPref(
                context,
                "access_add_result", ""
            )
            //Close all adding contact, once the pop that resumed this page has finished (a back
            // press while the fragment manager is still popping would close the activity)
            requireView().post { requireBaseActivity().onBackPressed() }
        } else {
            // On the first refresh after a fresh start the contacts are loaded. After a restore or
            // on later refreshes the list already loaded is filtered again with the text still in
            // the search box.
            if (initialized == false) {
                initialized = true
                loadContacts()
            } else {
                val currentFilter = requireView().findViewById<EditTextRegular>(add_contact_search_text).text.toString()
                filterContacts(currentFilter)
            }
        }

    }

    override fun setListeners() {
        // Must run after onViewCreated, which creates contactAdapter.
        contactAdapter!!.setListener(object : ContactListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, data: FileAttachment) {
                val inputManager = requireBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(requireView().findViewById<EditTextRegular>(add_contact_search_text).windowToken, 0)
                // queryEmail returns an empty string when the contact has no email, so the account
                // then carries an empty email.
                val email = queryEmail(data)
                var emailQueryOut = email
                if (emailQueryOut.isEmpty()) {
                    emailQueryOut = ""
                }
                // With a thumbnail URI, the photo is saved through ImageUtils and its file path
                // becomes the avatar; without one the avatar is empty. Otherwise both branches
                // build the same account: title as username, the phone number from path, and start
                // and end dates of 0.
                if (data.uri != null) {
                    val savedAvatar = ImageUtils.saveContactPhoto(requireBaseActivity(), data.uri as Uri)
                    val avatarPath = ImageUtils.getRealPathFromUri(requireBaseActivity(), savedAvatar)
                    AppUtils.instance.logMessage(Log.ERROR, "avatars : $avatarPath")

                    val account = UserAccount()
                    account.username = data.title
                    account.email = emailQueryOut
                    account.phone = data.path
                    account.startDate = 0
                    account.endDate = 0
                    account.avatar = avatarPath
                    val baseActivity = MainActivity.instance
                    val fragment = EKeyAddFragment()
                    fragment.restoreAddressAndKeys(macAddress!!, account)
                    baseActivity!!.showPage(fragment)
                } else {
                    val account = UserAccount()
                    account.username = data.title
                    account.email = emailQueryOut
                    account.phone = data.path
                    account.startDate = 0
                    account.endDate = 0
                    account.avatar = ""
                    val baseActivity = MainActivity.instance
                    val fragment = EKeyAddFragment()
                    fragment.restoreAddressAndKeys(macAddress!!, account)
                    baseActivity!!.showPage(fragment)
                }
            }
        })

        requireView().findViewById<ImageView>(add_contact_fragment_back_btn).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(add_contact_add_btn).setOnClickListener(this)
        // Every text change filters the whole of allContacts again and updates the shown list in
        // place.
        requireView().findViewById<EditTextRegular>(add_contact_search_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterContacts(requireView().findViewById<EditTextRegular>(add_contact_search_text).text.toString())
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // The search action only hides the keyboard and returns true to consume the event. Other
        // actions return false so the default handling still runs.
        requireView().findViewById<EditTextRegular>(add_contact_search_text).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val inputManager = requireBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(requireView().findViewById<EditTextRegular>(add_contact_search_text).windowToken, 0)
                    return true
                }
                return false
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets initData restore the address after the fragment is recreated.
        outState.putString(macAddressKey, macAddress)
        super.onSaveInstanceState(outState)
    }

    /**
     * Compares by identity against the views found by id. The add button opens EKeyAddFragment
     * with only the address and no account.
     */
    override fun onClick(view: View?) {
        if (view === requireView().findViewById<LinearLayout>(add_contact_add_btn)) {
            val inputManager = requireBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(requireView().findViewById<EditTextRegular>(add_contact_search_text).windowToken, 0)
            val baseActivity = MainActivity.instance
            val fragment = EKeyAddFragment()
            fragment.setAddress(macAddress!!)
            baseActivity!!.showPage(fragment)
        } else if (view === requireView().findViewById<ImageView>(add_contact_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        }
    }

    /**
     * Without permissions it requests them, shows the activatePermission text on the status page,
     * hides the spinner and returns. onRequestPermissionsResult calls it again once contacts
     * access is granted.
     */
    private fun loadContacts() {
        if (!hasContactPermissions()) {
            requestContactPermissions()
            requireView().findViewById<ViewFlipper>(add_contact_fragment_flipper).displayedChild = 0
            requireView().findViewById<TextViewBold>(add_contact_fragment_api_status).visibility = View.VISIBLE
            requireView().findViewById<TextViewBold>(add_contact_fragment_api_status).text = getString(R.string.activatePermission)
            requireView().findViewById<ProgressBar>(add_contact_fragment_loading_progress).visibility = View.GONE
            return
        }

        AppUtils.instance.logMessage(Log.ERROR, "RELOAD DATA")

        // Shows the status page with the please_wait text and the spinner until filterContacts
        // switches the flipper.
        requireView().findViewById<ViewFlipper>(add_contact_fragment_flipper).displayedChild = 0
        requireView().findViewById<TextViewBold>(add_contact_fragment_api_status).text = requireContext().resources.getString(R.string.please_wait)
        requireView().findViewById<TextViewBold>(add_contact_fragment_api_status).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(add_contact_fragment_loading_progress).visibility = View.VISIBLE

        // loadContacts is called from refreshViews and from the permission callback, so
        // runOnUiThread runs this block at once. The query and the list update finish before
        // loadContacts returns.
        requireBaseActivity()!!.runOnUiThread {

            AppUtils.instance.logMessage(Log.ERROR, "Contact Task RUNNING")

            val contacts = ArrayList<FileAttachment>()
            var contactIds = ArrayList<String>()

            var cursor: Cursor? = null
            try {
                // The phone table has one row per phone number, so a contact with two numbers
                // comes back twice. The rows are sorted by display name, A to Z.
                cursor = requireBaseActivity().contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    contactProjection,
                    null,
                    null,
                    "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
                )
                if (cursor != null) {
                    AppUtils.instance.logMessage(Log.ERROR, "CURSOR DETECTED")
                    // Each of these columns is in contactProjection, so getColumnIndex finds all
                    // of them in the result.
                    val idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val phoneNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val avatarIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)

                    while (cursor.moveToNext()) {
                        val uId: String = cursor.getString(idIndex)
                        val name: String? = cursor.getString(nameIndex)
                        val phoneNumber = cursor.getString(phoneNumberIndex)
                        val userAvatar: String? = cursor.getString(avatarIndex)

                        AppUtils.instance.logMessage(Log.ERROR, "ID :" + uId)
                        AppUtils.instance.logMessage(Log.ERROR, "NAME :" + name)
                        val file = FileAttachment()
                        // FileAttachment is reused as a contact record. name holds the contact ID,
                        // which queryEmail filters on; title holds the display name, path the
                        // phone number and uri the thumbnail.
                        file.name = uId
                        file.title = name
                        file.path = phoneNumber
                        if (userAvatar != null) {
                            AppUtils.instance.logMessage(Log.ERROR, "Picture :" + userAvatar)
                            val uri: Uri = Uri.parse(userAvatar)
                            file.uri = uri
                        }

                        // Keeps the first row for each contact ID. For example, rows (7, Ann, 111)
                        // and (7, Ann, 222) give one entry with 111. contains scans the whole
                        // list, so this costs time that grows with the square of the row count.
                        if (!contactIds.contains(uId)) {
                            contacts.add(file)
                            contactIds.add(uId)
                        }
                    }

                    // If the activity is no longer alive, the rows are dropped and the screen
                    // keeps the please_wait status.
                    if (isActivityAlive()) {
                        allContacts.clear()
                        allContacts.addAll(contacts)
                        filterContacts(requireView().findViewById<EditTextRegular>(add_contact_search_text).text.toString())
                    }
                }
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
            } finally {
                // Closes the cursor whether the loop finished or threw.
                cursor?.close()
            }
        }
    }

    /**
     * Property initializers run in declaration order while the fragment is constructed, so this
     * array is ready before loadContacts can run even though it is declared after it.
     */
    private val contactProjection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,          // Long
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,        // String
        ContactsContract.CommonDataKinds.Phone.NUMBER,              // String
        ContactsContract.CommonDataKinds.Phone.TYPE,                // Specifies if the number is
        // mobile, or home; Integer
        ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    )

    /**
     * Asks for email rows whose CONTACT_ID equals contact.name. It returns the first non-empty
     * address, or an empty string if there is none or the query returns no cursor. The use block
     * closes the cursor.
     */
    private fun queryEmail(contact: FileAttachment): String {
        var emailQueryOut = ""
        val cursor = requireBaseActivity().contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI, arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA
            ), ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact.name, null, null
        )
        if (cursor != null) {
            cursor.use {
                var found = false
                val columnIndex: Int = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                while (cursor.moveToNext() && !found) {
                    val email: String? = cursor.getString(columnIndex)
                    if (!email.isNullOrEmpty()) {
                        found = true
                        emailQueryOut = email
                    }
                }
            }
        }
        return emailQueryOut
    }

    /**
     * Matches titles as lowercase substrings in the default locale, and an empty query copies
     * everything. For example, "an" keeps "Ann" and "Diana" but not "Bob".
     */
    private fun filterContacts(query: String) {
        filteredContacts.clear()
        if (query.isEmpty()) {
            filteredContacts.addAll(allContacts)
        } else {
            for (contact in allContacts) {
                if (contact.title!!.lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                    filteredContacts.add(contact)
                }
            }
        }
        updateEmptyState()
    }

    /**
     * With no rows it shows the status page with the dataEmpty text and hides the spinner.
     * Otherwise it shows the list page and tells the adapter to redraw the list.
     */
    private fun updateEmptyState() {
        if (filteredContacts.isEmpty()) {
            requireView().findViewById<ViewFlipper>(add_contact_fragment_flipper).displayedChild = 0
            requireView().findViewById<TextViewBold>(add_contact_fragment_api_status).visibility = View.VISIBLE
            requireView().findViewById<TextViewBold>(add_contact_fragment_api_status).text = requireContext().resources.getString(R.string.dataEmpty)
            requireView().findViewById<ProgressBar>(add_contact_fragment_loading_progress).visibility = View.GONE
        } else {
            requireView().findViewById<ViewFlipper>(add_contact_fragment_flipper).displayedChild = 1
            contactAdapter!!.notifyDataSetChanged()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_contact_layout;
    }

    override fun getScreenName(): String {
        return inviteContactTag
    }

    fun setMacAddress(macAddress: String) {
        this.macAddress = macAddress
    }

}
