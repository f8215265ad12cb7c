/*
 * Stand-in for the "Ceramics-U" earbuds, a device. It answers the module over the RFCOMM socket
 * that Robolectric's ShadowBluetoothSocket gives (its piped streams), in the device's framing:
 * header 0xDD, sequence, length, length-type-value entries, sum checksum, tail 0xAA. Asked (0xFA),
 * it reports its battery (entry 0x0C) and noise mode (entry 0x09); a noise-mode command (0x09)
 * becomes its new mode. Battery and mode are set by whoever runs it, and are pushed to a connected
 * host when they change.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tests pair earbuds by address into a static map, and open, reached through the device shadow,
 * looks that address up, points the earbuds' host stream at the socket's input feeder and starts a
 * daemon thread that reads the host's frames from the socket's output sink. The reader skips the
 * header, sequence, checksum and tail bytes without checking them, records each body and answers
 * through send, which adds the frame bytes and a sequence number that wraps at 255. When the link
 * closes or a write fails, the host stream is cleared, and later updates are dropped until open is
 * called again.
 */
public final class CeramicsUEarbuds {

    public static final String NAME = "Ceramics-U";
    private static final Map<String, CeramicsUEarbuds> PAIRED = new ConcurrentHashMap<>();

    public final BluetoothDevice device;
    /** The command bodies the host sent, in hex. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private final int[] battery = {0, 0, 0};
    private int mode;
    private int seq;
    private OutputStream toHost;

    private CeramicsUEarbuds(BluetoothDevice device) {
        this.device = device;
    }

    /** Pairs earbuds at [address] with the phone: named "Ceramics-U" and bonded. */
    public static CeramicsUEarbuds pair(Context context, String address) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(NAME);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        CeramicsUEarbuds buds = new CeramicsUEarbuds(device);
        PAIRED.put(address, buds);
        return buds;
    }

    /** The system marks the earbuds connected (or not), then broadcasts the ACL change. */
    public void reportAcl(Context context, boolean connected) {
        ((ShadowBluetoothDevice) Shadow.extract(device)).setConnected(connected);
        context.sendBroadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED
                : BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Levels 1..100, anything else unknown; charging marks all three parts. */
    public void setBattery(int left, int right, int box, boolean charging) {
        int flag = charging ? 0x80 : 0;
        synchronized (this) {
            battery[0] = raw(left) | flag;
            battery[1] = raw(right) | flag;
            battery[2] = raw(box) | flag;
        }
        send(batteryEntry());
    }

    public void setMode(int newMode) {
        synchronized (this) {
            mode = newMode;
        }
        send(modeEntry());
    }

    public synchronized int mode() {
        return mode;
    }

    public boolean isLinked() {
        return toHost != null;
    }

    static BluetoothSocket open(String address) throws IOException {
        CeramicsUEarbuds buds = PAIRED.get(address);
        if (buds == null) throw new IOException("no earbuds answer at " + address);
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        synchronized (buds) {
            buds.toHost = shadow.getInputStreamFeeder();
        }
        Thread serving = new Thread(() -> buds.serve(shadow.getOutputStreamSink()), NAME);
        serving.setDaemon(true);
        serving.start();
        return socket;
    }

    private void serve(InputStream fromHost) {
        try {
            while (true) {
                int header = fromHost.read();
                if (header < 0) break;
                next(fromHost); // sequence
                byte[] body = fromHost.readNBytes(next(fromHost));
                next(fromHost); // checksum
                next(fromHost); // tail
                handle(body);
            }
        } catch (IOException e) {
            // The host closed the link.
        }
        synchronized (this) {
            toHost = null;
        }
    }

    private void handle(byte[] body) {
        StringBuilder hex = new StringBuilder();
        for (byte b : body) hex.append(String.format("%02x", b));
        commands.add(hex.toString());
        if (body.length == 0) return;
        int command = body[0] & 0xFF;
        if (command == 0xFA) {
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            for (int i = 1; i < body.length; i++) {
                if (body[i] == 0x09) entries.writeBytes(modeEntry());
                if (body[i] == 0x0C) entries.writeBytes(batteryEntry());
            }
            if (entries.size() > 0) send(entries.toByteArray());
        } else if (command == 0x09 && body.length > 1) {
            synchronized (this) {
                mode = body[1] & 0xFF;
            }
            send(modeEntry());
        }
    }

    private synchronized byte[] modeEntry() {
        return new byte[] {2, 0x09, (byte) mode};
    }

    private synchronized byte[] batteryEntry() {
        return new byte[] {4, 0x0C, (byte) battery[0], (byte) battery[1], (byte) battery[2]};
    }

    private synchronized void send(byte[] entries) {
        if (toHost == null) return;
        byte[] frame = new byte[entries.length + 5];
        frame[0] = (byte) 0xDD;
        frame[1] = (byte) seq;
        frame[2] = (byte) entries.length;
        System.arraycopy(entries, 0, frame, 3, entries.length);
        int sum = 0;
        for (int i = 0; i < entries.length + 3; i++) sum += frame[i] & 0xFF;
        frame[entries.length + 3] = (byte) sum;
        frame[entries.length + 4] = (byte) 0xAA;
        seq = (seq + 1) & 0xFF;
        try {
            toHost.write(frame);
            toHost.flush();
        } catch (IOException e) {
            toHost = null;
        }
    }

    private static int raw(int level) {
        return level >= 1 && level <= 100 ? level : 0;
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }
}
