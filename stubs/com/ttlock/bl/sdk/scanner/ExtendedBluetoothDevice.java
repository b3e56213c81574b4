/*
 * Stand-in for the lock SDK's scan result (com.ttlock.bl.sdk.scanner.ExtendedBluetoothDevice), not
 * served by any registry here. It carries what the app reads from a found lock: its address,
 * name, whether it is in setting (pairing) mode and its battery level. It is Parcelable because
 * the app sends it in the "DEVICE" extra of the ACTION_BLE_DEVICE broadcast.
 */
package com.ttlock.bl.sdk.scanner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Parcel constructor reads back address, name, settingMode as one byte (1 or 0) and
 * batteryCapacity in exactly the order writeToParcel writes them, so the two must change together.
 */
public class ExtendedBluetoothDevice implements Parcelable {
    private String address;
    private String name;
    private boolean settingMode;
    private int batteryCapacity;

    public ExtendedBluetoothDevice(String address, String name, boolean settingMode, int batteryCapacity) {
        this.address = address;
        this.name = name;
        this.settingMode = settingMode;
        this.batteryCapacity = batteryCapacity;
    }

    protected ExtendedBluetoothDevice(Parcel in) {
        address = in.readString();
        name = in.readString();
        settingMode = in.readByte() != 0;
        batteryCapacity = in.readInt();
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isSettingMode() {
        return settingMode;
    }

    public void setSettingMode(boolean settingMode) {
        this.settingMode = settingMode;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeByte((byte) (settingMode ? 1 : 0));
        dest.writeInt(batteryCapacity);
    }

    public static final Creator<ExtendedBluetoothDevice> CREATOR = new Creator<ExtendedBluetoothDevice>() {
        @Override
        public ExtendedBluetoothDevice createFromParcel(Parcel in) {
            return new ExtendedBluetoothDevice(in);
        }

        @Override
        public ExtendedBluetoothDevice[] newArray(int size) {
            return new ExtendedBluetoothDevice[size];
        }
    };

    @Override
    public String toString() {
        return name + " (" + address + (settingMode ? ", setting mode" : "") + ")";
    }
}
