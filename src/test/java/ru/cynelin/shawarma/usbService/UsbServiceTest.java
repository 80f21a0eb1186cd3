/*
 * Exercises UsbService under Robolectric with fake USB devices: which devices it connects and on
 * which port, permission requests, opening ports with line settings, reading, writing and
 * releasing. dev builds a device and registers it with Robolectric's UsbManager, and send
 * broadcasts attach or detach intents for it. Each step idles the main looper so the receivers run
 * before the checks. Conn records the control transfers of every connection and remembers the last
 * one that claimed an interface; tests use it to reach the connection of the port just opened.
 * quit after each test ends the service's threads and ports.
 */
package ru.cynelin.shawarma.usbService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import ru.cynelin.shawarma.host.QtModel;

/**
 * Both shadows replace the platform classes for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbServiceTest.Conn.class, UsbServiceTest.Dev.class})
public class UsbServiceTest {
    // Vendor ids passed to dev; each device's product id is its number n, so connected(SCALE, 2,
    // 0) means device number 2 of vendor SCALE on port 0.
    static final int SCALE = 0x0483, SCALE2 = 0x1A86, PINPAD = 0x11CA, SCANNER = 0x0C2E;

    /** Robolectric's connection, also recording control transfers and the last one opened. */
    @Implements(UsbDeviceConnection.class)
    public static class Conn extends ShadowUsbDeviceConnection {
        /**
         * Static and overwritten on every claimInterface, so it must be read right after the open
         * it belongs to, before another port is opened.
         */
        static Conn last;
        /**
         * Each entry is "request:value:[data]", for example "34:2:[]" for a transfer that carries
         * no data.
         */
        final List<String> control = new ArrayList<>();

        @Implementation
        protected boolean claimInterface(UsbInterface i, boolean force) {
            // A port claims its interface when it is opened, so this catches that port's
            // connection.
            last = this;
            return super.claimInterface(i, force);
        }

        @Implementation
        protected int controlTransfer(int type, int req, int value, int index, byte[] b, int len, int timeout) {
            // Copies exactly len bytes; it pads with zeros when len exceeds the buffer and uses an
            // empty array when no buffer is given.
            control.add(req + ":" + value + ":" + Arrays.toString(Arrays.copyOf(b == null ? new byte[0] : b, len)));
            // Reporting len bytes as transferred makes every control transfer succeed.
            return len;
        }
    }

    /** The id Android derives from the device name (native code Robolectric leaves out). */
    @Implements(UsbDevice.class)
    public static class Dev {
        @Implementation
        protected static int native_get_device_id(String name) {
            // Keeps only the digits of the name, so "/dev/bus/usb/001/002" gives 1002 and each
            // device number gets its own id.
            return Integer.parseInt(name.replaceAll("\\D", ""));
        }
    }

    Application app;
    UsbManager usb;
    UsbService s;

    @Before
    public void setUp() {
        // Recorded model calls are cleared so that args() sees only this test's reports.
        QtModel.clear();
        app = RuntimeEnvironment.getApplication();
        usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // setupService only creates the service; createUsbService runs later through create(), so
        // devices can be attached before it starts.
        s = Robolectric.setupService(UsbService.class);
    }

    @After
    public void tearDown() {
        // The service keeps its ports and threads in static fields reached through static methods,
        // so quit keeps them from leaking into the next test.
        UsbService.quit();
    }

    UsbDevice dev(int n, int vid, boolean granted, boolean serial) {
        // Interface number 1 with class 10; its endpoints decide whether the device looks serial.
        UsbInterface data = new UsbInterface(1, 0, "data", 10, 0, 0);
        // A serial device gets a 64-byte bulk IN endpoint 0x81 and a 64-byte bulk OUT endpoint 2;
        // any other device gets only an 8-byte interrupt IN endpoint.
        data.setEndpoints(serial ? new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, 64, 0)}
                : new Parcelable[]{new UsbEndpoint(0x81, 3, 8, 10)});
        UsbConfiguration c = new UsbConfiguration(1, "c", 0, 50);
        c.setInterfaces(new Parcelable[]{data});
        // The name ends in the number n, and n is also the product id, so devices 2 to 7 differ in
        // both.
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/00" + n, vid, n, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{c}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // granted sets whether the app already holds permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(d, granted);
        return d;
    }

    UsbDevice dev(int n, int vid) {
        return dev(n, vid, true, true);
    }

    void send(String action, UsbDevice d) {
        // As on a real device, a detached device leaves UsbManager's list first and is announced
        // afterwards.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            shadowOf(usb).removeUsbDevice(d);
        }
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, d));
        // Idling delivers the broadcast to the service's receivers before the test checks
        // anything.
        idle();
    }

    void create() {
        s.createUsbService(app);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Object> args(String method) {
        List<Object> all = new ArrayList<>();
        for (QtModel.Call call : QtModel.calls(method)) {
            // Each call's arguments become a list, so they compare equal to List.of values.
            all.add(Arrays.asList(call.args));
        }
        return all;
    }

    static List<Object> connected(int vid, int pid, int port) {
        // For example, connected(SCANNER, 3, 1) is [SCANNER, 3, 1, "ttyACM1"]; the port name
        // follows the port number.
        return Arrays.asList(vid, pid, port, "ttyACM" + port);
    }

    boolean notSupportedSent() {
        // Searches every broadcast sent in this test, since neither their order nor their count is
        // asserted.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (UsbService.ACTION_USB_NOT_SUPPORTED.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    boolean open(int port) {
        // Fixed settings of 9600 with 8, 0, 0, 1, for the tests that only need an open port.
        return s.openAndSetUpPort(port, 9600, 8, 0, 0, 1);
    }

    @Test
    public void setUpConnectsDevicesAlreadyAttached() throws Exception {
        // Five devices exist before the service starts: two unknown vendor ids, a scanner without
        // serial endpoints, a granted scale and a pinpad without permission.
        dev(6, 0x03EB);
        dev(5, 3034);
        dev(7, SCANNER, true, false);
        dev(2, SCALE);
        UsbDevice pinpad = dev(3, PINPAD, false, true);
        create();
        // At start only the scale is connected, on port 0, and at least one other device makes the
        // service broadcast ACTION_USB_NOT_SUPPORTED.
        assertEquals(List.of(connected(SCALE, 2, 0)), args("deviceConnected"));
        assertTrue(notSupportedSent());

        // FLAG_NO_CREATE returns the existing matching PendingIntent or null, so a non-null result
        // proves the service asked for permission.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION")
                .setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(asked);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, pinpad);
        // Sending with this fill-in delivers a permission answer for the pinpad, and a denial
        // connects nothing.
        asked.send(app, 0, answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals(1, args("deviceConnected").size());
        // Once the grant is recorded and announced, the pinpad connects on the next port, 1.
        usb.grantPermission(pinpad);
        asked.send(app, 0, answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(List.of(connected(SCALE, 2, 0), connected(PINPAD, 3, 1)), args("deviceConnected"));
    }

    @Test
    public void attachDetachAndScanKeepPortNumbers() {
        // The service starts with nothing attached, so every device below arrives by broadcast.
        create();
        UsbDevice scale = dev(2, SCALE);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, scale);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(3, SCANNER));
        assertFalse(notSupportedSent());
        // SCALE2 is refused with the not-supported broadcast at this point, while ports 0 and 1
        // are in use.
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(4, SCALE2));
        assertTrue(notSupportedSent());
        assertEquals(List.of(connected(SCALE, 2, 0), connected(SCANNER, 3, 1)), args("deviceConnected"));

        send(UsbManager.ACTION_USB_DEVICE_DETACHED, scale);
        // Detaching the scale reports its port 0 and leaves the scanner on port 1.
        assertEquals(List.of(List.of(0)), args("deviceDisconnected"));
        assertEquals(UsbService.DeviceType.BARCODE_SCANNER, UsbService.getDeviceTypeByPort(1));

        // The rescan puts the waiting SCALE2 device on the freed port 0 instead of a new port.
        s.scanDevices();
        idle();
        assertEquals(List.of(connected(SCALE, 2, 0), connected(SCANNER, 3, 1), connected(SCALE2, 4, 0)),
                args("deviceConnected"));
    }

    @Test
    public void openAppliesSettingsAndClose() {
        create();
        // Before any device is attached, port 0 can be neither opened nor closed.
        assertFalse(open(0));
        assertFalse(UsbService.closePort(0));
        assertFalse(UsbService.isPortOpened(0));
        UsbDevice scale = dev(2, SCALE);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, scale);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(3, PINPAD));
        // After the detach, only port 1, the pinpad, has a device.
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, scale);

        // These settings differ from open()'s, so the test can see them reach the device.
        assertTrue(s.openAndSetUpPort(1, 19200, 7, 2, 1, 2));
        assertTrue(UsbService.isPortOpened(1));
        List<String> control = Conn.last.control;
        // A transfer with request 34, value 2 and no data is sent while the port opens.
        assertTrue(control.contains("34:2:[]"));
        // The last transfer carries the settings: 19200 as four little-endian bytes (19200 = 75 ×
        // 256, so 0, 75, 0, 0), followed by 2, 2 and 7.
        assertEquals("32:0:[0, 75, 0, 0, 2, 2, 7]", control.get(control.size() - 1));
        // Opening a port that is already open succeeds again.
        assertTrue(open(1));
        assertTrue(UsbService.closePort(1));
        assertFalse(UsbService.isPortOpened(1));
        // Closing a port that is already closed but still has its device also returns true.
        assertTrue(UsbService.closePort(1));

        // Port 0 lost its device, port 2 never had one and -1 is out of range, so all three refuse
        // every call.
        for (int port : new int[]{0, 2, -1}) {
            assertFalse(open(port));
            assertFalse(UsbService.closePort(port));
            assertFalse(UsbService.isPortOpened(port));
        }
    }

    @Test
    public void readKeepsScaleBytesAndSendsScannerBursts() throws Exception {
        create();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(2, SCALE));
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(3, SCANNER));
        // Conn.last is read after each open because the next open replaces it.
        assertTrue(open(0));
        Conn scale = Conn.last;
        assertTrue(open(1));
        Conn scanner = Conn.last;

        // (byte) 200 is negative as a Java byte, so this checks that values above 127 come back
        // unchanged.
        byte[] weight = {'1', '.', '5', (byte) 200};
        scale.writeIncomingData(weight);
        scanner.writeIncomingData("4601234\r".getBytes());
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Bytes arrive on a separate read thread, so readData is polled every 30 ms, up to 100
        // times, until all four bytes are in.
        for (int i = 0; i < 100 && read.size() < weight.length; i++) {
            Thread.sleep(30);
            read.write(s.readData(0));
        }
        assertArrayEquals(weight, read.toByteArray());
        // A read takes the bytes out of the buffer, so the next read is empty.
        assertEquals(0, s.readData(0).length);

        // Scanner data goes to the model instead of readData, and waiting for the first call
        // before writing the second keeps the two bursts apart.
        QtModel.await("sendBarcodeDataToUsbDispatcher", 1, 3000);
        scanner.writeIncomingData("99\r".getBytes());
        List<QtModel.Call> calls = QtModel.await("sendBarcodeDataToUsbDispatcher", 2, 3000);
        assertEquals(2, calls.size());
        // The second burst names the scanner's port 1, and each call holds exactly one burst,
        // ending in its carriage return.
        assertEquals(1, calls.get(1).args[0]);
        assertArrayEquals("4601234\r".getBytes(), (byte[]) calls.get(0).args[1]);
        assertArrayEquals("99\r".getBytes(), (byte[]) calls.get(1).args[1]);
    }

    @Test
    public void readDataKeepsBytesSentWhileItCopies() throws Exception {
        create();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(2, SCALE));
        assertTrue(open(0));
        Conn scale = Conn.last;
        // The static map holds each port's read thread by port number; port 0's buffer is swapped
        // so the test controls when bytes are appended.
        Field threads = UsbService.class.getDeclaredField("serialPortsReadThreads");
        threads.setAccessible(true);
        Object reader = ((Map<?, ?>) threads.get(null)).get(0);
        Field field = reader.getClass().getDeclaredField("buffer");
        field.setAccessible(true);
        // The next byte is appended, as the read thread does, while readData copies the buffer.
        Vector<Integer> buffer = new Vector<Integer>() {
            Thread appender;

            @Override
            public Integer get(int i) {
                if (appender == null) {
                    // Only the first get starts the append and waits up to 300 ms for it, so the 3
                    // lands during the copy, or right after it if readData holds the buffer's
                    // lock.
                    appender = new Thread(() -> add(3));
                    appender.start();
                    try { appender.join(300); } catch (InterruptedException e) { throw new AssertionError(e); }
                }
                return super.get(i);
            }
        };
        field.set(reader, buffer);
        scale.writeIncomingData(new byte[]{1, 2});
        // Waits until the read thread has put both bytes, 1 and 2, into the swapped buffer.
        for (int i = 0; i < 100 && buffer.size() < 2; i++) {
            Thread.sleep(30);
        }
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The appended 3 must come out in this read or a later one, not be lost when readData
        // empties the buffer.
        for (int i = 0; i < 100 && read.size() < 3; i++) {
            read.write(s.readData(0));
            Thread.sleep(10);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, read.toByteArray());
    }

    @Test
    public void writeSendsBytesInOrder() throws Exception {
        create();
        UsbDevice gone = dev(3, SCALE);
        // The pinpad takes port 0 and the scale takes port 1.
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(2, PINPAD));
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, gone);
        assertTrue(open(0));
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, gone);
        // Port 1 has no device after the detach, and its bytes must not show up on port 0's
        // connection.
        s.write("X".getBytes(), 1);
        s.write("AB".getBytes(), 0);
        s.write("CD".getBytes(), 0);
        // Conn.last is port 0's connection, the only port opened.
        InputStream out = Conn.last.getOutgoingDataStream();
        // Writes go through a separate write thread, so the output is polled until all four bytes
        // arrive.
        for (int i = 0; i < 100 && out.available() < 4; i++) {
            Thread.sleep(20);
        }
        byte[] sent = new byte[out.available()];
        out.read(sent);
        // Both writes arrive whole and in call order.
        assertEquals("ABCD", new String(sent));
    }

    @Test
    public void quitAndDisconnectReleasePorts() throws Exception {
        create();
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(2, SCALE));
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev(3, SCANNER));
        assertTrue(open(0));
        assertTrue(open(1));

        // Disconnecting port 1 reports it, closes it and leaves the port without a device.
        UsbService.disconnectDeviceFromPort(1);
        assertEquals(List.of(List.of(1)), args("deviceDisconnected"));
        assertFalse(UsbService.isPortOpened(1));
        assertEquals(UsbService.DeviceType.NO_DEVICE, UsbService.getDeviceTypeByPort(1));

        // The static write thread is read before quit so the test can still join it afterwards.
        Field field = UsbService.class.getDeclaredField("writeThread");
        field.setAccessible(true);
        Thread writeThread = (Thread) field.get(null);
        // quit reports the remaining port 0 as disconnected, closes it and ends the write thread.
        UsbService.quit();
        assertEquals(List.of(List.of(1), List.of(0)), args("deviceDisconnected"));
        assertFalse(UsbService.isPortOpened(0));
        writeThread.join(2000);
        assertFalse(writeThread.isAlive());
    }
}
