/*
 * Shows the battery level, serial number and firmware revision of a bonded Bluetooth keyboard,
 * read over GATT. onCreate asks for location permission and for Bluetooth to be turned on, and
 * startScan then opens a GATT client for each bonded device with the matching name. Each client's
 * callback reconnects on disconnect and, once services are discovered, collects the wanted
 * characteristics into the shared characteristicsQueue. It reads them one at a time:
 * parseCharacQueue starts a read, and each successful onCharacteristicRead shows the value on the
 * UI thread and starts the next read. onDestroy closes every client startScan opened.
 */
package it.denv.pixelcfoliokeyboard;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class MainActivity extends AppCompatActivity {
    static String TAG = "PixelC-FolioApp";
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the location permission prompt, kept apart from REQUEST_ENABLE_BT so the
     * two results can be told apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 2;
    /**
     * Logger for the whole activity; it stays silent unless onCreate enables it because debugMode
     * is true.
     */
    private final Debug d = new Debug(MainActivity.TAG);
    private boolean debugMode = false;
    /**
     * Characteristics still to be read, shared by the GATT callback and parseCharacQueue. It is
     * null until the first service discovery and replaced on each discovery. Being a stack, it is
     * popped last in, first out, so reads run in the reverse of the order they were queued.
     */
    private Stack<BluetoothGattCharacteristic> characteristicsQueue;
    /** The GATT clients opened by startScan, closed when the activity is destroyed. */
    private final List<BluetoothGatt> gattClients = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // debugMode is fixed false in its declaration, so logging only turns on if that
        // initializer is changed.
        if(debugMode){
            d.enable();
        }

        // finish only asks for the activity to close; the remaining steps of onCreate still run in
        // this call.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission is requested only when it is not already granted; the request code
        // tags the answer.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter can return null on a device without Bluetooth; the check below sends that
        // case to the enable request, and startScan also checks for null.
        mBluetoothAdapter = bluetoothManager.getAdapter();

            // Ensures Bluetooth is available on the device and it is enabled. If not,
            // displays a dialog requesting user permission to enable Bluetooth.
        d.log("MbluetoothAdapter: " + mBluetoothAdapter);

        // Scanning starts here when the adapter exists and is already on, else in onActivityResult
        // once the user has turned it on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            d.log("Starting scan");
            // The system dialog's answer comes back to onActivityResult under REQUEST_ENABLE_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            startScan();
        }

        // startScan may already have run, before the layout exists; views are touched only later,
        // from GATT results posted to the UI thread.
        setContentView(R.layout.main);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        Window window = getWindow();
        window.setStatusBarColor(getColor(R.color.colorPrimaryDark));

        //Initializing UI

        setBatteryLevel(-1);

    }

    /**
     * Inflates the menu and wires the about item to open a dialog whose text is the about_text
     * string resource rendered as HTML.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem aboutItem;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        aboutItem = menu.findItem(R.id.action_about);
        aboutItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final Runnable runme = new Runnable() {
                    @Override
                    public void run() {
                        // The dialog shows HTMLText output in a padded TextView, and
                        // LinkMovementMethod makes the links in it clickable.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getWindow().getContext());

                        builder.setTitle(R.string.about);

                        HTMLText htmlText = new HTMLText(getString(R.string.about_text), getWindow().getContext());
                        final TextView textView = new TextView(getWindow().getContext());
                        textView.setText(htmlText.getText());
                        textView.setPadding(50,50,50,50);
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        builder.setView(textView);
                        builder.create();
                        builder.show();
                    }
                };
                // The Runnable is run directly on the UI thread that delivered the click, not
                // posted to a queue.
                runme.run();

                // Returning false leaves the click unconsumed, so the normal options-item handling
                // still receives it.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Draws the battery icon into a new bitmap: first the empty-battery mask, then the overlay
     * tinted by level and clipped to the filled share from the bottom; it also updates the
     * percentage label. It accepts 0 to 100, or -1 for unknown, which gives a full overlay in the
     * batteryUnknown tint and the text N/A; any other value changes nothing.
     */
    private void setBatteryLevel(final int value) {
        if((value>=0 && value <=100) || value==-1) {
            Drawable mask = getDrawable(R.drawable.battery_empty);
            Drawable overlay = getDrawable(R.drawable.battery_overlay);
            // The bitmap takes the mask's intrinsic size, and both drawables are drawn at that
            // size.
            int width = mask.getIntrinsicWidth();
            int height = mask.getIntrinsicHeight();
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            mask.setBounds(0, 0, width, height);
            mask.draw(c);
            TextView batteryLevel = findViewById(R.id.batteryLevel);
            if (value == -1) {
                overlay.setTint(getColor(R.color.batteryUnknown));
                overlay.setBounds(0, 0, width, height);
                overlay.draw(c);
                batteryLevel.setText("N/A");
            } else {
                // Tint bands: above 70 uses batteryGood, 36 to 70 uses batteryOK, and 35 or below
                // uses batteryLow; a value of exactly 70 therefore gets batteryOK.
                if (value > 70) overlay.setTint(getColor(R.color.batteryGood));
                else if (value > 35) overlay.setTint(getColor(R.color.batteryOK));
                else overlay.setTint(getColor(R.color.batteryLow));
                // The overlay's top edge moves down by the empty share of the height. With height
                // 200 and value 40, the top is (60*200)/100 = 120, so the bottom 80 pixels are
                // filled. Value 0 gives an empty overlay and value 100 a full one.
                overlay.setBounds(0, ((100 - value) * height) / 100, width, height);
                overlay.draw(c);
                // %% prints a literal percent sign, so a value of 40 is shown as 40%.
                batteryLevel.setText(String.format("%d%%", value));
            }

            ImageView im = findViewById(R.id.batteryIndicator);
            im.setImageBitmap(bm);
        }
    }

    /**
     * Requests discovery, then walks the adapter's bonded devices and opens a GATT client for each
     * one whose name matches exactly. Each client is added to gattClients so onDestroy can close
     * it. A second call opens another client for the same device.
     */
    private void startScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (device != null) {
                    if ("Pixel C Keyboard".equals(device.getName())) {
                        d.log("Found the kb");
                        // The bond state is only logged; the connection below is made either way.
                        if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            d.log("Kb is bonded");
                        }

                        // With autoConnect true, the stack connects when the device becomes
                        // reachable instead of failing at once. The callbacks run off the UI
                        // thread, so every view change below is posted with runOnUiThread.
                        gattClients.add(device.connectGatt(this, true, new BluetoothGattCallback() {
                                @Override
                                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                    super.onConnectionStateChange(gatt, status, newState);
                                    d.log("Connection state changed");
                                    // Service discovery begins only once connected, and its result
                                    // arrives in onServicesDiscovered.
                                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                                        d.log("Connected succesfully!");
                                        gatt.discoverServices();
                                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                                        d.log("Connecting...");
                                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                        d.log("BluetoothGatt disconnected");
                                        // On disconnect the same client reconnects, so the link is
                                        // retried for as long as the client stays open.
                                        gatt.connect();
                                    }else{
                                        // Any other state is only logged, together with the status
                                        // code.
                                        d.log(String.format("Connection: %d", status));
                                    }
                                }

                                @Override
                                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                                    super.onServicesDiscovered(gatt, status);
                                    // A fresh queue on each discovery drops anything left over
                                    // from an earlier connection.
                                    characteristicsQueue = new Stack<>();
                                    d.log("Services discovered");
                                    List<BluetoothGattService> serviceList = gatt.getServices();
                                    for(BluetoothGattService btservice : serviceList){
                                        d.log("Analyzing service " + btservice.getUuid().toString());
                                        // Cuts the 16-bit number out of the standard UUID text:
                                        // 0000180f-0000-1000-8000-00805f9b34fb splits to 0000180f,
                                        // and substring(4) leaves 180f. The characteristics below
                                        // and onCharacteristicRead use the same cut.
                                        String serviceAssignedNumber = btservice.getUuid().toString().split("-")[0].substring(4);
                                        // Only the three service numbers below are examined; any
                                        // other service is skipped without queuing a read.
                                        switch (serviceAssignedNumber){
                                            case "180f":
                                                d.log(btservice.getUuid().toString() + " is a battery service");
                                                List<BluetoothGattCharacteristic> characteristics = btservice.getCharacteristics();
                                                for(BluetoothGattCharacteristic characteristic : characteristics){
                                                    String[] charMatch = characteristic.getUuid().toString().split("-");
                                                    d.log(charMatch[0].substring(4));
                                                    switch (charMatch[0].substring(4)){
                                                        case "2a19":
                                                            d.log("Found a battery characteristic!");
                                                            // Queued characteristics are read later and one at a
                                                            // time, because each read is started only after the
                                                            // previous one reports back.
                                                            characteristicsQueue.add(characteristic);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            // Only characteristic 1534 is queued from this
                                            // service, and its bytes are only logged when read.
                                            case "1530": // DFU/OTA service
                                                characteristics = btservice.getCharacteristics();
                                                for(BluetoothGattCharacteristic charac : characteristics){
                                                    d.log("1530 - " + charac.getUuid().toString());
                                                    String charNumber = charac.getUuid().toString().split("-")[0].substring(4);
                                                    switch (charNumber){
                                                        case "1534":
                                                            d.log("Requesting DFU Version Number");
                                                            characteristicsQueue.add(charac);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                            case "180a":
                                                d.log(btservice.getUuid().toString() + " is a Device Information service");
                                                characteristics = btservice.getCharacteristics();
                                                for(BluetoothGattCharacteristic charac : characteristics){
                                                    d.log("Characteristic: " + charac.getUuid().toString());
                                                    String charNumber = charac.getUuid().toString().split("-")[0].substring(4);
                                                    // Four Device Information values are queued. Only
                                                    // the serial number and firmware revision reach the
                                                    // screen; the hardware and software revisions are
                                                    // only logged.
                                                    switch (charNumber){
                                                        case "2a26":
                                                            d.log("Requesting FW revision");
                                                            characteristicsQueue.add(charac);
                                                            break;
                                                        case "2a25":
                                                            d.log("Requesting Serial Number...");
                                                            characteristicsQueue.add(charac);
                                                            break;
                                                        case "2a27":
                                                            d.log("Requesting HW revision");
                                                            characteristicsQueue.add(charac);
                                                            break;
                                                        case "2a28":
                                                            d.log("Requesting SW revision");
                                                            characteristicsQueue.add(charac);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                    // Start reading characteristic from the queue
                                    parseCharacQueue(gatt);
                                }

                                @Override
                                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                                    super.onCharacteristicRead(gatt, characteristic, status);
                                    String assignedNumber;
                                    // A read that does not report GATT_SUCCESS is dropped without
                                    // calling parseCharacQueue, so the reads still queued are not
                                    // started.
                                    if(status == BluetoothGatt.GATT_SUCCESS) {
                                        assignedNumber = characteristic.getUuid().toString().split("-")[0].substring(4);
                                        switch (assignedNumber){
                                            case "2a19": // Battery level percentage
                                                byte[] batterylevel = characteristic.getValue();
                                                // Each byte is applied in turn, so the last in-range
                                                // byte is what stays on screen. A byte above 100 is
                                                // read unsigned and ignored by setBatteryLevel. Views
                                                // change on the UI thread, not this binder thread.
                                                for (final int bat : batterylevel) {
                                                    d.log(String.format("Battery level: %d", bat));
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // For example, a byte of -56 becomes 200 here, which
                                                            // setBatteryLevel leaves unused.
                                                            setBatteryLevel(bat & 0xFF);
                                                        }
                                                    });
                                                }
                                                break;
                                            case "2a25": // Serial number
                                                // getStringValue(0) decodes the value from offset 0
                                                // as a string; making it final lets the posted
                                                // Runnable capture it.
                                                final String serialNumber = characteristic.getStringValue(0);
                                                d.log("Serial Number: " + serialNumber);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setSerialNumber(serialNumber);
                                                    }
                                                });
                                                break;
                                            case "2a26": // Firmware revision
                                                final String fwRev = characteristic.getStringValue(0);
                                                d.log("FW Revision: " + fwRev);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setFWRevision(fwRev);
                                                    }
                                                });
                                                break;
                                            case "2a27": // Hardware Revision
                                                String hwRev = characteristic.getStringValue(0);
                                                d.log("HW Revision: " + hwRev);
                                                break;
                                            case "2a28": // Software Revision
                                                String swRev = characteristic.getStringValue(0);
                                                d.log("SW Revision: " + swRev);
                                                break;
                                            case "1534":
                                                // Each DFU byte is logged as a signed number.
                                                byte[] DFUver = characteristic.getValue();
                                                for(byte r : DFUver){
                                                    d.log("DFU Version: " + r );
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Starts the next queued read; when the queue is empty
                                        // nothing happens and the chain ends.
                                        parseCharacQueue(gatt);
                                    }

                                }

                                // Pushed changes go straight to the superclass; the battery
                                // display is updated only by the reads above.
                                @Override
                                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                                    super.onCharacteristicChanged(gatt, characteristic);
                                }

                                @Override
                                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                                    super.onReadRemoteRssi(gatt, rssi, status);

                                }

                            }));
                    }
                }
            }
        }
    }

    /**
     * Writes the firmware revision into its label. It must run on the UI thread, as the read
     * callback arranges.
     */
    private void setFWRevision(final String fwRev) {
        TextView firmwareRevision = findViewById(R.id.firmwareRevision);
        firmwareRevision.setText(fwRev);
    }

    /**
     * Pops one characteristic and requests its read; the answer arrives in onCharacteristicRead,
     * which calls back here. Nothing happens before the first discovery, while the queue is still
     * null, or once the queue is empty.
     */
    private void parseCharacQueue(final BluetoothGatt gatt) {
        BluetoothGattCharacteristic charac;
        if(characteristicsQueue != null) {
            if (characteristicsQueue.size() == 0) return;
            charac = characteristicsQueue.pop();
            // Issuing one read per call keeps a single GATT request outstanding, which the Android
            // GATT client needs.
            gatt.readCharacteristic(charac);
        }
    }

    /**
     * Follows the same pattern as setFWRevision, for the serial number label.
     */
    private void setSerialNumber(final String stringValue) {
        TextView serialNumber = findViewById(R.id.serialNumber);
        serialNumber.setText(stringValue);
    }

    /**
     * Scanning starts here only when the enable request from onCreate returns RESULT_OK; a refusal
     * or any other request code leaves the scan unstarted.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        d.log(String.format("Request code: %d, %d, %s", requestCode, resultCode,
                intent != null ? intent.getAction() : null));
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            startScan();
        }
    }

    /**
     * Closing each client stops its autoConnect and the reconnect in onConnectionStateChange; this
     * is done before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        for (BluetoothGatt gatt : gattClients) {
            gatt.close();
        }
        super.onDestroy();
    }

}
