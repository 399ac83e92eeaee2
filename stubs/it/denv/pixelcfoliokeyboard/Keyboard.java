/*
 * Stand-in for the keyboard, a Bluetooth LE device that can't be had here. It is played through
 * Robolectric's Bluetooth shadows: a device bonded to the phone, whose GATT services hold the values
 * it is given, and which reports its link once the app connects to it.
 */
package it.denv.pixelcfoliokeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Keyboard {
    /** The name that the app looks for among the bonded devices. */
    public static final String NAME = "Pixel C Keyboard";

    private final Map<String, BluetoothGattService> services = new LinkedHashMap<>();

    /** Gives the keyboard a readable characteristic holding value, both named by assigned number. */
    public Keyboard with(final String service, final String characteristic, final byte[] value) {
        BluetoothGattService gattService = services.computeIfAbsent(service,
                number -> new BluetoothGattService(uuid(number), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattCharacteristic gattCharacteristic = new BluetoothGattCharacteristic(uuid(characteristic),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        gattCharacteristic.setValue(value);
        gattService.addCharacteristic(gattCharacteristic);
        return this;
    }

    /**
     * Makes the keyboard, under this name, the phone's bonded device. When the app connects, it
     * offers its services and, 100 ms later, reports the link. Like a real link's, its callbacks
     * come on a thread of their own, while the phone's main thread waits for them.
     */
    public BluetoothDevice bond(final String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services.values()) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Thread link = new Thread(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
                link.start();
                try {
                    link.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }, 100);
        });
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    static UUID uuid(final String assignedNumber) {
        return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", assignedNumber));
    }
}
