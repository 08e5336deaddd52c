/*
 * Drives MainActivity and DeviceDetail under Robolectric against Robot devices built on the
 * shadowed default adapter. Each test sets the Bluetooth state and the bonded devices, launches
 * the activity, then acts through list clicks, broadcasts and buttons. The link runs on a real
 * background thread, so tests alternate between idling the main looper and polling
 * Robot.received(), which both collects the bytes the app wrote and answers version requests. The
 * @Before hook enables the adapter for every test, and the @After hook stops the shared
 * BluetoothService.mService so a link opened by one test is closed before the next.
 */
package selrirel.bluetoothmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The eight bytes the tests expect first after any connect; the last four match the version
     * request that Robot answers.
     */
    private static final byte[] BT_ACTIVE_AND_GET_VERSION =
            FileUtils.hexStringToBytes("a5 04 ff 5a a5 04 0d 5a");
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    @Before
    public void turnBluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Launch paths branch on whether the adapter is enabled, so tests that need it off switch
        // it off again themselves.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stopLink() {
        // The shared field may be null, so stop is only called when a service exists.
        if (BluetoothService.mService != null) {
            BluetoothService.mService.stop();
        }
    }

    /**
     * Marks the robot bonded and replaces the adapter's bonded set with the robot plus others; the
     * other devices are only listed in the set, and their own bond state is left as it is.
     */
    private Robot pairedRobot(String address, int version, BluetoothDevice... others) {
        Robot robot = new Robot(app, address, version);
        shadowOf(robot.device).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> bonded = new HashSet<>(Arrays.asList(others));
        bonded.add(robot.device);
        shadowOf(adapter).setBondedDevices(bonded);
        return robot;
    }

    private MainActivity launch() {
        // setup() runs create, start and resume, so the lists are already filled when the activity
        // is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private void broadcast(String action, BluetoothDevice device) {
        // Sent through the application so the activity's registered receivers see it; the idle
        // delivers it before this returns.
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10000 ms. Each pass idles the main looper, so callbacks posted by the
        // link thread run, then sleeps 10 ms to give that thread time; the idle at the end runs
        // whatever the last pass posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Taps the paired robot and waits until it has BT_ACTIVE and GET_VERSION. */
    private void connect(MainActivity activity, Robot robot) throws Exception {
        shadowOf(list(activity, R.id.lvBond)).performItemClick(0);
        // Polling received() also answers the version request, so the reply is already queued for
        // the app when this returns.
        waitFor(() -> robot.received().length >= BT_ACTIVE_AND_GET_VERSION.length);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        // For example, {1, 2} and {3} give {1, 2, 3}.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    @Test
    public void startListsMatchingPairedRobotsAndScans() {
        // The stranger's name lacks the device prefix and the classless device has no
        // BluetoothClass. Both are in the bonded set, yet only the real robot may be listed.
        Robot stranger = new Robot(app, "00:11:22:33:44:02", 0x12);
        shadowOf(stranger.device).setName("Phone");
        Robot classless = new Robot(app, "00:11:22:33:44:03", 0x12);
        shadowOf(classless.device).setBluetoothClass(null);
        Robot robot = pairedRobot("00:11:22:33:44:01", 0x12, stranger.device, classless.device);

        MainActivity activity = launch();

        ListView lvBond = list(activity, R.id.lvBond);
        assertEquals(1, lvBond.getCount());
        assertSame(robot.device, lvBond.getItemAtPosition(0));
        // Launching alone is expected to start discovery.
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void resumeDuringScanKeepsScanAndReportsResume() {
        List<String> callbacks = new ArrayList<>();
        // The proxy records each lifecycle callback by its method name; returning null suits these
        // callbacks because all of them return void.
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> callbacks.add(method.getName()) ? null : null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // A pause and resume must leave discovery running and count one start against two resumes.
        controller.pause().resume();

        assertTrue(adapter.isDiscovering());
        assertEquals(1, Collections.frequency(callbacks, "onActivityStarted"));
        assertEquals(2, Collections.frequency(callbacks, "onActivityResumed"));
    }

    @Test
    public void noAdapterToastsAndFinishes() {
        // With no adapter the activity is expected to toast and finish during create, so the
        // controller only calls create.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(app.getString(R.string.unsuport_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndRefusalFinishes() {
        shadowOf(adapter).setEnabled(false);

        MainActivity activity = launch();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The activity asks to enable Bluetooth for a result; answering RESULT_CANCELED must make
        // it finish.
        assertEquals(385, request.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningBluetoothOnFillsListAndScans() {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = launch();
        // The robot is paired only after launch, so it can reach the list only through the refresh
        // that the state broadcast triggers.
        Robot robot = pairedRobot("00:11:22:33:44:01", 0x12);

        shadowOf(adapter).setEnabled(true);
        // The broadcast carries no device; the activity has to read the adapter state again
        // itself.
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, null);

        assertSame(robot.device, list(activity, R.id.lvBond).getItemAtPosition(0));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void scanListsEachNewRobotOnceAndButtonToggles() {
        Robot paired = pairedRobot("00:11:22:33:44:01", 0x12);
        MainActivity activity = launch();
        Robot nearby = new Robot(app, "00:11:22:33:44:02", 0x12);
        Robot stranger = new Robot(app, "00:11:22:33:44:03", 0x12);
        shadowOf(stranger.device).setName("Phone");

        // The same device found twice, a device whose name lacks the prefix, and an already paired
        // device must together leave exactly one nearby row.
        broadcast(BluetoothDevice.ACTION_FOUND, nearby.device);
        broadcast(BluetoothDevice.ACTION_FOUND, nearby.device);
        broadcast(BluetoothDevice.ACTION_FOUND, stranger.device);
        broadcast(BluetoothDevice.ACTION_FOUND, paired.device);

        ListView lvUnbond = list(activity, R.id.lvUnbond);
        assertEquals(1, lvUnbond.getCount());
        assertSame(nearby.device, lvUnbond.getItemAtPosition(0));
        View row = lvUnbond.getAdapter().getView(0, null, lvUnbond);
        // Rows in the nearby list hide the unpair button.
        assertEquals(View.GONE, row.findViewById(R.id.btnCancelBond).getVisibility());

        View btnScan = activity.findViewById(R.id.btnScan);
        // The first click stops the scan; the second restarts it and empties the nearby list.
        btnScan.performClick();
        assertFalse(adapter.isDiscovering());
        btnScan.performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(0, lvUnbond.getCount());
    }

    @Test
    public void tapOnPairedRobotConnectsAndOpensRobotScreen() throws Exception {
        Robot robot = pairedRobot("00:11:22:33:44:01", 0x12);
        MainActivity activity = launch();

        connect(activity, robot);

        assertArrayEquals(BT_ACTIVE_AND_GET_VERSION, robot.received());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetail.class.getName(), intent.getComponent().getClassName());
        // Code mode is the default radio choice, so the connect opens the robot screen in code
        // mode.
        assertTrue(intent.getBooleanExtra("IsCodeMode", false));
        // A reply of version 12 offers no upload.
        Thread.sleep(300);
        // Sleeping gives the version reply time to be handled; idling then runs anything it
        // posted, and still no dialog may appear.
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A tap on the current robot keeps its link.
        shadowOf(list(activity, R.id.lvBond)).performItemClick(0);
        // Nine bytes in all, eight plus this one, prove that the second tap neither opened a new
        // link nor sent the opening bytes again.
        BluetoothService.mService.write(new byte[] {0x01});
        assertSame(robot.device, BluetoothService.mService.mCurBluetoothDevice);
        assertEquals(BT_ACTIVE_AND_GET_VERSION.length + 1, robot.received().length);
    }

    @Test
    public void tapOnNearbyRobotConnectsAndBondingMovesIt() throws Exception {
        MainActivity activity = launch();
        Robot robot = new Robot(app, "00:11:22:33:44:02", 0x12);
        broadcast(BluetoothDevice.ACTION_FOUND, robot.device);

        // A robot from the nearby list is connected without being paired first.
        shadowOf(list(activity, R.id.lvUnbond)).performItemClick(0);
        waitFor(() -> robot.received().length >= BT_ACTIVE_AND_GET_VERSION.length);

        shadowOf(robot.device).setBondState(BluetoothDevice.BOND_BONDED);
        // Gaining a bond moves the device from the nearby list to the paired list and keeps it as
        // the current robot.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, robot.device);
        assertEquals(0, list(activity, R.id.lvUnbond).getCount());
        assertSame(robot.device, list(activity, R.id.lvBond).getItemAtPosition(0));
        assertSame(robot.device, BluetoothService.mService.mCurBluetoothDevice);

        shadowOf(robot.device).setBondState(BluetoothDevice.BOND_NONE);
        // Losing the bond removes it from the paired list and clears the current robot.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, robot.device);
        assertEquals(0, list(activity, R.id.lvBond).getCount());
        assertNull(BluetoothService.mService.mCurBluetoothDevice);
    }

    @Test
    public void unpairButtonRemovesBond() {
        Robot robot = pairedRobot("00:11:22:33:44:01", 0x12);
        shadowOf(robot.device).setCreatedBond(true);
        MainActivity activity = launch();

        ListView lvBond = list(activity, R.id.lvBond);
        // The button is taken from a row the adapter builds freshly, not from a laid-out child of
        // the list.
        lvBond.getAdapter().getView(0, null, lvBond).findViewById(R.id.btnCancelBond).performClick();

        assertEquals(BluetoothDevice.BOND_NONE, robot.device.getBondState());
    }

    @Test
    public void modesStayExclusiveAndLookOpensChosenMode() {
        MainActivity activity = launch();
        RadioButton rbtnCodeMode = activity.findViewById(R.id.rbtnCodeMode);
        RadioButton rbtnControlMode = activity.findViewById(R.id.rbtnControlMode);
        assertTrue(rbtnCodeMode.isChecked());

        // Clicking control mode unchecks code mode, so the two buttons stay exclusive.
        rbtnControlMode.performClick();
        assertFalse(rbtnCodeMode.isChecked());
        activity.findViewById(R.id.btnLook).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetail.class.getName(), intent.getComponent().getClassName());
        // The default given here is true, so a false result shows that the extra was actually set
        // to false.
        assertFalse(intent.getBooleanExtra("IsCodeMode", true));
    }

    @Test
    public void menuItemCodeModeIsConsumed() {
        MainActivity activity = launch();

        // The PopupMenu only supplies a Menu instance for the activity to fill.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btnLook)).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.itemCodeMode)));
    }

    /** Confirms the upload offer of an old robot and returns the robot. */
    private Robot startUpload() throws Exception {
        // Version 0x11 leads to an upload offer, where 0x12 in the other tests does not.
        Robot robot = pairedRobot("00:11:22:33:44:01", 0x11);
        connect(launch(), robot);
        // Each pass calls received() and keeps collecting bytes while the looper runs, until the
        // upload notice dialog is shown.
        waitFor(() -> robot.received() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, another dialog must have replaced the notice as the latest one.
        assertNotSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        return robot;
    }

    @Test
    public void oldRobotGetsUploadDataOnceInOrder() throws Exception {
        Robot robot = startUpload();
        // The expected upload is the whole data file decoded from hex.
        byte[] data = FileUtils.hexStringToBytes(FileUtils.GetData());

        waitFor(() -> robot.received().length >= BT_ACTIVE_AND_GET_VERSION.length + data.length);

        // The exact comparison requires the file in order, sent once, with nothing in between or
        // after it.
        assertArrayEquals(concat(BT_ACTIVE_AND_GET_VERSION, data), robot.received());
    }

    @Test
    public void cancelStopsUpload() throws Exception {
        Robot robot = startUpload();
        // 8 opening bytes plus a first block of 512 bytes gives 520.
        int firstStep = BT_ACTIVE_AND_GET_VERSION.length + 512;
        waitFor(() -> robot.received().length >= firstStep);

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button belongs to the dialog shown during the upload. After 2.5 s at least,
        // the total must still be exactly 520, so no further block may go out.
        idle();
        Thread.sleep(2500);
        idle();

        assertEquals(firstStep, robot.received().length);
    }

    @Test
    public void robotScreenSendsPageCommandsShowsAlertsAndStopsLink() throws Exception {
        Robot robot = pairedRobot("00:11:22:33:44:01", 0x12);
        MainActivity activity = launch();
        connect(activity, robot);
        Intent intent = shadowOf(activity).getNextStartedActivity();

        // Built from the intent MainActivity started, so it carries IsCodeMode true and loads the
        // code page.
        ActivityController<DeviceDetail> detail = Robolectric.buildActivity(DeviceDetail.class, intent).setup();
        WebView webView = detail.get().findViewById(R.id.webview);
        assertEquals("file:///android_asset/labplus/apps/code/index.html",
                shadowOf(webView).getLastLoadedUrl());
        // The page's bridge is registered under the name contact; the test sees it only as Object,
        // so send is called by reflection.
        Object contact = shadowOf(webView).getJavascriptInterface("contact");
        Method send = contact.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        // Hex text from the page goes to the robot right after the opening bytes.
        send.invoke(contact, "a5 05 03 01 5a");
        idle();
        assertArrayEquals(concat(BT_ACTIVE_AND_GET_VERSION, FileUtils.hexStringToBytes("a5 05 03 01 5a")),
                robot.received());

        // A JsResult whose receiver does nothing; getResult being true shows that the alert
        // handler confirmed it.
        JsResult alert = new JsResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, null, "请先输入命令", alert);
        assertEquals("请先输入命令", ShadowToast.getTextOfLatestToast());
        assertTrue(alert.getResult());

        // Destroying the robot screen is expected to stop the link and clear the current robot.
        detail.destroy();
        assertNull(BluetoothService.mService.mCurBluetoothDevice);
    }

    @Test
    public void controlModeLoadsControlPageWithEveryFunction() throws Exception {
        // No link is opened here; DeviceDetail is started directly in control mode.
        Intent intent = new Intent(app, DeviceDetail.class).putExtra("IsCodeMode", false);

        DeviceDetail detail = Robolectric.buildActivity(DeviceDetail.class, intent).setup().get();

        String url = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/control/index.html", url);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("control/index.html")) {
            in.transferTo(page);
        }
        String html = page.toString(StandardCharsets.UTF_8.name());
        // Each function of all four groups needs an element calling contact.send with its command
        // and showing its title: a title T with command C must appear as contact.send('C')">T<.
        for (Function[] functions : new Function[][] {Function.ActionFunctions,
                Function.FaceFunctions, Function.LightFunctions, Function.VoiceFunctions}) {
            for (Function function : functions) {
                assertTrue(function.title, html.contains(
                        "contact.send('" + function.command + "')\">" + function.title + "<"));
            }
        }
    }
}
