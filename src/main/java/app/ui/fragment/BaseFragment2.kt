package app.ui.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.api.request.ApiRequest
import app.api.request.CallCanceller
import co.sybera.app.base.BaseActivity
import java.lang.ref.WeakReference

/**
 * Non-MVP class to make fragment-to-fragment functionality
 */
abstract class BaseFragment2 : Fragment(), FragmentContract {

    /** Resul calbacks references */
    private var resultCallbacks: ArrayList<CallCanceller<*>>? = null

    /** List of dispossable background calls */
    private var disposables: java.util.ArrayList<ApiRequest<*>>? = null

    /** The reference of base activity // if fragment is added to an activity */
    private var activity: Activity? = null

    /** Weak reference of base activity resource */
    private var activityRef: WeakReference<Activity>? = null

    /** Non-MVP class of hash map to clear the cache of @View */
    private var viewCache: java.util.HashMap<Any, Any>? = null

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // initData runs before inflation, so it must not touch views. The contract's
        // onViewCreated(view) then binds them, inside onCreateView.
        initData(savedInstanceState)
        val view = inflater.inflate(getLayoutId(), container, false)
        onViewCreated(view)
        return view
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after creation.
        refreshViews()
    }

    @CallSuper
    override fun onDestroy() {
        // Cancels every tracked callback and request before destruction. Each list is then emptied
        // so it holds no references.
        resultCallbacks?.forEach { it.cancel() }
        resultCallbacks?.clear()
        disposables?.forEach { it.cancelRequest() }
        disposables?.clear()
        super.onDestroy()
    }

    /**
     * Tries to find a fragment with given tag from fragment manager
     * @param tag : TAg of the fragment to find
     * @return : Fragment found from tag. null if no fragment with given tag wasn't found
     */
    protected fun findChildFragment(tag: String): Fragment? {
        return childFragmentManager.findFragmentByTag(tag)
    }

    fun getAttachedActivity(): Activity? {
        return activity
    }

    protected fun requireBaseActivity(): BaseActivity {
        // Throws if the fragment was never attached to an Activity, or if the host is not a
        // BaseActivity.
        return activity as BaseActivity
    }

    fun getWeakActivity(): Activity? {
        // Null until onAttach receives an Activity, or once that activity has been collected.
        return if (activityRef != null) activityRef!!.get() else null
    }

    fun isActivityAlive(): Boolean {
        val activity = getWeakActivity()
        // False before attach, while the activity is finishing, and once the fragment is no longer
        // added.
        return activity != null && !activity.isFinishing && isAdded
    }

    /**
     * The list is created on first use, and null requests are ignored.
     */
    protected fun addDisposable(disposable: ApiRequest<*>?) {
        if (disposables == null) {
            disposables = ArrayList()
        }
        if (disposable != null) {
            disposables!!.add(disposable)
        }
    }

    protected fun removeDisposable(disposable: ApiRequest<*>?) {
        if (disposable == null) {
            return
        }
        if (disposables == null) {
            return
        }
        disposables!!.remove(disposable)
    }

    /**
     * Replaces old fragment with a new one
     * @param fragment : Fragment to be replaced
     */
    protected fun replaceFragment(@IdRes containerId: Int, fragment: BaseFragment2, addToBackStack: Boolean) {
        // The transaction is dropped without notice when the activity is not alive. commit()
        // throws IllegalStateException if called after state is saved.
        if (isActivityAlive()) {
            val trans: FragmentTransaction = childFragmentManager.beginTransaction()
            if (addToBackStack) {
                // The back stack name and the fragment tag are both the screen name, so
                // findChildFragment(getScreenName()) finds it.
                trans.addToBackStack(fragment.getScreenName())
            }
            trans.replace(containerId, fragment, fragment.getScreenName())
            trans.commit()
        }
    }

    /**
     * Replaces old fragment with a new one
     * @param fragment : Fragment to be replaced
     */
    protected fun replaceFragmentWithTag(@IdRes containerId: Int, tag: String, fragment: BaseFragment2, addToBackStack: Boolean) {
        if (isActivityAlive()) {
            val trans: FragmentTransaction = childFragmentManager.beginTransaction()
            if (addToBackStack) {
                trans.addToBackStack(tag)
            }
            trans.replace(containerId, fragment, tag)
            trans.commit()
        }
    }

    /**
     * Calls setListeners() once the activity is created
     */
    @CallSuper
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setListeners()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            activity = context
            // The weak reference lets isActivityAlive tell whether the activity has gone.
            this.activityRef = WeakReference(context)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clearCache is open, so a subclass override runs here in its place.
        clearCache()
    }

    protected open fun clearCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
