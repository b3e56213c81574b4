/*
 * Shows scanned Bluetooth lock devices in a RecyclerView and forwards row taps to a listener,
 * which gets a different call depending on whether the device is in setting mode. Devices enter
 * through the secondary constructor or through addOrUpdateDevice. That method matches entries by
 * address, ignoring case, and redraws the whole list only when a device was added or its
 * setting-mode flag changed. Each created holder reports taps back to this adapter, which looks up
 * the device at that position. The list must exist before the RecyclerView asks for its size.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.holder.InitLockViewHolder
import app.ui.holder.InitLockViewHolder.InitLockRowListener
import app.util.StringUtils
import co.sybera.app.R
import com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice

class LockListAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), InitLockRowListener {

    var context: Context? = null
    private var devices: ArrayList<ExtendedBluetoothDevice>? = null
    private var listener: OnLockClickListener? = null

    constructor(context: Context?, listData: ArrayList<ExtendedBluetoothDevice>) : this() {
        this.context = context
        this.devices = listData
    }

    /**
     * There is only one view type, so onCreateViewHolder ignores its type argument.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    fun setListener(listener: OnLockClickListener) {
        this.listener = listener
    }

    /**
     * A match copies the incoming setting-mode flag onto the stored entry instead of replacing it,
     * so the stored device's other fields stay. For example, a stored "aa:bb" in normal mode
     * meeting an incoming "AA:BB" in setting mode gets its flag changed and triggers a redraw. The
     * same address in the same mode changes nothing.
     */
    fun addOrUpdateDevice(extendedBluetoothDevice: ExtendedBluetoothDevice) {
        if (devices == null) {
            devices = ArrayList()
        }
        var isExisting = false
        var needsUpdate = false
        var currentIndex = 0

        for (obj in devices!!) {
            var address = obj.address
            var settingMode = obj.isSettingMode
            // A null stored address becomes empty so equals can be called on it, and an empty
            // address then matches only an incoming empty address.
            if (address == null || address.isEmpty()) address = ""
            if (address.equals(extendedBluetoothDevice.address, ignoreCase = true)) {
                if (settingMode != extendedBluetoothDevice.isSettingMode) {
                    obj.isSettingMode = extendedBluetoothDevice.isSettingMode
                    needsUpdate = true
                }
                isExisting = true
            }
            // This write puts the same object back at its own index, so it leaves the list
            // contents as they were.
            if (needsUpdate) {
                devices!![currentIndex] = obj
            }
            currentIndex++
        }
        //add the device if not exists
        if (!isExisting) {
            devices!!.add(extendedBluetoothDevice)
            needsUpdate = true
        }
        if (needsUpdate) notifyDataSetChanged()
    }

    /**
     * Setting-mode devices go to onSettingClick and the rest go to onLockClick. When no listener
     * is set, the tap is dropped.
     */
    override fun onRowClick(position: Int) {
        val extendedBluetoothDevice = devices!![position]
        if (extendedBluetoothDevice.isSettingMode){
            listener?.onSettingClick(position, extendedBluetoothDevice)
        }else {
            listener?.onLockClick(position, extendedBluetoothDevice)
        }
    }

    override fun getItemCount(): Int {
        return devices!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is InitLockViewHolder) {
            val mDevice = devices!![position]
            var name = mDevice.name
            var isInitMode = mDevice.isSettingMode
            if (name.isNullOrEmpty()){
                name = context!!.resources.getString(R.string.unknown)
            }
            // For example, "abc_12_x" splits into three parts and becomes the fixed prefix plus
            // "12", dropping any later segment. A name without an underscore, including the
            // fallback text, is kept as is.
            val parts = name.split("_")
            if (parts.size > 1){
                name = "Brightgate_"+parts[1]
            }
            holder.getLockName()!!.text = StringUtils.capitalizeWords(name)
            // Setting-mode devices get the plain Bluetooth icon and others get the check icon.
            // Both branches set the icon, so a recycled row never keeps the wrong one.
            if (isInitMode){
                holder.getBluetoothIcon()!!.setImageResource(R.drawable.ic_dash_bluetooth)
            }else{
                holder.getBluetoothIcon()!!.setImageResource(R.drawable.ic_dash_bluetooth_check)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflate: View =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.adapter_init_lock_row, viewGroup, false)
        val holder = InitLockViewHolder(inflate)
        // Wiring the holder to this adapter is what routes its taps to onRowClick with the row's
        // position.
        holder.setRowListener(this)
        return holder
    }

    /**
     * Which method fires depends on the device's setting-mode flag at the moment of the tap, not
     * at bind time.
     */
    interface OnLockClickListener {
        fun onLockClick(position: Int, device: ExtendedBluetoothDevice)
        fun onSettingClick(position: Int, device: ExtendedBluetoothDevice)

    }

}
