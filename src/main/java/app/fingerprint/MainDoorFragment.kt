/*
 * Shows the user's doors as tabbed pages of a ViewPager, with a ViewFlipper showing a loading
 * child (0), the pager (1) or an empty state (2). On the first refreshViews it fetches the key
 * list from the server, writes it to the local key store and builds doorList from that store.
 * Later calls rebuild from the store only when the "reload_db" or "isprofilechanged" prefs ask for
 * it, or fetch again when "reload_server" is set. doorList is made once in onCreate and handed by
 * reference to each DoorPagerAdapter, so it is cleared, refilled and sorted in place before the
 * adapter is replaced or notified. The favourite door, stored as a MAC in the "FAV_ID" pref, is
 * kept at the front.
 */
package app.fingerprint

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import app.api.request.ApiRequest
import app.network.callback.ResponseCallback
import app.ui.fragment.BaseFragment2
import app.lock.data.KeyRepository
import app.lock.data.NotificationRepository
import app.lock.model.StringBundle
import app.error.SdkException
import app.api.KeyListResponse2
import app.lock.ui.DoorPagerAdapter
import app.util.AppUtils
import app.util.PrefsUtils
import co.sybera.app.R
import co.sybera.app.activity.InitLockActivity
import co.sybera.app.view.ButtonBold
import co.sybera.app.view.TextViewBold
import com.google.android.material.tabs.TabLayout

class MainDoorFragment : BaseFragment2() {
    /**
     * The server request in flight; both callbacks remove it from the disposables before doing
     * anything else.
     */
    var pendingRequest: ApiRequest<KeyListResponse2>? = null

    /**
     * Made in onCreate; every `!!` below depends on that having run first.
     */
    var doorList: ArrayList<StringBundle>? = null

    var pagerAdapter: DoorPagerAdapter? = null

    private var refreshHandler: Handler? = null

    private var refreshRunnable: Runnable? = null

    /**
     * Stops any pending periodic refresh while the fragment is paused; refreshViews posts it again.
     */
    override fun onPause() {
        super.onPause()
        refreshHandler?.removeCallbacks(refreshRunnable ?: return)
    }

    override fun setListeners() {
        requireView().findViewById<ViewPager>(R.id.main_door_fragment_viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Rebuilds every tab's custom view from the adapter, passing the tab's current view
            // and true only for the tab at the selected position.
            override fun onPageSelected(position: Int) {
                val tabs = requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).tabCount
                for (i in 0 until tabs) {
                    if (i == position) {
                        requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(i)!!.setCustomView(
                            pagerAdapter!!.getTabView(i,
                                requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(i)!!.customView, true))
                    } else {
                        requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(i)!!.setCustomView(
                            pagerAdapter!!.getTabView(i,
                                requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(i)!!.customView, false))
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        // Both init-lock buttons and the add button open InitLockActivity in the same way.
        requireView().findViewById<LinearLayout>(R.id.main_door_fragment_init_lock_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                InitLockActivity.start(requireBaseActivity())
            }
        })
        requireView().findViewById<ButtonBold>(R.id.main_door_fragment_init_lock_btn2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                InitLockActivity.start(requireBaseActivity())
            }
        })
        requireView().findViewById<ImageView>(R.id.door_main_add_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                InitLockActivity.start(requireBaseActivity())
            }
        })
        requireView().findViewById<ImageView>(R.id.door_main_more_btn).setOnClickListener(MoreButtonListener)
    }

    /**
     * Set before the fetch starts, so a failed fetch or an offline start does not fetch again on
     * later refreshes. Only onCreate or the "reload_server" pref reset it.
     */
    var serverLoaded = false

    /**
     * Takes one of three paths. It fetches from the server when no fetch has started, rebuilds
     * from the store when a reload pref is set, and otherwise only updates the flipper.
     */
    override fun refreshViews() {

        if (PrefsUtils.getBooleanPref(context, "reload_server")) {
            serverLoaded = false
            PrefsUtils.putBooleanPref(context, "reload_server", false)
        }

        if (serverLoaded == false) {
            serverLoaded = true
            fetchDoorsFromServer()
        }else{
            val flagFromLock = PrefsUtils.getBooleanPref(context, "reload_db")
            val globalChanged = PrefsUtils.getBooleanPref(context, "isprofilechanged")
            // "isprofilechanged" takes precedence and is cleared here. Example: isprofilechanged
            // true and reload_db false gives shouldReload true, and reload_db is then also written
            // false below.
            val shouldReload = if (globalChanged) { PrefsUtils.putBooleanPref(context, "isprofilechanged", false); true } else flagFromLock

            if (shouldReload) {
                PrefsUtils.putBooleanPref(context, "reload_db", false)
                refreshAll()
            } else {
                updateFlipper()
            }
        }

        // Returns early while no runnable is set; otherwise the runnable is posted to run 10
        // seconds later, and onPause removes it.
        refreshHandler?.postDelayed(refreshRunnable ?: return, 10000)
    }

    override fun onViewCreated(view: View) {
        // The adapter wraps the same doorList instance that the load and sort methods change in
        // place.
        pagerAdapter = DoorPagerAdapter(requireContext(), childFragmentManager, doorList!!)
        val pager = view.findViewById<ViewPager>(R.id.main_door_fragment_viewpager)
        pager.adapter = pagerAdapter
    }


    /** The static reference is cleared with the instance it holds. */
    override fun onDestroy() {
        // Clears the static reference only if it still points at this fragment, so a newer
        // instance registered since then is kept.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Published for outside callers such as selectFavorite users; cleared in onDestroy.
        instance = this
        // After a restore the server fetch is skipped and the local store is reloaded on the next
        // refreshViews.
        savedInstanceState?.let {
            serverLoaded = true
            PrefsUtils.putBooleanPref(context, "reload_db", true)
        }
    }

    /**
     * setupWithViewPager refills the tabs from the pager's adapter, so the custom views are
     * applied after it. The tab at the pager's current item gets the selected form.
     */
    private fun setupTabs() {
        requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.main_door_fragment_viewpager))
        for (i in 0 until requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout)
            .getTabCount()) {
            val position = requireView().findViewById<ViewPager>(R.id.main_door_fragment_viewpager).currentItem
            val tab = requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(i)
            if (tab != null) {
                if (i == position) {
                    tab.customView = pagerAdapter!!.getTabView(i,
                        requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(i)!!.customView, true)
                } else {
                    tab.customView = pagerAdapter!!.getTabView(i,
                        requireView().findViewById<TabLayout>(R.id.main_door_fragment_tab_layout).getTabAt(i)!!.customView, false)
                }
            }
        }
    }

    override fun getScreenName(): String {
        return TAG
    }

    private fun updateFlipper() {
        // An empty list shows child 2. Otherwise child 1 shows the pager, and the adapter is
        // notified before the tabs are rebuilt so the tab count follows the list.
        if (doorList!!.isEmpty()) {
            requireView().findViewById<ViewFlipper>(R.id.main_door_fragment_flipper).setDisplayedChild(2)
        } else {
            requireView().findViewById<ViewFlipper>(R.id.main_door_fragment_flipper).setDisplayedChild(1)
            pagerAdapter!!.notifyDataSetChanged()
            setupTabs()
        }
    }

    private fun loadDoorsFromStore() {
        val token = PrefsUtils.getStringPref(context, "token")
        val keys = KeyRepository.getKeysByToken(token)
        doorList!!.clear()

        // Expiry is checked against one timestamp taken before the loop.
        val now = AppUtils.currentTimeMillis()

        for (key in keys) {
            // A validUntil of 0 always keeps the key. Example: validUntil 1000 with now 2000 is
            // skipped, and validUntil 3000 is kept.
            if (key.validUntil != 0L && key.validUntil < now) continue

            var doorName = key.lockType
            // A null or empty lockType or extra falls back to the unknown string resource.
            if (doorName.isNullOrEmpty()) doorName = resources.getString(R.string.unknown2)
            var doorValue = key.extra
            if (doorValue.isNullOrEmpty()) doorValue = resources.getString(R.string.unknown2)

            // Known model number prefixes set the door type
            if (key.modelNumber.length >= 5) {
                // The range 0..4 takes the first five characters, which the length check
                // guarantees. Example: "SN158A01" sets extraInfo to "SN158"; any other prefix
                // leaves the key's extraInfo as it was.
                val prefix = key.modelNumber.substring(0..4)
                when (prefix) {
                    "SN158" -> key.extraInfo = "SN158"
                    "SN149" -> key.extraInfo = "SN149"
                }
            }

            // description carries the lock MAC, which sortDoorsByFavorite matches against the
            // "FAV_ID" pref.
            val data = StringBundle().apply {
                name = doorName
                value = doorValue
                description = key.lockMac
                label = key.extraInfo
            }

            doorList!!.add(data)
        }

        // Sorted before the new adapter is created, so the favourite is the first page.
        sortDoorsByFavorite()

        // A new adapter is set rather than notified so the pager recreates its pages for the new
        // list. The door pages are detached first, as setAdapter does with the pages the old
        // adapter made: pages put back with a remade view were never made by it, and the new
        // adapter's attach would leave them off the pager.
        childFragmentManager.beginTransaction().apply {
            childFragmentManager.fragments.filterIsInstance<DoorFragment>().forEach { detach(it) }
        }.commitNowAllowingStateLoss()
        pagerAdapter = DoorPagerAdapter(requireContext(), childFragmentManager, doorList!!)
        val pager = requireView().findViewById<ViewPager>(R.id.main_door_fragment_viewpager)
        pager.adapter = pagerAdapter
    }

    /**
     * Local-only reload used on the offline path and when a reload pref is set.
     */
    private fun refreshAll() {
        loadDoorsFromStore()
        updateFlipper()
    }


    // Sorts the doors by name and moves the favourite door to the front
    fun sortDoorsByFavorite() {
        // An empty list returns before reading or writing "FAV_ID".
        if (doorList!!.isEmpty()) return

        var favId: String = PrefsUtils.getStringPref(context, "FAV_ID")
        if (favId.isEmpty()) favId = "Unknown"

        if (doorList!!.size > 1) {
            doorList!!.sortWith(DoorComparator())
        }

        // Example: name order [A, B, C] with FAV_ID equal to C's MAC becomes [C, A, B].
        val favIdx = doorList!!.indexOfFirst { it.description == favId }

        if (favIdx >= 0) {
            val favDoor = doorList!![favIdx]
            doorList!!.removeAt(favIdx)
            doorList!!.add(0, favDoor)
        } else {
            // With no match, the first door in name order becomes the stored favourite, and the
            // list stays in name order.
            val firstDoor = doorList!![0]
            PrefsUtils.putStringPref(context, "FAV_ID", firstDoor.description)
        }
    }

    /**
     * Shows a progress dialog during a fixed two-second background wait, then sorts on the main
     * thread and rebuilds the pager.
     */
    fun selectFavorite(macAddress: String) {
        // Saved first so the sort reads the new favourite.
        PrefsUtils.putStringPref(context,"FAV_ID", macAddress)

        // Runs on the thread-pool executor, so it does not queue behind other tasks on the serial
        // default executor.
        object : AsyncTask<String?, String?, String?>() {
            override fun onPreExecute() {
                AppUtils.showProgress(context!!)
            }

            override fun doInBackground(vararg strings: String?): String? {
                try {
                    Thread.sleep(2000)
                } catch (exp: InterruptedException) {
                    AppUtils.logThrowable(exp)
                }
                return null
            }

            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)

                // The dialog is dismissed before the liveness check, so it is closed even when the
                // rest is skipped.
                AppUtils.dismissProgress()

                if (!isActivityAlive()) return

                // The list the pager reads is sorted here, on the main thread. Rebuilds the
                // adapter so the reordered list shows from the first page.
                sortDoorsByFavorite()
                // A fresh adapter is used rather than a notify so the pager rebuilds its pages in
                // the new order.
                pagerAdapter = DoorPagerAdapter(context!!, childFragmentManager, doorList!!)
                val pager = requireView().findViewById<ViewPager>(R.id.main_door_fragment_viewpager)
                pager.adapter = pagerAdapter

                updateFlipper()
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Offline, the doors come only from the local store through refreshAll. Online, the flipper
     * shows child 0 with a please-wait message until a callback changes it.
     */
    private fun fetchDoorsFromServer() {
        if (AppUtils.isNetworkAvailable(requireContext())) {
            requireView().findViewById<ViewFlipper>(R.id.main_door_fragment_flipper).displayedChild = 0

            requireView().findViewById<ProgressBar>(R.id.main_door_fragment_loading_progress).visibility = View.VISIBLE
            requireView().findViewById<TextViewBold>(R.id.main_door_fragment_api_status).visibility = View.VISIBLE
            requireView().findViewById<TextViewBold>(R.id.main_door_fragment_api_status).text = resources.getString(R.string.please_wait)

            val request = ApiRequest<KeyListResponse2>()
            request.setListener(object : ResponseCallback<KeyListResponse2> {
                override fun onSuccess(response: KeyListResponse2) {
                    // The request is released before the liveness check, so a response that
                    // arrives after the activity is gone still frees it.
                    removeDisposable(pendingRequest)

                    if (!isActivityAlive()) return

                    val token = PrefsUtils.getStringPref(context, "token")
                    val serverKeys = response.keyList

                    // Every stored key is marked deleted before the response is processed. Each
                    // key in the response is then saved under the current token and checked for
                    // expiry.
                    KeyRepository.markAllKeysDeleted()

                    // A null keyList saves nothing, but the marking above has already run, and the
                    // store is still reloaded below.
                    if (serverKeys != null) {
                        var allAdmin = true

                        for (k in serverKeys) {
                            KeyRepository.saveKeyFromResponse(k, token)
                            NotificationRepository.checkLockExpiry(token, k)
                            // The expiry alarm is scheduled only if at least one key has a
                            // userType other than "110301". An empty list keeps allAdmin true, so
                            // no alarm is scheduled.
                            if (k.userType != "110301") {
                                allAdmin = false
                            }
                        }

                        if (!allAdmin) {
                            requireBaseActivity().scheduleExpiryAlarm()
                        }
                    }

                    loadDoorsFromStore()
                    updateFlipper()
                }

                override fun onError(error: SdkException) {
                    removeDisposable(pendingRequest)

                    if (!isActivityAlive()) return

                    // On error the stored keys are left as they were; only the shown list is
                    // emptied, which brings up the empty state.
                    doorList!!.clear()
                    updateFlipper()
                }
            })
            // Assigned before the call so both callbacks can remove this request; addDisposable
            // ties it to the fragment's disposables.
            pendingRequest = request

            addDisposable(request)
            pendingRequest!!.getDoorList2()
        } else {
            refreshAll()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // serverLoaded starts false here, so the first refreshViews fetches from the server unless
        // initData finds a saved state.
        doorList = ArrayList<StringBundle>()
        serverLoaded = false
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_main_door
    }

    companion object {
        var TAG = "MainDoorFragment"
        /**
         * Set in initData and cleared in onDestroy only while it still holds that fragment.
         */
        var instance: MainDoorFragment? = null

    }
}
