package app.fingerprint

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.viewpager2.widget.ViewPager2
import app.lock.ViewIds
import app.ui.fragment.BaseFragment2
import app.lock.ui.AccessTabAdapter
import co.sybera.app.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class KeyListFragment : BaseFragment2() {

    companion object {
        val TAG = "KeyDataFragment"

    }
    override fun setListeners() {
        requireView().findViewById<ViewPager2>(ViewIds.keylist_viewpager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // show the selected tab as active and all others as inactive
                val tabCount = requireView().findViewById<TabLayout>(ViewIds.keylist_tab_layout).tabCount
                for (i in 0 until tabCount) {
                    if (i == position) {
                        with(
                            requireView().findViewById<TabLayout>(ViewIds.keylist_tab_layout).getTabAt(i)!!
                        ) {
                            setCustomView( pagerAdapter!!.getTabView(i, this.customView, true) )
                        }

                    } else {
                        with(
                            requireView().findViewById<TabLayout>(ViewIds.keylist_tab_layout).getTabAt(i)!!
                        ) {

                            setCustomView(
                                pagerAdapter!!.getTabView(i, customView, false)
                            )

                        }
                    }
                }

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        requireView().findViewById<ImageView>(ViewIds.key_list_fragment_back_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requireActivity().onBackPressed()
            }
        })
    }

    /**
     * The first call only marks the fragment as initialized. Later calls reload the list on the
     * visible page: page 0 reloads keys and page 1 reloads passcodes. Any other page reloads
     * nothing.
     */
    override fun refreshViews() {
        if (!isInitialized) {
            isInitialized = true
        } else {
            if (requireView().findViewById<ViewPager2>(ViewIds.keylist_viewpager).currentItem == 0) {
                DataKeyListFragment.getInstance()?.loadKeys()
            } else if (requireView().findViewById<ViewPager2>(ViewIds.keylist_viewpager).currentItem == 1) {
                PasscodeListFragment.getInstance()?.loadPasscodes()
            }
        }
    }


    override fun onViewCreated(v: View) {
        // This needs an address from setAddress or initData before the view is created, or the
        // !! throws.
        pagerAdapter = AccessTabAdapter(requireContext(), childFragmentManager, lifecycle, address!!)
        v.findViewById<ViewPager2>(ViewIds.keylist_viewpager).offscreenPageLimit = 2
        v.findViewById<ViewPager2>(ViewIds.keylist_viewpager).adapter = pagerAdapter
        // This runs only on a fresh start, not after initData. After 100 ms it selects page 0
        // and marks tab 0 active. Because it is delayed, it runs after the loop below has made
        // every tab inactive.
        if (!isInitialized) {
            v.findViewById<ViewPager2>(ViewIds.keylist_viewpager).postDelayed(object : Runnable {
                override fun run() {
                    v.findViewById<ViewPager2>(ViewIds.keylist_viewpager).setCurrentItem(
                        0
                    )
                    // set the current view
                    with(
                        v.findViewById<TabLayout>(ViewIds.keylist_tab_layout).getTabAt(0)!!
                    ) {
                        setCustomView(pagerAdapter!!.getTabView(0, this.customView, true))
                    }

                }
            }, 100)


        }
        // Tabs exist only after attach(), so the inactive-tab loop has to come after this call.
        TabLayoutMediator(
            v.findViewById(R.id.keylist_tab_layout),
            v.findViewById<ViewPager2>(ViewIds.keylist_viewpager),
            TabConfigurator
        ).attach()


        // set the inactive tab view on every existing tab
        val tabCount = v.findViewById<TabLayout>(ViewIds.keylist_tab_layout).tabCount
        for (i in 0 until tabCount) {
            with(
                v.findViewById<TabLayout>(ViewIds.keylist_tab_layout).getTabAt(i)
            ) {
                if (this != null) {
                    setCustomView(pagerAdapter!!.getTabView(i, null, false))
                }

            }
        }
    }

    var pagerAdapter: AccessTabAdapter? = null

    private var address: String? = null
    fun setAddress(address: String) {
        this.address = address
    }
    object TabConfigurator : TabLayoutMediator.TabConfigurationStrategy {
        override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
            // Labels count from one, so position 0 is shown as "OBJECT 1".
            tab.setText( "OBJECT ${(position+1)}")
        }
    }

    val currentKeyArgKey = "KEY_LIST_CURRENT_KEY"

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets initData restore the address after the fragment is recreated.
        outState.putString(currentKeyArgKey, address)
        super.onSaveInstanceState(outState)
    }

    var isInitialized = false

    override fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // A restored fragment skips the delayed reset to page 0. Its next refreshViews also
            // reloads data instead of just marking initialization.
            isInitialized = true
            val savedAddress = savedInstanceState.getString(currentKeyArgKey)
            // A missing or empty saved value keeps the address already set.
            if (savedAddress?.isNotEmpty() == true) {
                this.address = savedAddress
            }

        }

    }
    override fun getScreenName(): String {
        return TAG
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every new instance starts uninitialized until initData or the first refreshViews sets
        // the flag.
        isInitialized = false
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_key_list
    }

}
