/*
 * Sets up an enabled shadowed adapter with one bonded Robot, launches MainActivity, and delivers
 * an ACTION_FOUND broadcast for a second Robot through the activity. After idling the main looper
 * so the broadcast is handled, it reads each laid-out row of both lists and draws the window's
 * decor view into a bitmap at its current size.
 */
package selrirel.bluetoothmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Collections;

/**
 * The start: runs the app in its host, Robolectric, with `mvn -B test -Dtest=Start`. The host's
 * part is Bluetooth on, one paired stand-in robot and one nearby that the scan finds; the app
 * does the rest. It prints the two lists as the screen shows them and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Robot paired = new Robot(RuntimeEnvironment.getApplication(), "00:11:22:33:44:01", 0x12);
        shadowOf(paired.device).setBondState(BluetoothDevice.BOND_BONDED);
        // Bond state and the adapter's bonded set are both set for the paired Robot; the nearby
        // one gets neither and stays unbonded.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired.device));
        Robot nearby = new Robot(RuntimeEnvironment.getApplication(), "00:11:22:33:44:02", 0x12);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, nearby.device));
        // The broadcast is queued on the main looper; without this idle the lists would be printed
        // before the receiver runs.
        shadowOf(Looper.getMainLooper()).idle();

        print("paired", activity.findViewById(R.id.lvBond));
        print("nearby", activity.findViewById(R.id.lvUnbond));
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view as laid out by setup(); the NATIVE graphics mode is what makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so opening the file fails if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
    }

    private static void print(String title, ListView list) {
        System.out.println(title + ":");
        // Counts child views, so only rows currently laid out are printed, not every item in the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.txtDeviceName)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.txtDeviceAddress)).getText());
        }
    }
}
