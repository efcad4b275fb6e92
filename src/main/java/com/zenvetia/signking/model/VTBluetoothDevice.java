/*
 * Pairs a Bluetooth device with a received signal strength reading; equality compares only the
 * wrapped devices, and the reading is bucketed into a coarse level.
 */
package com.zenvetia.signking.model;

import android.bluetooth.BluetoothDevice;

public class VTBluetoothDevice {
    public int mRssi;
    public BluetoothDevice mBlueToothDevice;

    public VTBluetoothDevice (BluetoothDevice device, int signalStrength) {
        mBlueToothDevice = device;
        mRssi = signalStrength;
    }

    public boolean equals (Object o) {
        boolean isEqual = false;
        if ((o instanceof VTBluetoothDevice) && (mBlueToothDevice != null)) {
            isEqual = mBlueToothDevice.equals(((VTBluetoothDevice) o).mBlueToothDevice);
        }
        return isEqual;
    }

    /**
     * Above -60 gives 2, above -90 gives 1, else 0; for example -75 gives 1.
     */
    public int getSignalStrength () {
        int signal = 0;

        if (mRssi > -60)
            signal = 2;
        else if (mRssi > -90)
            signal = 1;

        return signal;
    }

}
