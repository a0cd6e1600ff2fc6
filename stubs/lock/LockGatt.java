/*
 * Passes each GATT call to the RemoteLock registered for the device's address, which answers later
 * on its own thread.
 */
package lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Bluetooth stack's GATT client: hands each operation to the RemoteLock at the
 * device's address, which answers later on its own thread, as a real stack does. Robolectric's
 * own shadow answers inside the call.
 */
@Implements(BluetoothGatt.class)
public class LockGatt extends ShadowBluetoothGatt {

    @RealObject private BluetoothGatt gatt;
    private boolean discovered;

    private RemoteLock lock() {
        return RemoteLock.at(gatt.getDevice().getAddress());
    }

    @Implementation
    protected boolean discoverServices() {
        discovered = true;
        lock().discover(gatt);
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return discovered ? lock().services() : Collections.emptyList();
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Ignores both arguments and always returns true, unlike Android's BluetoothGatt, which can
     * return false.
     */
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        lock().descriptorWritten(gatt, descriptor);
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        lock().written(gatt, characteristic, characteristic.getValue().clone());
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        lock().read(gatt, characteristic);
        return true;
    }

    @Implementation
    protected void disconnect() {
        lock().disconnect(gatt);
    }

    @Implementation
    protected void close() {
        lock().close(gatt);
    }
}
