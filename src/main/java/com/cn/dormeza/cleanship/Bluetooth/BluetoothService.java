/*
 * Runs a bound Android service that opens a serial-style RFCOMM link to one Bluetooth device,
 * sends checksummed text frames to it and turns incoming lines into app-wide broadcasts. A client
 * binds, gets the instance from the binder and calls connectToDevice, whose background thread
 * creates and connects the socket. On success it opens the streams and queues a receive task and a
 * silence-watch task, each on its own single-thread executor. The receive task and the watch task
 * share lastOnlineTime, and write needs the output stream that only a successful connect sets.
 * Results reach other code only as broadcasts, with connection state as 1 or -1.
 */
package com.cn.dormeza.cleanship.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cn.dormeza.cleanship.CleanShipApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//这条uuid是蓝牙串口通信的uuid，是固定的

    public onDeviceFoundListener listener;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The socket and its two streams are replaced on each successful connect and released by
     * close.
     */
    private BluetoothSocket socket;
    private InputStream mInStream;
    private OutputStream mOutStream;

    private ExecutorService mExecutorService;

    public interface onDeviceFoundListener {
        void onDeviceFound(BluetoothDevice device);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();


        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Separate executors let the receive loop and the watch loop run at the same time; a task
        // queued by a later connection starts only after the earlier task on that executor
        // returns.
        mExecutorService = Executors.newSingleThreadExecutor();
        onlineService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // The receive loop ends once the socket is closed, the online loop once the main screen
        // goes; the executors then let their threads end.
        close();
        mExecutorService.shutdown();
        onlineService.shutdown();
        super.onDestroy();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Connecting blocks, so it runs on a new thread and reports through a state broadcast instead
     * of a return value.
     */
    public void connectToDevice(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {


                try {
                    socket = device.createRfcommSocketToServiceRecord(MY_UUID);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendBroadcast(new Intent("com.cn.dormeza.cleanship.ACTION_STATE_CHANGE").putExtra("state", -1));//连接失败
                    Log.d("log", "获取Socket失败");
                    return;
                }


                try {
                    socket.connect();
                    sendBroadcast(new Intent("com.cn.dormeza.cleanship.ACTION_STATE_CHANGE").putExtra("state", 1));//连接成功
                    mInStream = socket.getInputStream();
                    mOutStream = socket.getOutputStream();
                    // A new link has had no line yet, whatever an earlier link received.
                    lastOnlineTime = 0;
                    // Both tasks read the streams, so they are queued only after the streams are
                    // assigned.
                    mExecutorService.submit(new SocketReceiveThread());
                    onlineService.submit(new OnlineThread());
                } catch (IOException e) {
                    e.printStackTrace();

                    sendBroadcast(new Intent("com.cn.dormeza.cleanship.ACTION_STATE_CHANGE").putExtra("state", -1));//连接失败

                    // A failed connect closes its socket before the thread ends.
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void setOnDeviceFoundListener(onDeviceFoundListener l) {
        listener = l;
    }

    /**
     * Streams are closed before the socket, all in one try, so an IOException from one close skips
     * the closes after it.
     */
    public void close() {
        try {
            if (mInStream != null) mInStream.close();
            if (mOutStream != null) mOutStream.close();
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that frames written from different threads do not interleave on the stream.
     */
    public synchronized void write(String message) {
        byte[] b = message.trim().getBytes();
        // additive checksum byte, followed by CR LF
        byte check = 0;
        // The sum wraps modulo 256; for "AB" it is 65 + 66 = 131, stored as byte -125, giving the
        // frame [65, 66, -125, 13, 10]; surrounding spaces are trimmed first.
        for (byte x : b)
            check = (byte) ((check + x) & 0xff);

        byte[] data = new byte[b.length + 3];
        System.arraycopy(b, 0, data, 0, b.length);
        data[b.length] = check;
        data[b.length + 1] = 0x0D;
        data[b.length + 2] = 0x0A;

        Log.d(TAG, "write: " + Arrays.toString(data));
        try {
            mOutStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zero means no line has arrived on the current link, and the watch loop then sends nothing.
     */
    private long lastOnlineTime = 0;
    private ExecutorService onlineService;

    /**
     * Checks about once a second whether the device has gone quiet.
     */
    private class OnlineThread implements Runnable {
        @Override
        public void run() {
            // The link may start before the main screen opens, so the loop waits for it.
            boolean mainSeen = false;
            while (true) {

                // The loop ends as soon as the application, after it held a main activity, holds
                // none. This check comes before the offline check.
                if (((CleanShipApplication) getApplication()).getMainActivity() != null) mainSeen = true;
                else if (mainSeen) break;


                long thisTime = System.currentTimeMillis();
                // If the last line came at time t, the offline broadcast goes out on every tick
                // after t + 10000 ms until another line arrives.
                if (lastOnlineTime != 0 && thisTime - lastOnlineTime > 10 * 1000) {
                    sendBroadcast(new Intent("com.cn.dormeza.cleanship.ACTION_SHIP_OFFLINE"));
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class SocketReceiveThread implements Runnable {
        @Override
        public void run() {
            StringBuilder str = new StringBuilder();
            // Each loop reads one chunk and appends it, so a frame split over several reads is
            // joined before it is parsed.
            while (socket.isConnected()) {
                int len;
                byte[] buffer = new byte[1024];
                try {
                    len = mInStream.read(buffer);
                    str.append(new String(buffer, 0, len));

                    if (len > 1) {
                        // A line counts as complete only when CR LF are the last two bytes of a
                        // single read.
                        if (buffer[len - 1] == 0x0A && buffer[len - 2] == 0x0D) {
                            String message = str.toString().trim();
                            // Any complete line, framed with $ and # or not, marks the device as
                            // online.
                            lastOnlineTime = System.currentTimeMillis();



                            if (message.startsWith("$") && message.endsWith("#")) {
                                // Every $ and # in the text is removed, not only the ones at the
                                // ends.
                                message = message.replace("$", "").replace("#", "");

                                Log.d(TAG, "run: " + message);

                                if (message.contains("ACK") || message.contains("NAK")) {
                                    // The extra is true when the text contains ACK, even if it
                                    // also contains NAK.
                                    sendBroadcast(new Intent("com.cn.dormeza.cleanship.ACTION_ACK_DATA_RECEIVED").putExtra("data", message.contains("ACK")));
                                } else {
                                    // String.split drops trailing empty fields, so the count check
                                    // needs 11 non-trailing-empty fields;
                                    // "$0;30.1;120.2;90.0;80;60;5;1.2;9;3;0#" gives state 0, lat
                                    // 30.1, lng 120.2, yaw 90.0 and so on in field order.
                                    String[] split = message.split(";");
                                    if (split.length == 11)
                                    try {
                                        sendBroadcast(new Intent("com.cn.dormeza.cleanship.ACTION_BASIC_DATA_RECEIVED")
                                                .putExtra("state", Integer.parseInt(split[0]))
                                                .putExtra("lat", Double.parseDouble(split[1]))
                                                .putExtra("lng", Double.parseDouble(split[2]))
                                                .putExtra("yaw", Float.parseFloat(split[3]))

                                                .putExtra("pdPercent", Integer.parseInt(split[4]))
                                                .putExtra("pdRematime", Integer.parseInt(split[5]))
                                                .putExtra("pdCurrent", Integer.parseInt(split[6]))
                                                .putExtra("speed", Float.parseFloat(split[7]))
                                                .putExtra("stars", Integer.parseInt(split[8]))
                                                .putExtra("count", Integer.parseInt(split[9]))
                                                .putExtra("err", Integer.parseInt(split[10]))
                                        );
                                    } catch (NumberFormatException e) {
                                        // One non-numeric field drops the whole message without a
                                        // broadcast.
                                        e.printStackTrace();
                                    }

                                }

                            }

                            // The buffer is cleared after each complete line, whether or not it
                            // was parsed.
                            str = new StringBuilder();
                        }
                    }
                } catch (IOException e) {
                    break;
                }
            }
            // Sent both when a read fails and when isConnected turns false.
            sendBroadcast(new Intent("com.cn.dormeza.cleanship.ACTION_STATE_CHANGE").putExtra("state", -1));//通信中断
        }
    }
}
