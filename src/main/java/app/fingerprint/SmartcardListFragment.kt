/*
 * Shows the smart cards stored for one lock and lets the user add, edit or delete them. loadItems
 * sends listRequest; its success callback copies the server list into allItems, and refreshView
 * filters out expired cards into visibleItems, which the adapter reads. Deleting goes to the lock
 * first through LockController, then CardDeleteCallback calls deleteFromServer, whose success
 * drops the card from allItems and redraws. The adapter from onViewCreated and listRequest from
 * setListeners must both exist before refreshViews first calls loadItems, and address must be set
 * through setAddress or restored state before the add or edit pages open.
 */
package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SmartcardAdapter
import app.api.CardListResponse
import app.api.CardListResponse.CardInfo
import app.api.ConfirmResponse
import app.api.request.ApiRequest
import app.api.request.LockController
import app.network.LockCallback
import app.ble.DeviceWrapper
import app.dialog.ConfirmDialogFragment
import app.error.SdkException
import app.lock.ViewIds
import app.lock.data.KeyRepository
import app.ui.fragment.BaseFragment2
import app.lock.model.NoopHandler
import app.network.callback.ResponseCallback
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.App
import co.sybera.app.R
import co.sybera.app.activity.MainActivity
import co.sybera.app.database.core.entity.Key
import co.sybera.app.view.TextViewBold
import com.ttlock.bl.sdk.entity.Error
import java.util.concurrent.TimeUnit

class SmartcardListFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Built once in setListeners and reused for every load; loadItems uses a safe call, so while
     * this is null nothing is sent.
     */
    var listRequest: ApiRequest<CardListResponse>? = null
    /**
     * Every card from the server or from saved state, expired ones included; the add and edit
     * pages get all of these.
     */
    lateinit var allItems: ArrayList<CardInfo>
    /**
     * The same list object is handed to the adapter in onViewCreated, so it is cleared and
     * refilled in place and never reassigned.
     */
    lateinit var visibleItems: ArrayList<CardInfo>
    lateinit var adapter: SmartcardAdapter

    private val listDataKey = "SMART_CARD_LIST_CODE_DATA"
    private val currentKeyBundleKey = "SMART_CARD_LIST_CURRENT_KEY"
    /**
     * Lock MAC used to look up the key; the add and edit pages receive it with !!, so a null here
     * throws there.
     */
    private var address: String? = null
    private var key: Key? = null
    /**
     * false means the next refreshViews fetches from the server; true means it only re-filters and
     * redraws what is already held.
     */
    private var firstLoad : Boolean ?= null
    private var deleteRequest: ApiRequest<ConfirmResponse>? = null

    fun setAddress(address: String) {
        this.address = address
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firstLoad = false

        allItems = ArrayList()
        visibleItems = ArrayList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // allItems is wrapped in a CardListResponse so it can be stored with putSerializable;
        // initData reads it back under the same key.
        val cardListResponse = CardListResponse()
        cardListResponse.cardList = allItems

        outState.putSerializable(listDataKey, cardListResponse)
        outState.putString(currentKeyBundleKey, address)

        super.onSaveInstanceState(outState)
    }

    override fun setListeners() {
        // A tap asks for confirmation and then deletes; a long press opens the edit page for that
        // card.
        adapter.setListener(object : SmartcardAdapter.SmartcardListener {
            override fun onItemClicked(position: Int, data: CardInfo) {
                val confirmDialogFragment = ConfirmDialogFragment()
                val content = resources.getString(R.string.smartcard_delete_confirmation)
                confirmDialogFragment.setContent(content!!)
                confirmDialogFragment.setListener(object : ConfirmDialogFragment.ConfirmListener {
                    override fun onConfirm() {
                        deleteCardFromLock(data)
                    }

                    override fun onCancel() {

                    }
                })
                // The dialog is added through childFragmentManager with no tag.
                val ft = childFragmentManager.beginTransaction()
                ft.add(confirmDialogFragment, null)
                ft.commit()
            }

            override fun onItemLongClicked(position: Int, data: CardInfo) {
                // One NoopHandler per card that has a cardId, built from allItems, so expired
                // cards are included.
                val usedKeys = java.util.ArrayList<NoopHandler>()
                for (cardInfo in allItems!!) {
                    val cardId = cardInfo.cardId
                    val label = cardInfo.label
                    val cardNumber = cardInfo.cardNumber
                    val lockId = cardInfo.lockId
                    val expired = isExpired(cardInfo)
                    // Cards without a cardId are left out of the list passed on.
                    if (cardId != null) {
                        val usedCard = NoopHandler()
                            usedCard.onNote(cardId)
                        usedCard.onDetail(label)
                        usedCard.onToggle(expired)
                        usedCard.onCount(lockId)
                        usedCard.onTitle(cardNumber)
                        usedKeys.add(usedCard)
                    }
                }

                val activity = MainActivity.instance
                val fragment = SmartcardEditFragment()
                fragment!!.populateFromShare(address!!, data, usedKeys!!)
                activity!!.showPage(fragment)
            }

        })
        val addImage = requireView().findViewById(ViewIds.smartcard_list_fragment_add_image) as ImageView?
        addImage!!.setOnClickListener(this)
        val backBtn = requireView().findViewById(ViewIds.smartcard_list_fragment_back_btn) as ImageView?
        backBtn!!.setOnClickListener(this)

        listRequest = ApiRequest()
        listRequest!!.setListener(object : ResponseCallback<CardListResponse> {
            override fun onError(ex: SdkException) {
                // The request is released before the liveness check, so it is let go even when the
                // screen is already gone.
                removeDisposable(listRequest)

                if (isActivityAlive()) {

                    // Falls back to the generic connection text when the exception has no message
                    // or an empty one.
                    val errorMessage = if (ex.message.isNullOrEmpty()) {
                        requireBaseActivity().resources.getString(R.string.error_conn_generic)
                    } else {
                        ex.message!!
                    }

                    val loadingFlipper = requireView().findViewById(ViewIds.smartcard_list_fragment_flipper) as ViewFlipper
                    // Child 0 holds the status label and progress bar; child 1 holds the list, as
                    // refreshView shows.
                    loadingFlipper.displayedChild = 0

                    val statusLabel = requireView().findViewById(ViewIds.smartcard_list_fragment_api_status) as TextViewBold
                    statusLabel.visibility = View.VISIBLE
                    statusLabel.text = errorMessage
                    val progressBar = requireView().findViewById(ViewIds.smartcard_list_fragment_loading_progress) as ProgressBar
                    progressBar.visibility = View.GONE
                }
            }

            override fun onSuccess(result: CardListResponse) {
                removeDisposable(listRequest)

                if (!isActivityAlive()) return
                // A null cardList leaves allItems as it was, but the view is still redrawn.
                result.cardList?.let { replaceAllItems(it) }
                refreshView()
            }
        })
    }

    override fun refreshViews() {
        // The add button follows the key's admin flag; while no key is found its visibility is
        // left untouched.
        if (key != null){
            if (key!!.isAdminFlag){
                requireView().findViewById<ImageView>(ViewIds.smartcard_list_fragment_add_image).visibility = View.VISIBLE
            }else
                requireView().findViewById<ImageView>(ViewIds.smartcard_list_fragment_add_image).visibility = View.GONE
        }
        // Only the first call fetches; later calls re-filter, so a card whose end date has passed
        // since then drops out of the list.
        if (firstLoad == false){
            firstLoad = true
            loadItems()
        }else{
            refreshView()
        }
    }

    override fun onViewCreated(view: View) {
        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView = view.findViewById(ViewIds.smartcard_list_fragment_recycle_view) as RecyclerView
        recyclerView.layoutManager = linearLayoutManager

        // The adapter holds visibleItems by reference, which is why filterVisibleItems mutates
        // that list instead of replacing it.
        adapter = SmartcardAdapter(requireBaseActivity(), visibleItems!!)
        val recyclerView2 = view.findViewById(ViewIds.smartcard_list_fragment_recycle_view) as RecyclerView
        recyclerView2.adapter = adapter
    }

    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            firstLoad = false

            val savedList = savedInstanceState.getSerializable(listDataKey)
            val savedKey = savedInstanceState.getString(currentKeyBundleKey)
            // A saved address replaces the current one only when it is non-empty, so a value from
            // setAddress otherwise stays.
            if (!savedKey.isNullOrEmpty()) {
                address = savedKey
            }
            if (savedList is CardListResponse) {
                val list = savedList.cardList
                if (list != null) {
                    val location = allItems
                    if (location != null) {
                        // These restored cards show until the reload started by onResume replaces
                        // them, because initData resets firstLoad.
                        location.addAll(list)
                    }
                }
            }
        } else {
            firstLoad = false
        }

        // The key is found from the stored token and the lock address; if either gives no match,
        // key stays null and loadItems shows the keyNull message.
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
    }

    override fun onClick(v: View?) {
        // Views are compared by identity with the two image views looked up in the layout.
        if (v == requireView().findViewById<ImageView>(ViewIds.smartcard_list_fragment_add_image)) {
            val usedKeys = ArrayList<NoopHandler>()
            // Built as in the long-click handler: onNote gets cardId, onTitle gets cardNumber,
            // onCount gets lockId and onToggle gets the expired flag.
            for (cardInfo in allItems!!) {
                val cardNumber = cardInfo.cardNumber
                val label = cardInfo.label
                val cardId = cardInfo.cardId
                val lockId = cardInfo.lockId
                val expired = isExpired(cardInfo)
                if (cardId != null) {
                    val usedCard = NoopHandler()
                        usedCard.onNote(cardId)
                    usedCard.onDetail(label)
                    usedCard.onToggle(expired)
                    usedCard.onTitle(cardNumber)
                    usedCard.onCount(lockId)
                    usedKeys.add(usedCard)
                }
            }

            val activity = MainActivity.instance
            val fragment = SmartcardAddFragment()
            fragment!!.setInitialData(address!!, usedKeys!!)
            activity!!.showPage(fragment)
        } else if (v == requireView().findViewById<ImageView>(ViewIds.smartcard_list_fragment_back_btn)) {
            requireBaseActivity().onBackPressed()
        }
    }


    override fun getScreenName(): String {
        return fragmentName
    }

    companion object {
        var fragmentName = "SmartcardListFragments"
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_smartcard_list
    }

    /**
     * Clears and copies rather than assigning, so allItems stays the same object that other
     * methods iterate.
     */
    private fun replaceAllItems(list: List<CardInfo>) {
        allItems.clear()
        list.forEach {
            allItems.add(it)
        }
    }

    /**
     * Lock callbacks switch to the UI thread before touching views. onSuccess and onError both go
     * on to delete the card on the server, onError after hiding the progress; onFailure hides the
     * progress and shows the Bluetooth failure alert instead.
     */
    inner class CardDeleteCallback(private val data: CardInfo) : LockCallback<DeviceWrapper> {

        override fun onSuccess(response: DeviceWrapper) {
            requireBaseActivity().runOnUiThread {
                deleteFromServer(data)
            }
        }

        override fun onFailure(address: String) {
            requireBaseActivity().runOnUiThread {
                AppUtils.instance.dismissProgress()
                AppUtils.instance.showAlert(requireBaseActivity(), resources.getString(R.string.bluetooth_failed))
            }
        }

        override fun onError(error: Error) {
            requireBaseActivity().runOnUiThread {
                AppUtils.instance.dismissProgress()
                deleteFromServer(data)
            }
        }
    }

    private fun deleteCardFromLock(code: CardInfo) {
        // The key is looked up again, so a change made since initData is seen here; with no key
        // nothing happens at all.
        key = KeyRepository.findKeyByTokenAndLockMac(PrefsUtils.getStringPref(context, "token"), address)
        key?.let {
            val now = AppUtils.instance.currentTimeMillis()
            val lastUpdate = it.updateDate
            // Elapsed time since the key's updateDate: with now at 100000 and updateDate at 95000
            // the gap is 5 s and deletion goes ahead, at 88000 it is 12 s and the alert is shown.
            // A null updateDate throws.
            val pastTimeMs = now - lastUpdate!!
            val pastTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(pastTimeMs)

            val api = App.getLockApi()!!
            api.isBLEEnabled(requireBaseActivity())

            // Deletion is refused when the key was last updated 10 seconds ago or more
            if (pastTimeSeconds >= 10) {
                AppUtils.instance.showAlert(requireBaseActivity(), resources.getString(R.string.bluetooth_failed))
            } else {
                // When offline, the alert is shown and the lock is never contacted.
                if (!AppUtils.instance.isNetworkAvailable(requireContext())) {
                    AppUtils.instance.showAlert(requireBaseActivity(), resources.getString(R.string.error_connection_offline))
                } else {
                    AppUtils.instance.showProgress(requireContext())

                    val control = LockController()
                    // cardNumber must parse as a Long; a non-numeric value throws
                    // NumberFormatException before the lock is reached.
                    control.deleteIcCard(
                        App.appContext!!,
                        it,
                        code.cardNumber!!.toLong(),
                        CardDeleteCallback(code)
                    )
                }
            }
        }
    }

    /**
     * Called only after the lock step; a new deleteRequest is created each time and tracked with
     * addDisposable until either callback releases it.
     */
    private fun deleteFromServer(card: CardInfo) {
        deleteRequest = ApiRequest()
        deleteRequest!!.setListener(object : ResponseCallback<ConfirmResponse> {
            override fun onError(ex: SdkException) {
                removeDisposable(deleteRequest)

                if (isActivityAlive()) {
                    AppUtils.instance.dismissProgress()
                    // The progress is hidden in either case, but an alert is shown only when the
                    // exception carries a message.
                    ex.message?.let {
                        AppUtils.instance.showAlert(requireBaseActivity(), it)
                    }
                }
            }

            override fun onSuccess(result: ConfirmResponse) {
                removeDisposable(deleteRequest)

                if (isActivityAlive()) {
                    // Sets the reload_server flag in preferences to true.
                    PrefsUtils.putBooleanPref(context, "reload_server", true)
                    AppUtils.instance.dismissProgress()

                    // Finds the first card whose cardNumber matches; if none matches, nothing is
                    // removed and the view is not redrawn.
                    var deleteIndex = -1
                    var index = 0
                    for (cardInfo in allItems) {
                        if (cardInfo.cardNumber == card.cardNumber) {
                            deleteIndex = index
                            break
                        }
                        index++
                    }
                    if (deleteIndex >= 0) {
                        // Only allItems is changed; refreshView rebuilds visibleItems from it.
                        allItems.removeAt(deleteIndex)
                        refreshView()
                    }

                }
            }
        })

        addDisposable(deleteRequest)
        deleteRequest!!.deleteIdentityCard2(
            card.lockId.toString(),
            card.cardId.toString(),
            "1",
            AppUtils.instance.currentTimeMillis().toString()
        )
    }

    // A card counts as expired when it has an end date that is already in the past
    private fun isExpired(cardInfo: CardInfo): Boolean {
        // A null end date counts as 0, so null, 0 and 1 all mean the card never expires. With end
        // 1000 and now 2000 the card is expired; with end 3000 it is not.
        var end = cardInfo.endDate

        if (end == null) end = 0

        if (end > 1L) {
            val now = AppUtils.instance.currentTimeMillis()
            if (end < now) {
                return true
            }
        }
        return false
    }

    /**
     * An empty filtered list shows the dataEmpty text on child 0; otherwise child 1 shows and the
     * adapter is told its data changed.
     */
    private fun refreshView() {
        filterVisibleItems()
        if (visibleItems!!.isEmpty()) {
            val loadingFlipper = requireView().findViewById(ViewIds.smartcard_list_fragment_flipper) as ViewFlipper
            loadingFlipper.displayedChild = 0

            val statusLabel = requireView().findViewById(ViewIds.smartcard_list_fragment_api_status) as TextViewBold
            statusLabel.visibility = View.VISIBLE
            statusLabel.text = getString(R.string.dataEmpty)
            val progressBar = requireView().findViewById(ViewIds.smartcard_list_fragment_loading_progress) as ProgressBar
            progressBar.visibility = View.GONE
        } else {
            val loadingFlipper = requireView().findViewById(ViewIds.smartcard_list_fragment_flipper) as ViewFlipper
            loadingFlipper.displayedChild = 1
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds visibleItems from allItems, keeping only cards isExpired does not flag.
     */
    private fun filterVisibleItems() {
        visibleItems!!.clear()
        for (cardInfo in allItems!!) {
            if (!isExpired(cardInfo)) {
                visibleItems!!.add(cardInfo)
            }
        }
    }

    /**
     * Three outcomes: with a key and a network, a please-wait state and a request; with a key but
     * no network, the offline message; with no key, the keyNull message.
     */
    private fun loadItems() {
        if (key != null) {
            if (AppUtils.instance.isNetworkAvailable(requireBaseActivity())) {
                val loadingFlipper = requireView().findViewById(ViewIds.smartcard_list_fragment_flipper) as ViewFlipper
                loadingFlipper.displayedChild = 0
                val statusLabel = requireView().findViewById(ViewIds.smartcard_list_fragment_api_status) as TextViewBold
                statusLabel.text = requireContext().resources.getString(R.string.please_wait)
                statusLabel.visibility = View.VISIBLE
                val progressBar = requireView().findViewById(ViewIds.smartcard_list_fragment_loading_progress) as ProgressBar
                progressBar.visibility = View.VISIBLE

                // Registered before sending; both listRequest callbacks call removeDisposable on
                // it.
                addDisposable(listRequest)
                listRequest?.listIdentityCards(key!!.lockId.toString(), 1, 40)

            } else {
                val loadingFlipper = requireView().findViewById(ViewIds.smartcard_list_fragment_flipper) as ViewFlipper
                loadingFlipper.displayedChild = 0

                val statusLabel = requireView().findViewById(ViewIds.smartcard_list_fragment_api_status) as TextViewBold
                statusLabel.visibility = View.VISIBLE
                statusLabel.text = requireContext().resources.getString(R.string.error_connection_offline)
                val progressBar = requireView().findViewById(ViewIds.smartcard_list_fragment_loading_progress) as ProgressBar
                progressBar.visibility = View.GONE
            }
        } else {
            val loadingFlipper = requireView().findViewById(ViewIds.smartcard_list_fragment_flipper) as ViewFlipper
            loadingFlipper!!.displayedChild = 0

            val statusLabel = requireView().findViewById(ViewIds.smartcard_list_fragment_api_status) as TextViewBold
            statusLabel.text = getString(R.string.keyNull)
            statusLabel.visibility = View.VISIBLE
            val progressBar = requireView().findViewById(ViewIds.smartcard_list_fragment_loading_progress) as ProgressBar
            progressBar.visibility = View.GONE
        }

    }

}
