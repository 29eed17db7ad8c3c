/*
 * Keeps one process-wide binding to BluetoothService in the public service field, which the
 * screens use to write to and close the link. A receiver for the state-change broadcast turns its
 * state extra into a connected flag and passes it to the Connect screen registered through
 * setConnectActivity. The Main screen registers and clears itself through setMainActivity.
 */
package com.cn.dormeza.cleanship;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cn.dormeza.cleanship.Bluetooth.BluetoothService;
import com.cn.dormeza.cleanship.activity.ConnectActivity;
import com.cn.dormeza.cleanship.activity.MainActivity;

/**
 * Binds BluetoothService for the whole process and hands the connect result to the Connect screen
 * while it is resumed.
 */
public class CleanShipApplication extends Application {

    /**
     * Null until the bind completes, and null again after the service disconnects.
     */
    public BluetoothService service;
    private ConnectActivity connectActivity;
    // Read by the service's online loop on its own thread.
    private volatile MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the service if it is not running. Binding from the Application
        // rather than from a screen keeps the service bound for the life of the process.
        bindService(new Intent(this, BluetoothService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                service = ((BluetoothService.MyBinder) iBinder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                service = null;
            }
        }, BIND_AUTO_CREATE);

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no Connect screen registered the result is dropped. Only state 1 counts as
                // connected, so any other value, including a missing extra read as -1, counts as a
                // failed connect.
                if (connectActivity != null) {
                    connectActivity.connectOver(intent.getIntExtra("state", -1) == 1);
                }
            }
        }, new IntentFilter("com.cn.dormeza.cleanship.ACTION_STATE_CHANGE"));
    }

    public void setConnectActivity(ConnectActivity connectActivity) {
        this.connectActivity = connectActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }
}
