/*
 * The loop builds each started activity from its intent's class name and runs pending main-thread
 * work. It stops when the newest screen has started nothing further, so the printout shows the
 * last screen reached. The view walk prints class name and text for each visible TextView that has
 * text, and skips hidden branches.
 */
package com.cn.dormeza.cleanship;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The start, not a test: Robolectric plays Android and starts the app from its launcher, opening
 * each activity that the app starts; the device's part is Bluetooth on with two bonded stand-in
 * boats. Prints what the screen that is open shows. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> boats = new HashSet<>();
        // Each pair is a device name followed by its address.
        for (String[] boat : new String[][]{{"Boat 1", "00:11:22:33:44:01"}, {"Boat 2", "00:11:22:33:44:02"}}) {
            BluetoothDevice device = adapter.getRemoteDevice(boat[1]);
            shadowOf(device).setName(boat[0]);
            boats.add(device);
        }
        shadowOf(adapter).setBondedDevices(boats);

        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity open = null;
        // Only the most recently built activity is asked for its next start, so the chain follows
        // the newest screen each time.
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            open = Robolectric.buildActivity(type, intent).setup().get();
            // Runs posted work, so that starts made from posted callbacks are recorded before
            // getNextStartedActivity is checked.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(open).getNextStartedActivity();
        }
        System.out.println("Open: " + open.getClass().getSimpleName());
        print(open.getWindow().getDecorView());
    }

    private void print(View view) {
        // A hidden view is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Walks depth-first, visiting children in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
