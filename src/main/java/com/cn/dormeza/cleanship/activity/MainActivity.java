/*
 * Builds the main screen. A broadcast receiver turns the service's telemetry, ACK/NAK, offline and
 * state-change broadcasts into status and data text. The Send button writes a route through the
 * application's service and records it, with a timestamp, in the route table. The route list is an
 * in-memory copy of that table, rebuilt by loadRoutes after creation and after each send. onCreate
 * opens the Connect screen on top of this one, so the user connects before sending.
 */
package com.cn.dormeza.cleanship.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cn.dormeza.cleanship.CleanShipApplication;
import com.cn.dormeza.cleanship.R;
import com.cn.dormeza.cleanship.component.MyDatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the boat's last telemetry, the link status and the saved routes, and sends routes. It is
 * registered with the application from onCreate to onDestroy, which keeps the service's online
 * loop running.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvStatus;
    private TextView tvData;
    private EditText etRoute;
    private Button btnSend;
    private SimpleAdapter adapter;
    /**
     * This is the list the adapter shows. loadRoutes refills it in place, so the adapter keeps
     * working on the same list object.
     */
    private ArrayList<Map<String, String>> routes;
    private MyDatabaseHelper databaseHelper;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only writes to views that exist.
     * Android delivers it on the main thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.cn.dormeza.cleanship.ACTION_BASIC_DATA_RECEIVED":
                    // The eleven extras fill the basic_data format in order, and each missing
                    // extra shows as 0. For example, the frame $1;22.5;113.9;... appears as
                    // "State: 1", "Latitude: 22.5" and so on.
                    tvData.setText(getString(R.string.basic_data, intent.getIntExtra("state", 0),
                            intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0),
                            intent.getFloatExtra("yaw", 0), intent.getIntExtra("pdPercent", 0),
                            intent.getIntExtra("pdRematime", 0), intent.getIntExtra("pdCurrent", 0),
                            intent.getFloatExtra("speed", 0), intent.getIntExtra("stars", 0),
                            intent.getIntExtra("count", 0), intent.getIntExtra("err", 0)));
                    break;
                case "com.cn.dormeza.cleanship.ACTION_ACK_DATA_RECEIVED":
                    // A missing data extra is shown as NAK.
                    tvStatus.setText(intent.getBooleanExtra("data", false) ? R.string.status_ack : R.string.status_nak);
                    break;
                case "com.cn.dormeza.cleanship.ACTION_SHIP_OFFLINE":
                    tvStatus.setText(R.string.status_offline);
                    break;
                case "com.cn.dormeza.cleanship.ACTION_STATE_CHANGE":
                    // Only state 1 counts as connected. Send stays enabled only while connected.
                    boolean connected = intent.getIntExtra("state", -1) == 1;
                    tvStatus.setText(connected ? R.string.status_connected : R.string.status_lost);
                    btnSend.setEnabled(connected);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);
        tvData = findViewById(R.id.tvData);
        etRoute = findViewById(R.id.etRoute);
        btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);

        routes = new ArrayList<>();
        // The map keys route and time feed text1 and text2 of the two-line list item.
        adapter = new SimpleAdapter(this, routes, android.R.layout.simple_list_item_2, new String[]{"route", "time"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) findViewById(R.id.lvRoutes)).setAdapter(adapter);
        databaseHelper = new MyDatabaseHelper(this);
        loadRoutes();

        ((CleanShipApplication) getApplication()).setMainActivity(this);
        // The receiver is registered after the views are found, because it writes to them.
        IntentFilter filter = new IntentFilter("com.cn.dormeza.cleanship.ACTION_BASIC_DATA_RECEIVED");
        filter.addAction("com.cn.dormeza.cleanship.ACTION_ACK_DATA_RECEIVED");
        filter.addAction("com.cn.dormeza.cleanship.ACTION_SHIP_OFFLINE");
        filter.addAction("com.cn.dormeza.cleanship.ACTION_STATE_CHANGE");
        registerReceiver(receiver, filter);

        // The Connect screen opens over this one; the tests expect it as the next started
        // activity.
        startActivity(new Intent(this, ConnectActivity.class));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSend) {
            // The input is trimmed, so " AB " is sent as AB, and a blank entry sends and stores
            // nothing.
            String route = etRoute.getText().toString().trim();
            if (route.isEmpty()) return;
            ((CleanShipApplication) getApplication()).service.write(route);

            ContentValues values = new ContentValues();
            values.put("route", route);
            // This zero-padded format sorts as text in the same order as time, which the ordering
            // in loadRoutes relies on.
            values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            // time is the table's primary key: a second route in the same second is not stored.
            databaseHelper.getWritableDatabase().insert("route", null, values);
            etRoute.setText("");
            loadRoutes();
        }
    }

    private void loadRoutes() {
        routes.clear();
        // Rows come back oldest first because the time strings sort chronologically. Columns are
        // read by index 0 and 1, matching the projection order. Try-with-resources closes the
        // cursor even if reading fails.
        try (Cursor cursor = databaseHelper.getReadableDatabase().query("route", new String[]{"route", "time"}, null, null, null, null, "time")) {
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<>();
                map.put("route", cursor.getString(0));
                map.put("time", cursor.getString(1));
                routes.add(map);
            }
        }
        // Needed because the backing list was changed in place rather than replaced.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first, so broadcasts sent while the link and database close find
        // no handler in this screen.
        unregisterReceiver(receiver);
        ((CleanShipApplication) getApplication()).setMainActivity(null);
        ((CleanShipApplication) getApplication()).service.close();
        // Closes the helper's database after the last query; a new instance of this screen opens
        // its own helper.
        databaseHelper.close();
        super.onDestroy();
    }
}
