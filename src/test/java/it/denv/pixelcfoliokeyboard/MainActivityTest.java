/*
 * Runs the app's launcher activity under Robolectric against a simulated phone and a bonded
 * keyboard, then checks what the screen shows and which intents the activity starts. Each test
 * first calls Launch.phone to set the Bluetooth LE feature and the adapter state. It may then bond
 * a Keyboard whose GATT characteristics hold the given bytes: 180f/2a19 is battery level, and
 * 180a/2a25 and 2a26 are serial number and firmware revision. Setup must come before Launch.start
 * or Launch.open, because the launch looks up the bonded devices then. Launch idles the main
 * looper for a second, which lets the keyboard's connection report arrive; the keyboard posts it
 * 100 ms after the app connects.
 */
package it.denv.pixelcfoliokeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The varargs bytes all go into the battery characteristic's value, so a test can put extra
     * bytes after the first.
     */
    private static Activity launchWithBattery(final byte... level) throws Exception {
        Launch.phone(true, true);
        new Keyboard().with("180f", "2a19", level).bond(Keyboard.NAME);
        return Launch.start();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Throws ClassCastException if the indicator holds a drawable other than a bitmap.
     */
    private static Bitmap battery(final Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.batteryIndicator)).getDrawable()).getBitmap();
    }

    /** The colour of the battery bar's bottom row, inside the filled part whatever the level. */
    private static int fill(final Activity activity) {
        Bitmap bitmap = battery(activity);
        // The y coordinate is height - 1 because height itself would be past the last row.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 1);
    }

    private static List<String> askedToStart(final Activity activity) {
        List<String> actions = new ArrayList<>();
        // getNextStartedActivity removes each intent as it returns it, so this loop empties the
        // queue and ends on null.
        for (Intent asked; (asked = shadowOf(activity).getNextStartedActivity()) != null; ) {
            actions.add(asked.getAction());
        }
        return actions;
    }

    @Test
    public void startShowsUnknownBatteryUnderTheToolbar() throws Exception {
        // No keyboard is bonded, so nothing is connected and the level stays unknown.
        Launch.phone(true, true);
        Activity activity = Launch.start();

        assertEquals("N/A", text(activity, R.id.batteryLevel));
        assertEquals(activity.getColor(R.color.batteryUnknown), fill(activity));
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertEquals(activity.getTitle(), toolbar.getTitle());
        // Every TextView child of the toolbar, such as its title, must be drawn in white.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                assertEquals(Color.WHITE, ((TextView) toolbar.getChildAt(i)).getCurrentTextColor());
            }
        }
        assertEquals(activity.getColor(R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());
        // No location permission was granted here, so the activity asks for it through the
        // platform's permission-request action.
        assertTrue(askedToStart(activity).contains("android.content.pm.action.REQUEST_PERMISSIONS"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndConnectsOnlyOnceTheUserTurnsItOn() throws Exception {
        Launch.phone(true, false);
        BluetoothDevice keyboard = new Keyboard().with("180f", "2a19", new byte[]{50}).bond(Keyboard.NAME);
        // The permission is granted up front so that the enable request is the only intent
        // started, as the exact list below requires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = Launch.start();

        assertEquals(List.of(BluetoothAdapter.ACTION_REQUEST_ENABLE), askedToStart(activity));
        assertTrue(shadowOf(keyboard).getBluetoothGatts().isEmpty());
        Intent enable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // A cancelled enable request must not open a connection.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(keyboard).getBluetoothGatts().isEmpty());

        // The shadow adapter does not switch itself on from the result, so it is turned on before
        // the OK result is delivered.
        Launch.phone(true, true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        // The keyboard reports its link 100 ms after the connect, so the looper must run past that
        // before the level appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("50%", text(activity, R.id.batteryLevel));
    }

    @Test
    public void withoutBluetoothLeToastsAndFinishes() throws Exception {
        Launch.phone(false, true);
        Activity activity = Launch.start();

        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsDialogWithFollowableLink() throws Exception {
        Launch.phone(true, true);
        Activity activity = Launch.start();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.about), shadowOf(dialog).getTitle().toString());
        TextView about = (TextView) shadowOf(dialog).getView();
        // Exactly one link span must survive the HTML conversion, and the movement method is what
        // makes it clickable.
        assertEquals(1, ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length);
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void keyboardDetailsAreShown() throws Exception {
        Launch.phone(true, true);
        new Keyboard().with("180f", "2a19", new byte[]{40})
                .with("180a", "2a25", "SN-1".getBytes(StandardCharsets.UTF_8))
                .with("180a", "2a26", "1.2.3".getBytes(StandardCharsets.UTF_8))
                .bond(Keyboard.NAME);
        Activity activity = Launch.start();

        assertEquals("40%", text(activity, R.id.batteryLevel));
        assertEquals("SN-1", text(activity, R.id.serialNumber));
        assertEquals("1.2.3", text(activity, R.id.firmwareRevision));
        assertEquals(activity.getColor(R.color.batteryOK), fill(activity));
    }

    @Test
    public void batteryColourChangesAtItsEdgesAndFillsUpToTheLevel() throws Exception {
        // Each pair is a level and its expected colour, taken on both sides of the 70/71 and 35/36
        // boundaries.
        int[][] levels = {{71, R.color.batteryGood}, {70, R.color.batteryOK}, {36, R.color.batteryOK},
                {35, R.color.batteryLow}};
        for (int[] level : levels) {
            // Each level gets a fresh phone, keyboard and activity.
            Activity activity = launchWithBattery((byte) level[0]);
            Bitmap bitmap = battery(activity);
            // This is the top row of the filled part. In a bitmap 100 pixels high, level 71 gives
            // (100 - 71) * 100 / 100 = 29, so row 29 must have the fill colour and row 28 must
            // not.
            int top = (100 - level[0]) * bitmap.getHeight() / 100;
            int colour = activity.getColor(level[1]);
            assertEquals("level " + level[0], colour, bitmap.getPixel(bitmap.getWidth() / 2, top));
            assertNotEquals("level " + level[0], colour, bitmap.getPixel(bitmap.getWidth() / 2, top - 1));
        }
    }

    @Test
    public void levelOutsideRangeLeavesTheDisplay() throws Exception {
        // As Java bytes, 0xC8 and 0xFF are -56 and -1; read unsigned they are 200 and 255. Either
        // way they are outside 0 to 100, and the display is expected to stay at 40%.
        Activity activity = launchWithBattery((byte) 40, (byte) 0xC8, (byte) 0xFF);

        assertEquals("40%", text(activity, R.id.batteryLevel));
        assertEquals(activity.getColor(R.color.batteryOK), fill(activity));
    }

    @Test
    public void failedReadStopsTheQueue() throws Exception {
        Launch.phone(true, true);
        // Firmware is read first and has no value, so the keyboard leaves that read unanswered.
        BluetoothDevice keyboard = new Keyboard().with("180a", "2a25", "SN-1".getBytes(StandardCharsets.UTF_8))
                .with("180a", "2a26", null).bond(Keyboard.NAME);
        Activity activity = Launch.start();
        BluetoothGatt gatt = shadowOf(keyboard).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic firmware = gatt.getService(Keyboard.uuid("180a"))
                .getCharacteristic(Keyboard.uuid("2a26"));
        // The read is failed by hand. The serial read is queued behind it, and the test expects
        // that read never to happen, so the serial field stays empty.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, firmware, BluetoothGatt.GATT_FAILURE);

        assertEquals("", text(activity, R.id.serialNumber));
    }

    @Test
    public void droppedLinkIsReopenedAndClosedWithTheScreen() throws Exception {
        Launch.phone(true, true);
        BluetoothDevice keyboard = new Keyboard().with("180f", "2a19", new byte[]{40}).bond(Keyboard.NAME);
        // open returns the controller rather than the activity, so the test can destroy the screen
        // later.
        ActivityController<? extends Activity> screen = Launch.open();
        BluetoothGatt gatt = shadowOf(keyboard).getBluetoothGatts().get(0);
        // The value changes before the drop, so showing 80% proves the app reconnected and read
        // again.
        gatt.getService(Keyboard.uuid("180f")).getCharacteristic(Keyboard.uuid("2a19")).setValue(new byte[]{80});
        shadowOf(gatt).notifyDisconnection(keyboard.getAddress());

        assertEquals("80%", text(screen.get(), R.id.batteryLevel));
        screen.destroy();
        // Destroying the activity must close the GATT connection it opened.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void deviceWithAnotherNameIsNotConnected() throws Exception {
        Launch.phone(true, true);
        // The device is bonded but has a different name, so the app must neither connect to it nor
        // show its level.
        BluetoothDevice other = new Keyboard().with("180f", "2a19", new byte[]{50}).bond("Other Keyboard");
        Activity activity = Launch.start();

        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertEquals("N/A", text(activity, R.id.batteryLevel));
    }
}
