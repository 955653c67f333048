/*
 * Manages one Bluetooth Classic RFCOMM link to a device address and reports its life to a Listener
 * as named events with JSObject payloads. connect() resets per-connection state and calls
 * internalConnect, which opens the socket on a BT-Reader thread that then runs readLoop. Alongside
 * it run a connect-timeout thread, a writer thread draining the byte queue fed by write(), and a
 * watchdog that checks reply time. Every failure path funnels into handleDisconnect: the
 * disconnecting latch lets it run once per loss, and it closes everything through cleanup() and
 * then reports DISCONNECTED or schedules a delayed reconnect. Incoming bytes are handled by the
 * volatile mode as raw chunks, trimmed CRLF lines or untrimmed CRLF frames.
 */
package ir.evmero.app.bluetoothClassic;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothConnection {

    /**
     * Receives every event of this class, and is called from the caller's thread as well as from
     * the reader, writer, watchdog, timeout and reconnect threads.
     */
    public interface Listener {
        void emit(String event, JSObject payload);
    }

    /**
     * Lets only the first of several threads failing together run teardown. Every exit path of
     * handleDisconnect clears it again except a user's disconnect, after which the old link's
     * threads still fail on the closed socket; connect() clears it then.
     */
    private final AtomicBoolean disconnecting = new AtomicBoolean(false);
    /**
     * Set by disconnect() so teardown reports USER_DISCONNECTED, skips reconnecting and mutes
     * error events until the next connect().
     */
    private volatile boolean manualDisconnect = false;

    /**
     * Upper bound on bytes held in rxBuffer in LINE and FRAME modes. Example: 65000 buffered bytes
     * plus a 4096-byte read gives 69096, so the whole buffer is dropped and BUFFER_OVERFLOW is
     * emitted.
     */
    private static final int MAX_RX_BUFFER = 65536;
    /**
     * Holds partial LINE or FRAME data between reads. It is written and parsed on the reader
     * thread and reset by connect() and handleDisconnect().
     */
    private final java.io.ByteArrayOutputStream rxBuffer =
            new java.io.ByteArrayOutputStream(8192);

    /**
     * Read once per received chunk, so a change made through setMode applies from the next read.
     * Leftover bytes in rxBuffer stay there and are parsed under the new mode if that mode is LINE
     * or FRAME.
     */
    private volatile ReceiveMode mode = ReceiveMode.LINE;

    /**
     * Holds one of the BluetoothState values. internalConnect checks it to refuse a second
     * attempt, and the loops check it to decide whether to keep running.
     */
    private volatile int state = BluetoothState.IDLE;
    /**
     * Keeps readLoop and the watchdog looping; handleDisconnect clears it first.
     */
    private volatile boolean running = false;

    private String lastAddress;

    /**
     * Number of reconnects since the last connect() or the last successful link, both of which
     * reset it to 0; handleDisconnect stops reconnecting once it reaches MAX_RECONNECT.
     */
    private int reconnectAttempt = 0;
    private final int MAX_RECONNECT = 5;

    /**
     * Unbounded queue of outgoing payloads: write() only enqueues, and the BT-Writer thread sends
     * them in order.
     */
    private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private volatile boolean writerRunning = false;

    /**
     * Time of the last received chunk or of the last write(). The watchdog compares it with
     * READ_TIMEOUT only while waitingResponse is set.
     */
    private volatile long lastReceiveTime = 0;
    private static final long READ_TIMEOUT = 15000;
    /**
     * Set by write() and cleared by every read, so the watchdog times out only when a sent request
     * gets no data back.
     */
    private volatile boolean waitingResponse = false;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Listener listener;

    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    private Thread worker;
    private Thread writerThread;
    private Thread watchdogThread;

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when opening the socket.
     */
    private static final java.util.UUID SPP_UUID =
            java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Milliseconds the BT-ConnectTimeout thread waits before aborting an attempt that is still
     * CONNECTING.
     */
    private static final long CONNECT_TIMEOUT = 10000;
    private Thread connectTimeoutThread;

    public BluetoothConnection(Context context,
                               BluetoothAdapter adapter,
                               Listener listener) {
        this.context = context;
        this.adapter = adapter;
        this.listener = listener;
    }

    /**
     * Set only after socket.connect() succeeds and cleared by cleanup(), so getConnectedDevice
     * reports empty strings while no link is up.
     */
    private BluetoothDevice connectedDevice;

    /**
     * Clears the manual flag and the teardown latch, remembers the address for reconnects, and
     * drops pending output and partial input before checking the adapter. Discovery is cancelled
     * before connecting. internalConnect then does nothing if an attempt is already CONNECTING or
     * the link is CONNECTED.
     */
    public synchronized void connect(String address) {

        manualDisconnect = false;
        disconnecting.set(false);

        lastAddress = address;
        reconnectAttempt = 0;

        queue.clear();
        rxBuffer.reset();

        if (adapter == null) {
            emitError(BluetoothErrors.NOT_AVAILABLE);
            return;
        }

        if (!adapter.isEnabled()) {
            emitError(BluetoothErrors.BLUETOOTH_DISABLED);
            return;
        }

        adapter.cancelDiscovery();

        internalConnect(address);
    }

    /**
     * Returns the address and name of the linked device, each an empty string when no device is
     * linked; the name is also empty when permission is missing.
     */
    public JSObject getConnectedDevice() {

        JSObject result = new JSObject();

        result.put("address",
                connectedDevice == null
                        ? ""
                        : connectedDevice.getAddress());

        result.put("name",
                connectedDevice != null
                        ? safeName(connectedDevice)
                        : "");

        return result;
    }

    /**
     * On Android 12 and later, reading the name needs BLUETOOTH_CONNECT. Without that permission,
     * for a null name, or on any exception, it returns an empty string.
     */
    private String safeName(BluetoothDevice device) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        try {
            return device.getName() == null ? "" : device.getName();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A null mode is ignored and the current mode is kept.
     */
    public void setMode(ReceiveMode mode) {
        if (mode != null) this.mode = mode;
    }

    /**
     * Starts an attempt on the BT-Reader thread, which becomes the read loop once connected, and
     * starts the timeout thread. The reconnect thread also calls this, so the early return keeps a
     * reconnect from opening a second socket.
     */
    private void internalConnect(String address) {

        if (state == BluetoothState.CONNECTING ||
                state == BluetoothState.CONNECTED)
            return;

        state = BluetoothState.CONNECTING;
        running = true;

        listener.emit(BluetoothEvents.CONNECTING,
                obj("address", address));

        worker = new Thread(() -> {

            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ActivityCompat.checkSelfPermission(context,
                                Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {

                    // Setting IDLE before returning means the timeout thread, which acts only on
                    // CONNECTING, does nothing when it wakes.
                    state = BluetoothState.IDLE;
                    emitError(BluetoothErrors.BLUETOOTH_CONNECT_DENIED);
                    return;
                }

                if (adapter.isDiscovering())
                    adapter.cancelDiscovery();

                BluetoothDevice device;

                try {
                    device = adapter.getRemoteDevice(address);
                } catch (IllegalArgumentException e) {
                    emitError(BluetoothErrors.INVALID_ADDRESS);
                    state = BluetoothState.IDLE;
                    return;
                }

                // socket.connect() blocks until the link is up or fails. A close from the timeout
                // thread makes it throw, which lands in the catch below.
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();

                connectedDevice = device;
                input = socket.getInputStream();
                output = socket.getOutputStream();

                state = BluetoothState.CONNECTED;
                // Clears the latch again so that the first failure on this new link can run
                // teardown.
                disconnecting.set(false);

                // Ends the timeout thread's sleep early instead of letting it wake and find the
                // state no longer CONNECTING.
                if (connectTimeoutThread != null) {
                    connectTimeoutThread.interrupt();
                    connectTimeoutThread = null;
                }

                // Gives the watchdog a fresh timestamp taken at the moment of connecting.
                lastReceiveTime = System.currentTimeMillis();
                startWatchdog();
                reconnectAttempt = 0;

                listener.emit(BluetoothEvents.CONNECTED,
                        obj("address", address));

                // The writer starts before readLoop, because readLoop blocks this thread until the
                // link ends.
                startWriterLoop();
                readLoop();

            } catch (Exception e) {
                // Only a failure while still CONNECTING is torn down here, since readLoop handles
                // its own errors once the link is up. If a timeout is tearing down at the same
                // time, the disconnecting latch lets only one teardown run.
                if (state == BluetoothState.CONNECTING) {
                    handleDisconnect(BluetoothErrors.CONNECT_FAILED);
                }
            }

        }, "BT-Reader");

        worker.start();
        startConnectTimeout();
    }

    /**
     * Sleeps CONNECT_TIMEOUT ms. If the attempt is still CONNECTING, it closes the socket to
     * unblock socket.connect() and reports CONNECTION_TIMEOUT through handleDisconnect. An
     * interrupt from a successful connect or from cleanup ends the thread silently.
     */
    private void startConnectTimeout() {

        connectTimeoutThread = new Thread(() -> {

            try {

                Thread.sleep(CONNECT_TIMEOUT);

                if (state == BluetoothState.CONNECTING) {

                    try {
                        if (socket != null) socket.close();
                    } catch (Exception ignored) {}

                    handleDisconnect(BluetoothErrors.CONNECTION_TIMEOUT);
                }

            } catch (InterruptedException ignored) {}

        }, "BT-ConnectTimeout");

        connectTimeoutThread.start();
    }

    /**
     * Runs on BT-Reader until running clears, the state leaves CONNECTED, input is null, or the
     * stream ends. An exception ends it through handleDisconnect with READ_FAILED, or with no
     * error after a user disconnect. A normal loop exit calls handleDisconnect(null), which the
     * latch ignores if teardown already ran.
     */
    private void readLoop() {

        byte[] temp = new byte[4096];

        while (running && state == BluetoothState.CONNECTED) {

            try {

                if (input == null) break;

                // Blocks until data arrives. Closing the socket in cleanup makes this throw, which
                // is how teardown stops the reader.
                int read = input.read(temp);

                lastReceiveTime = System.currentTimeMillis();
                waitingResponse = false;

                if (read > 0) {

                    // Copies only the bytes read, because temp is reused by the next read.
                    byte[] data = new byte[read];
                    System.arraycopy(temp, 0, data, 0, read);

                    switch (mode) {

                        case RAW:
                            listener.emit(BluetoothEvents.DATA,
                                    obj("text",
                                            BluetoothUtils.bytesToString(data)));
                            break;

                        case LINE:
                            rxBuffer.write(data);
                            // On overflow, everything buffered is discarded, including any partial
                            // line, and parsing of this chunk is skipped.
                            if (rxBuffer.size() > MAX_RX_BUFFER) {
                                rxBuffer.reset();
                                emitError(BluetoothErrors.BUFFER_OVERFLOW);
                                break;
                            }
                            processLineBuffer();
                            break;

                        case FRAME:
                            rxBuffer.write(data);
                            if (rxBuffer.size() > MAX_RX_BUFFER) {
                                rxBuffer.reset();
                                emitError(BluetoothErrors.BUFFER_OVERFLOW);
                                break;
                            }
                            processFrameBuffer();
                            break;
                    }
                } else {
                    // End of stream
                    break;
                }

            } catch (Exception e) {

                if (!manualDisconnect) {
                    handleDisconnect(BluetoothErrors.READ_FAILED);
                } else {
                    handleDisconnect(null);
                }

                return;
            }
        }

        handleDisconnect(null);
    }

    /**
     * Polls once a second while running. It disconnects with READ_TIMEOUT only when the link is
     * connected, a write is awaiting a reply, and more than 15000 ms have passed since the last
     * read or write. Example: a write at t=0 with no reply trips it at the first poll after t=15
     * s.
     */
    private void startWatchdog() {

        watchdogThread = new Thread(() -> {

            while (running) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }

                if (state == BluetoothState.CONNECTED
                        && waitingResponse
                        && System.currentTimeMillis() - lastReceiveTime > READ_TIMEOUT) {

                    handleDisconnect(BluetoothErrors.READ_TIMEOUT);
                    break;
                }
            }

        }, "BT-Watchdog");

        watchdogThread.start();
    }

    /**
     * Emits each CRLF-terminated line after passing it through cleanLine, and keeps the rest in
     * rxBuffer. Example: the buffer " ok\r\nne" emits "ok" and leaves "ne".
     */
    private void processLineBuffer() {

        byte[] data = rxBuffer.toByteArray();
        int index = findLine(data);

        while (index >= 0) {

            // index + 2 keeps the CRLF in the line; cleanLine then strips it along with any other
            // bytes up to 0x20.
            byte[] line = Arrays.copyOfRange(data, 0, index + 2);

            listener.emit(BluetoothEvents.DATA,
                    obj("text",
                            BluetoothUtils.bytesToString(cleanLine(line))));

            rxBuffer.reset();

            if (index + 2 < data.length) {
                rxBuffer.write(data, index + 2, data.length - index - 2);
            }

            data = rxBuffer.toByteArray();
            index = findLine(data);
        }
    }

    /**
     * Trims bytes 0x00 to 0x20 from both ends. Masking with 0xFF keeps bytes at 0x80 and above
     * from reading as negative and being trimmed. Returns the same array when nothing is trimmed,
     * and an empty array when every byte is trimmed.
     */
    private byte[] cleanLine(byte[] data) {

        if (data == null || data.length == 0) return data;

        int start = 0;
        int end = data.length;

        while (start < end && (data[start] & 0xFF) <= 0x20) start++;
        while (end > start && (data[end - 1] & 0xFF) <= 0x20) end--;

        if (start == 0 && end == data.length) return data;

        return Arrays.copyOfRange(data, start, end);
    }

    /**
     * Returns the index of the first CR that is followed by LF, or -1. A lone trailing CR is not a
     * match and stays buffered until its LF arrives.
     */
    private int findLine(byte[] data) {

        for (int i = 0; i < data.length - 1; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Emits each CRLF-terminated frame as it came, without the CRLF and untrimmed, and keeps the
     * rest in rxBuffer. Example: buffer " x \r\n y" emits " x " and leaves " y".
     */
    private void processFrameBuffer() {

        byte[] data = rxBuffer.toByteArray();
        int index;

        while ((index = findLine(data)) >= 0) {

            listener.emit(BluetoothEvents.DATA,
                    obj("text",
                            BluetoothUtils.bytesToString(Arrays.copyOfRange(data, 0, index))));

            data = Arrays.copyOfRange(data, index + 2, data.length);
        }

        // The buffer is rebuilt once from what is left after all frames, whereas processLineBuffer
        // rewrites it after each line.
        rxBuffer.reset();
        rxBuffer.write(data, 0, data.length);
    }

    /**
     * Sends queued payloads in order on BT-Writer. Data taken from the queue while the link is not
     * CONNECTED or has no output stream is dropped. A write error triggers WRITE_FAILED unless
     * teardown has already cleared writerRunning.
     */
    private void startWriterLoop() {

        writerRunning = true;

        writerThread = new Thread(() -> {

            while (writerRunning) {

                try {

                    // Blocks until data arrives. The interrupt from handleDisconnect ends the wait
                    // through the catch below, which leaves the loop without a second teardown.
                    byte[] data = queue.take();

                    if (state == BluetoothState.CONNECTED &&
                            output != null) {

                        output.write(data);
                        output.flush();
                    }

                } catch (Exception e) {
                    if (writerRunning) handleDisconnect(BluetoothErrors.WRITE_FAILED);
                    break;
                }
            }

        }, "BT-Writer");

        writerThread.start();
    }

    /**
     * Does not block: null or empty data is ignored, and other data is queued only while
     * CONNECTED, otherwise NOT_CONNECTED is thrown. Setting waitingResponse and the timestamp
     * starts the watchdog's reply timeout for this request.
     */
    public void write(byte[] data) throws Exception {

        if (data == null || data.length == 0) return;
        if (state != BluetoothState.CONNECTED)
            throw new Exception(BluetoothErrors.NOT_CONNECTED);

        waitingResponse = true;
        lastReceiveTime = System.currentTimeMillis();

        queue.offer(data);
    }

    /**
     * Sends the text as UTF-8 bytes.
     */
    public void writeString(String text) throws Exception {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void writeHex(String hex) throws Exception {
        write(BluetoothUtils.hexToBytes(hex));
    }

    /**
     * Sets the manual flag before teardown, so handleDisconnect reports USER_DISCONNECTED, errors
     * are muted, and no reconnect is scheduled. A reconnect thread that is already sleeping
     * returns when it sees the flag.
     */
    public synchronized void disconnect() {
        manualDisconnect = true;
        state = BluetoothState.DISCONNECTING;
        handleDisconnect(null);
    }

    /**
     * Single teardown path for every loss. The compareAndSet latch admits only the first caller,
     * which stops the loops, closes the link, and picks one outcome: USER_DISCONNECTED,
     * ADDRESS_LOST, CONNECTION_LOST after MAX_RECONNECT tries, or a reconnect.
     */
    private void handleDisconnect(String errorReason) {

        if (!disconnecting.compareAndSet(false, true)) {
            return;
        }

        running = false;
        writerRunning = false;

        // The interrupt unblocks queue.take(). Because writerRunning is already false, the writer
        // exits without starting another teardown.
        if (writerThread != null) {
            writerThread.interrupt();
        }

        cleanup();
        queue.clear();
        rxBuffer.reset();

        // The state must be IDLE before a reconnect, because internalConnect refuses while
        // CONNECTING or CONNECTED.
        state = BluetoothState.IDLE;

        if (errorReason != null) {
            emitError(errorReason);
        }

        /* ---- A) دستی → هیچ reconnect ندارد ---- */
        if (manualDisconnect) {

            JSObject result = new JSObject();
            result.put(BluetoothEvents.REASON, "USER_DISCONNECTED");

            listener.emit(BluetoothEvents.DISCONNECTED, result);
            return;
        }

        /* ---- B) آدرس وجود ندارد → reconnect ممکن نیست ---- */
        if (lastAddress == null) {

            JSObject result = new JSObject();
            result.put(BluetoothEvents.REASON, "ADDRESS_LOST");

            listener.emit(BluetoothEvents.DISCONNECTED, result);
            disconnecting.set(false);
            return;
        }

        /* ---- C) سقف reconnect رسیده → پایان ---- */
        if (reconnectAttempt >= MAX_RECONNECT) {

            JSObject result = new JSObject();
            result.put(BluetoothEvents.REASON, "CONNECTION_LOST");

            listener.emit(BluetoothEvents.DISCONNECTED, result);
            disconnecting.set(false);
            return;
        }

        /* ---- D) شروع reconnect ---- */
        reconnectAttempt++;
        disconnecting.set(false);

        listener.emit(BluetoothEvents.RECONNECTING,
                obj("attempt", String.valueOf(reconnectAttempt)));

        // Linear backoff capped at 10 s: attempts 1 to 5 wait 2, 4, 6, 8 and 10 s.
        int delay = Math.min(reconnectAttempt * 2000, 10000);

        new Thread(() -> {
            try {
                Thread.sleep(delay);

                if (manualDisconnect)
                    return;

                // If Bluetooth is turned off during the wait, reconnecting ends with an error and
                // no DISCONNECTED event.
                if (adapter == null || !adapter.isEnabled()) {
                    emitError(BluetoothErrors.BLUETOOTH_DISABLED);
                    return;
                }

                internalConnect(lastAddress);

            } catch (InterruptedException ignored) {}
        }, "BT-Reconnect").start();
    }

    /**
     * Closes the streams and socket, ignoring close errors, which unblocks any read or connect in
     * progress. It then interrupts the watchdog, timeout and reader threads and clears per-link
     * fields. State, running and the queue are left to the caller.
     */
    public void cleanup() {

        try {
            if (input != null) input.close();
        } catch (Exception ignored) {}

        try {
            if (output != null) output.close();
        } catch (Exception ignored) {}

        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {}

        if (watchdogThread != null) {
            watchdogThread.interrupt();
            watchdogThread = null;
        }

        if (connectTimeoutThread != null) {
            connectTimeoutThread.interrupt();
            connectTimeoutThread = null;
        }

        if (worker != null) {
            worker.interrupt();
            worker = null;
        }

        socket = null;
        input = null;
        output = null;

        waitingResponse = false;
        lastReceiveTime = 0;
        connectedDevice = null;
    }

    public boolean isConnected() {
        return state == BluetoothState.CONNECTED;
    }

    /**
     * Drops every error after a user disconnect, until the next connect() clears the flag.
     */
    private void emitError(String code) {
        if (manualDisconnect) return;
        JSObject result = new JSObject();
        result.put("code", code);
        listener.emit(BluetoothEvents.ERROR, result);
    }

    private JSObject obj(String k, String v) {
        JSObject o = new JSObject();
        o.put(k, v);
        return o;
    }
}
