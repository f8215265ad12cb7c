/*
 * Robolectric shadow standing in for the part of BluetoothDevice that Robolectric 4.18.1 leaves
 * out: the insecure RFCOMM socket, which the module tries first. It hands out a socket to the
 * paired earbuds stand-in; everything else is Robolectric's own ShadowBluetoothDevice.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowEarbudsDevice extends ShadowBluetoothDevice {

    @RealObject private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return CeramicsUEarbuds.open(device.getAddress());
    }

    /** Keeps Robolectric's own reset of its Bluetooth device state between tests. */
    @Resetter
    public static void reset() {
        ShadowBluetoothDevice.reset();
    }
}
