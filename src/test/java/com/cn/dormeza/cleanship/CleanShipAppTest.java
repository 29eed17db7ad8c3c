/*
 * Drives the real activities under Robolectric against a shadowed Bluetooth adapter with one
 * bonded device whose socket streams play the boat. Bytes written to the input feeder arrive as
 * boat lines, and bytes the app sends appear in the output sink. The helpers start, openConnect,
 * deviceList and connected chain together to reach each screen as a user would. waitFor polls the
 * main looper while the service's threads work in the background. Each test checks visible
 * effects: status text, telemetry text, the Send button, started activities or the route table.
 */
package com.cn.dormeza.cleanship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.dormeza.cleanship.activity.ConnectActivity;
import com.cn.dormeza.cleanship.activity.MainActivity;
import com.cn.dormeza.cleanship.component.MyDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/** What the app does, run as a user runs it; the boat is the Bluetooth shadows' socket. */
@RunWith(RobolectricTestRunner.class)
public class CleanShipAppTest {

    private CleanShipApplication app;
    private BluetoothAdapter adapter;
    private BluetoothDevice boat;
    /**
     * The tests write the boat's lines into this socket's shadow streams and read the app's frames
     * from them, so the app's connection to the boat goes through these same streams.
     */
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception {
        app = (CleanShipApplication) RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        boat = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(boat).setName("Boat");
        socket = boat.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @After
    public void tearDown() throws Exception {
        // Ends this test's online loop, so that it broadcasts nothing into the next test.
        app.setMainActivity(null);
        // The pause gives the loop time to see the cleared activity and exit before the next test
        // starts.
        Thread.sleep(1200);
    }

    private MainActivity start() {
        // Uses the launcher intent, so the app starts at the activity the manifest marks for
        // launch, as it would from the home screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs posted main-thread work, such as the service bind callback, before a test reads
        // app.service.
        idle();
        return main;
    }

    private ConnectActivity openConnect(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
    }

    /** Bluetooth on, the boat bonded; clicks Connect and returns the popup's list. */
    private ListView deviceList(ConnectActivity connect, BluetoothDevice... bonded) {
        // The bonded set is replaced on each call, so a second call with no devices yields an
        // empty list.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        connect.findViewById(R.id.btnConnect).performClick();
        // Taken from the latest popup the app showed; the list sits in that popup's content view.
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        idle();
        return list;
    }

    private MainActivity connected() throws Exception {
        MainActivity main = start();
        ConnectActivity connect = openConnect(main);
        shadowOf(deviceList(connect, boat)).performItemClick(0);
        // The Connect screen finishes only after the connection succeeds on another thread, hence
        // the polling.
        waitFor(connect::isFinishing);
        return main;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds with a 50 ms sleep allow about 20 seconds before failing. Each round first
        // runs pending main-thread work, so that broadcasts reach the receivers.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    private void boatSends(String line) throws IOException {
        // Lines end in CR LF, the same ending the app puts on its own frames in
        // sendWritesFrameAndSavesRoute.
        shadowOf(socket).getInputStreamFeeder().write((line + "\r\n").getBytes());
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startBindsServiceAndOpensConnectScreen() {
        MainActivity main = start();
        assertTrue(app.service != null);
        assertEquals(main, app.getMainActivity());
        openConnect(main);
    }

    @Test
    public void connectWithBluetoothOffAsksToEnableIt() {
        ConnectActivity connect = openConnect(start());
        connect.findViewById(R.id.btnConnect).performClick();
        // setEnabled is never called in this test, and the screen responds by asking to enable
        // Bluetooth instead of showing the device popup.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(connect).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void connectListsBondedDevicesOrNone() {
        ConnectActivity connect = openConnect(start());
        Map<?, ?> row = (Map<?, ?>) deviceList(connect, boat).getAdapter().getItem(0);
        assertEquals("Boat", row.get("name"));
        assertEquals("00:11:22:33:44:55", row.get("addr"));
        // Calls deviceList a second time, now with no bonded devices, and expects an empty list.
        assertEquals(0, deviceList(connect).getAdapter().getCount());
    }

    @Test
    public void pickingADeviceConnectsAndShowsMainScreen() throws Exception {
        MainActivity main = start();
        ConnectActivity connect = openConnect(main);
        shadowOf(deviceList(connect, boat)).performItemClick(0);
        // A dialog shows while connecting and must be gone once the screen finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(connect::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Connected", text(main, R.id.tvStatus));
        assertTrue(main.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void failedConnectKeepsConnectScreenForRetry() throws Exception {
        // Makes connecting fail with an IOException. The test then expects the dialog to close,
        // the screen to stay open and no Main screen to start.
        shadowOf(socket).setConnectException(new IOException("no boat"));
        socket.close();
        ConnectActivity connect = openConnect(start());
        shadowOf(deviceList(connect, boat)).performItemClick(0);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(connect.isFinishing());
        assertNull(shadowOf(connect).getNextStartedActivity());
    }

    @Test
    public void telemetryIsShownAndBadFramesChangeNothing() throws Exception {
        MainActivity main = connected();
        // Eleven semicolon-separated fields between $ and #, in the order the receiver formats
        // them.
        boatSends("$1;22.5;113.9;90.5;80;120;3;1.5;9;2;0#");
        waitFor(() -> text(main, R.id.tvData).length() > 0);
        String shown = text(main, R.id.tvData);
        assertEquals("State: 1\nLatitude: 22.5\nLongitude: 113.9\nYaw: 90.5\nBattery: 80 %\nBattery time left: 120\n"
                + "Battery current: 3\nSpeed: 1.5\nSatellites: 9\nCount: 2\nError: 0", shown);

        // Only ten fields; this frame and the next must both leave the data text unchanged.
        boatSends("$2;22.5;113.9;90.5;80;120;3;1.5;9;2#");
        // Same field count as a good frame, but the latitude is not a number.
        boatSends("$2;north;113.9;90.5;80;120;3;1.5;9;2;0#");
        // The answer comes after both bad frames, so once it shows they have been handled.
        boatSends("$NAK#");
        waitFor(() -> text(main, R.id.tvStatus).equals("Boat answered NAK"));
        assertEquals(shown, text(main, R.id.tvData));
        boatSends("$ACK#");
        waitFor(() -> text(main, R.id.tvStatus).equals("Boat answered ACK"));
    }

    @Test
    public void silenceAfterALineShowsOffline() throws Exception {
        MainActivity main = connected();
        boatSends("$ACK#");
        waitFor(() -> text(main, R.id.tvStatus).equals("Boat answered ACK"));
        long since = System.currentTimeMillis();
        waitFor(() -> text(main, R.id.tvStatus).equals("Boat offline"));
        // The offline status must take more than 9000 ms after the last line to appear.
        assertTrue(System.currentTimeMillis() - since > 9000);
    }

    @Test
    public void offlineShowsWhenTheConnectScreenOpensFirst() throws Exception {
        // As after the process was killed: Android brings back the Connect screen alone.
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        shadowOf(deviceList(connect, boat)).performItemClick(0);
        waitFor(connect::isFinishing);
        // The Main screen is built from the intent the Connect screen started, so it registers
        // with the application only now, after the link is up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(connect).getNextStartedActivity()).setup().get();
        boatSends("$ACK#");
        waitFor(() -> text(main, R.id.tvStatus).equals("Boat offline"));
    }

    @Test
    public void lostLinkTurnsSendOff() throws Exception {
        MainActivity main = connected();
        // The boat's side of the pipe goes away with the thread that wrote to it.
        Thread boatThread = new Thread(() -> {
            try {
                boatSends("$ACK#");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        boatThread.start();
        // join ensures the writer thread has ended before the test waits for the lost-link status.
        boatThread.join();
        waitFor(() -> text(main, R.id.tvStatus).equals("Link lost"));
        assertFalse(main.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void sendWritesFrameAndSavesRoute() throws Exception {
        MainActivity main = connected();
        EditText route = main.findViewById(R.id.etRoute);
        Button send = main.findViewById(R.id.btnSend);
        InputStream sink = shadowOf(socket).getOutputStreamSink();

        route.setText(" AB ");
        send.performClick();
        // Expects five bytes: A (0x41), B (0x42), one further byte from the app, then CR and LF.
        byte[] frame = new byte[5];
        assertEquals(5, sink.available());
        sink.read(frame);
        assertEquals(Arrays.toString(new byte[]{0x41, 0x42, (byte) 0x83, 0x0D, 0x0A}), Arrays.toString(frame));
        ListView routes = main.findViewById(R.id.lvRoutes);
        assertEquals("AB", ((Map<?, ?>) routes.getAdapter().getItem(0)).get("route"));

        route.setText("  ");
        send.performClick();
        // Blank input writes nothing to the socket and adds no route.
        assertEquals(0, sink.available());
        assertEquals(1, routes.getAdapter().getCount());
    }

    @Test
    public void routeTableKeepsOneRouteATimeAndUpgradeDropsRoutes() {
        // Builds a version 2 database by hand under the helper's file name, with one route in it.
        // Opening it through the helper then runs the helper's upgrade, which this test expects to
        // empty the table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("cleanship"), null);
        new MyDatabaseHelper(app).onCreate(old);
        ContentValues values = new ContentValues();
        values.put("route", "A");
        values.put("time", "2026-12-18 10:00:00");
        old.insert("route", null, values);
        old.setVersion(2);
        old.close();

        SQLiteDatabase database = new MyDatabaseHelper(app).getWritableDatabase();
        assertEquals(0, count(database));
        database.insert("route", null, values);
        values.put("route", "B");
        // Same time, different route. The second insert fails on the time key, so insert returns
        // without throwing and one row remains.
        database.insert("route", null, values);
        assertEquals(1, count(database));
    }

    private long count(SQLiteDatabase database) {
        return DatabaseUtils.queryNumEntries(database, "route");
    }
}
