/*
 * Runs a seven-step guided tour over the tutorial layout, where each step builds a GuideCustomView
 * that highlights one view and whose listener either calls the next step's method or leaves the
 * screen. The tour starts once from startLoading, guarded by guideShown, and tapping the favorite
 * button starts it again from step 1. Every skip, and next on the last step, opens MainActivity
 * and finishes this activity. Every step finds its target through findCachedView, which keeps
 * findViewById results by id for the life of this instance.
 */
package co.sybera.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.lock.ViewIds
import co.sybera.app.R
import co.sybera.app.base.BaseActivity
import co.sybera.app.view.GuideCustomView
import java.util.HashMap

class TutorialActivity : BaseActivity(){
    /**
     * Set as soon as step 1 is queued, so later startLoading calls do not build a second tour on
     * top of the first; a new instance always begins with it false.
     */
    var guideShown = false
    companion object Launcher{
        /**
         * Takes a BaseActivity rather than any Context because the launch goes through that
         * class's transition helper.
         */
        fun start(activity: BaseActivity){
            activity.startActivityWithTransition(Intent(activity, TutorialActivity::class.java))
        }
    }
    override fun getLayoutResId() = R.layout.activity_tutorial

    override fun initViews() {
    }

    override fun startLoading() {
        if (!guideShown) {
            guideShown = true
            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise, so the overlay is always built on the UI thread.
            runOnUiThread { showStep1() }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is cleared before super.onCreate, so any call to startLoading made during
        // base setup still finds it false.
        guideShown = false
        super.onCreate(savedInstanceState)

    }

    override fun initListeners() {
        // This listener calls showStep1 directly and does not read or set guideShown, so each tap
        // starts the tour over from step 1.
        findCachedView<LinearLayout>(ViewIds.tutorial_favorite_btn).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                showStep1()
            }

        })
    }

    // Back navigation is disabled while the tutorial is running
    override fun onBackPressed() {
    }
    /**
     * Shared exit for every onSkip; finishing after starting MainActivity removes the tutorial
     * from the back stack, so back from the main screen does not return here.
     */
    fun returnToMain(){
        MainActivity.startFromActivity(this)
        finish()
    }

    // Step 1: highlight the more button
    fun showStep1() {
        val builder: GuideCustomView.Builder = GuideCustomView.Builder(this)
        builder.setText(resources.getString(R.string.tutorial_step_1))
            .setGravity(GuideCustomView.Gravity.center)
            .setDismissType(GuideCustomView.DismissType.anywhere)
            .setTargetView(findCachedView<View>(ViewIds.tutorial_more_btn))
            .setOrientation(GuideCustomView.Orientation.horizontal)
            .setShape(GuideCustomView.Shape.round)
            .setTextSize(14).setGuideListener(object : GuideCustomView.GuideListener {
                override fun onNext(view: View) {
                    // Steps are chained only through these callbacks: step n's onNext calls
                    // showStep(n+1), so the order 1 to 7 lives entirely in the listeners.
                    showStep2()
                }

                override fun onSkip(view: View) {
                   // Skipping from any step goes straight to the main screen; no later step is
                   // shown.
                   returnToMain()
                }
            }).build().show()
    }

    // Step 2: highlight the add button
    fun showStep2() {
        val builder: GuideCustomView.Builder = GuideCustomView.Builder(this)
        builder.setText(resources.getString(R.string.tutorial_step_2))
                .setGravity(GuideCustomView.Gravity.center)
                .setDismissType(GuideCustomView.DismissType.anywhere)
                .setShape(GuideCustomView.Shape.round)
                .setOrientation(GuideCustomView.Orientation.horizontal)
                .setTargetView(findCachedView<View>(ViewIds.tutorial_add_btn))
                .setTextSize(14).setGuideListener(object : GuideCustomView.GuideListener {
                override fun onNext(view: View) {
                    showStep3()
                }

                override fun onSkip(view: View) {
                    returnToMain()
                }
            })
                .build().show()
    }

    // Step 3: highlight the door button
    fun showStep3() {
        val builder: GuideCustomView.Builder = GuideCustomView.Builder(this)
        // Unlike the other six steps, this one uses a rectangular highlight with vertical
        // orientation, with the text from tutorial_step_3.
        builder.setText(resources.getString(R.string.tutorial_step_3))
                .setGravity(GuideCustomView.Gravity.center)
                .setDismissType(GuideCustomView.DismissType.anywhere)
                .setShape(GuideCustomView.Shape.rect)
                .setOrientation(GuideCustomView.Orientation.vertical)
                .setTargetView(findCachedView<LinearLayout>(ViewIds.tutorial_door_button))
                .setTextSize(14).setGuideListener(object : GuideCustomView.GuideListener {
                override fun onNext(view: View) {
                    showStep4()
                }

                override fun onSkip(view: View) {
                    returnToMain()
                }
            })
                .build().show()
    }

    // Step 4: highlight the bluetooth icon
    fun showStep4() {
        val builder: GuideCustomView.Builder = GuideCustomView.Builder(this)
        builder.setText(resources.getString(R.string.tutorial_step_4))
                .setGravity(GuideCustomView.Gravity.center)
                .setDismissType(GuideCustomView.DismissType.anywhere)
                .setShape(GuideCustomView.Shape.round)
                .setOrientation(GuideCustomView.Orientation.horizontal)
                .setTargetView(findCachedView<LinearLayout>(ViewIds.tutorial_bluetooth_icon))
                .setTextSize(14).setGuideListener(object : GuideCustomView.GuideListener {
                override fun onNext(view: View) {
                    showStep5()
                }

                override fun onSkip(view: View) {
                    returnToMain()
                }
            })
                .build().show()
    }

    // Step 5: highlight the favorite button
    fun showStep5() {
        val builder: GuideCustomView.Builder = GuideCustomView.Builder(this)
        builder.setText(resources.getString(R.string.tutorial_step_5))
                .setGravity(GuideCustomView.Gravity.center)
                .setDismissType(GuideCustomView.DismissType.anywhere)
                .setShape(GuideCustomView.Shape.round)
                .setOrientation(GuideCustomView.Orientation.horizontal)
                .setTargetView(findCachedView<LinearLayout>(ViewIds.tutorial_favorite_btn))
                .setTextSize(14).setGuideListener(object : GuideCustomView.GuideListener {
                override fun onNext(view: View) {
                    showStep6()
                }

                override fun onSkip(view: View) {
                    returnToMain()
                }
            })
                .build().show()
    }

    // Step 6: highlight the settings button
    fun showStep6() {
        val builder: GuideCustomView.Builder = GuideCustomView.Builder(this)
        builder.setText(resources.getString(R.string.tutorial_step_6))
                .setGravity(GuideCustomView.Gravity.center)
                .setDismissType(GuideCustomView.DismissType.anywhere)
                .setShape(GuideCustomView.Shape.round)
                .setOrientation(GuideCustomView.Orientation.horizontal)
                .setTargetView(findCachedView<LinearLayout>(ViewIds.tutorial_setting_button_layout))
                .setTextSize(14).setGuideListener(object : GuideCustomView.GuideListener {
                override fun onNext(view: View) {
                    showStep7()
                }

                override fun onSkip(view: View) {
                    returnToMain()

                }
            })
                .build().show()
    }

    // Step 7: highlight the guest list button, then finish the tutorial
    fun showStep7() {
        val builder: GuideCustomView.Builder = GuideCustomView.Builder(this)
        builder.setText(resources.getString(R.string.tutorial_step_7))
                .setGravity(GuideCustomView.Gravity.center)
                .setDismissType(GuideCustomView.DismissType.anywhere)
                .setShape(GuideCustomView.Shape.round)
                .setOrientation(GuideCustomView.Orientation.horizontal)
                .setTargetView(findCachedView<FrameLayout>(ViewIds.tutorial_guest_list_btn))
                .setTextSize(14).setGuideListener(object : GuideCustomView.GuideListener {
                override fun onNext(view: View) {
                    // The last step's next does the same as returnToMain but is written inline, so
                    // finishing the tour and skipping it both end on MainActivity.
                    MainActivity.startFromActivity(this@TutorialActivity)
                    finish()
                }

                override fun onSkip(view: View) {
                    returnToMain()
                }
            })
                .build().show()
    }
    /**
     * Created lazily on the first lookup and never cleared, so cached views stay tied to this
     * instance's content view.
     */
    private var viewCache: HashMap<Int, View>? = null
    fun <T : View?> findCachedView(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // Example: the first findCachedView(tutorial_more_btn) misses the map, calls findViewById
        // and stores the result; the next call for the same id returns the stored view without
        // searching the view tree.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            // Whatever findViewById returns is stored, including null; a stored null reads back as
            // a miss, so that id is searched again next time.
            viewCache!![id] = view
        }
        // T is erased at runtime, so this cast is not checked here; the type argument at each call
        // site picks T, and the View? bound lets a null result pass through unchanged.
        return view as T
    }

}
