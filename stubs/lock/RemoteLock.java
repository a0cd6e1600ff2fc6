package lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the BLE lock that the app talks to, a device that can't be had here. It advertises
 * its service id and its own id to the app's LE scan callbacks, offers service FFF0 with the write
 * characteristic FFF1 and the read (FFF2) and status (FFF3) characteristics that notify, and
 * speaks the chunked protocol: a chunk is a header byte (0x80 first, 0x40 last, the low five
 * bits the length) and its payload; E1 04 asks for the next chunk, E1 01 accepts a message.
 * Like a real stack it answers on its own thread ("the radio"), never inside the app's call.
 *
 * A request's byte 0 is an application header, echoed back, and byte 1 its command: 0x01
 * locks, 0x02 unlocks. The reply is that header, the application ack (0x00 done, 0xFF unknown
 * command), the state in two bytes, then the request's remaining bytes.
 */
public class RemoteLock {

    public static final int STATE_LOCKED = 0x0001;
    public static final int STATE_UNLOCKED = 0x0002;
    private static final int ERROR_GENERIC = 0x8000;

    static final UUID SERVICE = uuid("FFF0");
    static final UUID WRITE = uuid("FFF1");
    static final UUID READ = uuid("FFF2");
    static final UUID STATUS = uuid("FFF3");
    static final UUID CLIENT_CONFIG = uuid("2902");

    private static final Map<String, RemoteLock> BY_ADDRESS = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    private final String id;
    private final int serviceId;
    private final BluetoothGattService service;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RemoteLock radio");
        thread.setDaemon(true);
        return thread;
    });

    private BluetoothGatt link;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private byte[] reply;
    private int replyOffset;
    private int state = STATE_LOCKED;
    private boolean refusing;
    private int drops;
    private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());

    public RemoteLock(String address, String id) {
        this(address, id, 0xFFF0);
    }

    public RemoteLock(String address, String id, int serviceId) {
        this.id = id;
        this.serviceId = serviceId;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notifying(READ));
        service.addCharacteristic(notifying(STATUS));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        BY_ADDRESS.put(address, this);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805F9B34FB");
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    static RemoteLock at(String address) {
        return BY_ADDRESS.get(address);
    }

    /** The advertisement: flags, the 16-bit service id low byte first at 5-6, the id from 9. */
    public byte[] scanRecord() {
        byte[] name = id.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) serviceId, (byte) (serviceId >> 8),
                (byte) (name.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(name, 0, record, head.length, Math.min(name.length, record.length - head.length));
        return record;
    }

    /** Advertises once to every LE scan callback that the app has registered. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, scanRecord());
        }
    }

    /** Answers the next message with E1 02 (not accepted) instead of E1 01. */
    public void refuseNextMessage() {
        refusing = true;
    }

    /** Drops the link when each of the next messages' first chunk arrives, as a device out of range does. */
    public void dropNextMessages(int count) {
        drops = count;
    }

    /** Every chunk and command that the app wrote, in order. */
    public List<byte[]> writes() {
        return writes;
    }

    public int state() {
        return state;
    }

    private BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private void connected(BluetoothGatt gatt) {
        radio.execute(() -> {
            link = gatt;
            callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    List<BluetoothGattService> services() {
        return Collections.singletonList(service);
    }

    void discover(BluetoothGatt gatt) {
        radio.execute(() -> callback(gatt).onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
    }

    void descriptorWritten(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        radio.execute(() -> callback(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    void read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        radio.execute(() -> {
            byte[] value = characteristic.getUuid().equals(STATUS) ? stateBytes() : new byte[0];
            characteristic.setValue(value);
            callback(gatt).onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void written(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        writes.add(value);
        radio.execute(() -> {
            callback(gatt).onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (gatt == link) {
                receive(value);
            }
        });
    }

    void disconnect(BluetoothGatt gatt) {
        radio.execute(() -> {
            if (gatt == link) {
                link = null;
                callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    void close(BluetoothGatt gatt) {
        radio.execute(() -> {
            if (gatt == link) {
                link = null;
            }
        });
    }

    private void receive(byte[] chunk) {
        int header = chunk[0] & 0xFF;
        if ((header & 0x20) != 0) {
            // A command: E1 04 asks for the reply's next chunk, E1 01 accepts the reply.
            if (chunk[1] == 0x04 && reply != null) {
                sendReplyChunk();
            } else if (chunk[1] == 0x01) {
                reply = null;
            }
            return;
        }
        if ((header & 0x80) != 0) {
            received.reset();
            if (drops > 0) {
                drops--;
                BluetoothGatt gatt = link;
                link = null;
                callback(gatt).onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
        }
        received.write(chunk, 1, Math.min(header & 0x1F, chunk.length - 1));
        if ((header & 0x40) == 0) {
            notify(READ, new byte[] {(byte) 0xE1, 0x04});
        } else if (refusing) {
            refusing = false;
            notify(READ, new byte[] {(byte) 0xE1, 0x02});
        } else {
            notify(READ, new byte[] {(byte) 0xE1, 0x01});
            reply = answer(received.toByteArray());
            replyOffset = 0;
            sendReplyChunk();
        }
    }

    private byte[] answer(byte[] request) {
        int command = request.length > 1 ? request[1] & 0xFF : -1;
        boolean known = command == STATE_LOCKED || command == STATE_UNLOCKED;
        int replyState = known ? command : ERROR_GENERIC;
        byte[] answer = new byte[Math.max(4, request.length + 2)];
        answer[0] = request.length > 0 ? request[0] : 0;
        answer[1] = (byte) (known ? 0x00 : 0xFF);
        answer[2] = (byte) (replyState >> 8);
        answer[3] = (byte) replyState;
        if (request.length > 2) {
            System.arraycopy(request, 2, answer, 4, request.length - 2);
        }
        if (known && command != state) {
            state = command;
            notify(STATUS, stateBytes());
        }
        return answer;
    }

    private void sendReplyChunk() {
        int length = Math.min(19, reply.length - replyOffset);
        byte[] chunk = new byte[length + 1];
        chunk[0] = (byte) ((replyOffset == 0 ? 0x80 : 0) | (replyOffset + length == reply.length ? 0x40 : 0) | length);
        System.arraycopy(reply, replyOffset, chunk, 1, length);
        replyOffset += length;
        notify(READ, chunk);
    }

    private byte[] stateBytes() {
        return new byte[] {(byte) (state >> 8), (byte) state};
    }

    private void notify(UUID characteristicId, byte[] value) {
        if (link != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
            characteristic.setValue(value);
            callback(link).onCharacteristicChanged(link, characteristic, value);
        }
    }
}
