/*
 * Stand-in for the phone and its launcher, played by Robolectric: gives the phone Bluetooth LE,
 * turns Bluetooth on (-Dbluetooth=off turns it off), bonds the stand-in keyboard built from the
 * keyboard.* values given (none bonded when none is given), starts the activity that the app's
 * launcher intent resolves to, prints what the screen shows and draws it to target/screen.png.
 */
package it.denv.pixelcfoliokeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    /** The keyboard.* values the start takes, with the service and characteristic that hold each. */
    private static final String[][] CHARACTERISTICS = {{"battery", "180f", "2a19"}, {"serial", "180a", "2a25"},
            {"firmware", "180a", "2a26"}, {"hardware", "180a", "2a27"}, {"software", "180a", "2a28"}};

    /** Sets up the phone: with or without the Bluetooth LE feature, Bluetooth on or off. */
    public static void phone(final boolean bluetoothLe, final boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    /**
     * Starts the activity that the app's launcher intent resolves to, as the launcher does, and lets
     * a second pass with it on screen, time for the keyboard's link to come up.
     */
    public static ActivityController<? extends Activity> open() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activity, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    public static Activity start() throws ClassNotFoundException {
        return open().get();
    }

    @Test
    public void launch() throws Exception {
        phone(true, !"off".equals(System.getProperty("bluetooth")));
        Keyboard keyboard = null;
        for (String[] characteristic : CHARACTERISTICS) {
            String value = System.getProperty("keyboard." + characteristic[0]);
            if (value != null) {
                byte[] bytes = characteristic[0].equals("battery") ? new byte[]{(byte) Integer.parseInt(value)}
                        : value.getBytes(StandardCharsets.UTF_8);
                keyboard = (keyboard == null ? new Keyboard() : keyboard).with(characteristic[1], characteristic[2], bytes);
            }
        }
        if (keyboard != null) {
            keyboard.bond(Keyboard.NAME);
        }

        Activity activity = start();
        for (int id : new int[]{R.id.batteryLevel, R.id.serialNumber, R.id.firmwareRevision}) {
            TextView view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (Intent asked; (asked = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("asked to start: " + asked.getAction());
        }
        System.out.println("finishing: " + activity.isFinishing());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
