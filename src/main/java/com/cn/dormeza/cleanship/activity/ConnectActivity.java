/*
 * Lets the user choose a paired Bluetooth device, asks the shared service to connect to it, then
 * opens the main screen. A click on the connect button asks the system to enable Bluetooth when it
 * is off; otherwise it shows a popup listing bonded devices. Picking one starts the connection and
 * shows a dialog the user cannot cancel. While resumed, the activity registers itself with the
 * application so code holding the application can call connectOver with the outcome, which closes
 * the dialog and, on success, moves on to MainActivity.
 */
package com.cn.dormeza.cleanship.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cn.dormeza.cleanship.Bluetooth.BluetoothService;
import com.cn.dormeza.cleanship.CleanShipApplication;
import com.cn.dormeza.cleanship.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConnectActivity extends AppCompatActivity implements View.OnClickListener {

    public TextView tvTime;
    private PopupWindow popupWindow;
    public SimpleAdapter adapter;
    /**
     * list and devices are filled in the same loop, so list row i and devices.get(i) are the same
     * device.
     */
    public ArrayList<Map<String, String>> list;
    private ArrayList<BluetoothDevice> devices;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        findViewById(R.id.btnConnect).setOnClickListener(this);
        tvTime = findViewById(R.id.tvTime);


        // Neither back nor an outside touch closes the dialog; in this class only connectOver
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getText(R.string.connecting));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(R.mipmap.ic_launcher);
        progressDialog.setMessage(getText(R.string.wait));
    }

    @Override
    protected void onResume() {
        ((CleanShipApplication) getApplication()).setConnectActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        ((CleanShipApplication) getApplication()).setConnectActivity(null);
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnConnect) {
            final BluetoothService service = ((CleanShipApplication) getApplication()).service;
            if (!service.getBluetoothAdapter().isEnabled()) {
                // With Bluetooth off, the user is asked to enable it and no device list is shown
                // on this click.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            } else {
                connectBt(service);
            }
        }
    }

    private void connectBt(final BluetoothService service) {
        // Both lists and the adapter are rebuilt on every click, so the popup shows the bonded set
        // as it is now.
        devices = new ArrayList<>();
        list = new ArrayList<>();
        adapter = new SimpleAdapter(ConnectActivity.this, list, android.R.layout.simple_list_item_2, new String[]{"name", "addr"}, new int[]{android.R.id.text1, android.R.id.text2});
        View v = getLayoutInflater().inflate(R.layout.popupwindow_devicelist, null);
        ListView listView = v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


                service.connectToDevice(devices.get(i));
                popupWindow.dismiss();
                progressDialog.show();
            }
        });
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with focusable and outside-touchable lets a touch outside
        // the popup dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation((View) findViewById(R.id.rootView), Gravity.CENTER, 0, 0);

        Set<BluetoothDevice> set = service.getBluetoothAdapter().getBondedDevices();
        // With no bonded devices the popup stays open with an empty list.
        if (set.size() > 0) {
            for (BluetoothDevice bd : set) {
                Map<String, String> map = new HashMap<>();
                map.put("name", bd.getName());
                map.put("addr", bd.getAddress());
                list.add(map);
                devices.add(bd);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * On failure only the dialog closes, leaving the user here to try again.
     */
    public void connectOver(boolean success) {
        progressDialog.dismiss();
        if (success) {
            startActivity(new Intent(ConnectActivity.this, MainActivity.class));
            ((CleanShipApplication) getApplication()).setConnectActivity(null);
            finish();
        }
    }
}
