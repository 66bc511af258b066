/*
 * Builds a plain ListView and, on Android 12 and up, asks for BLUETOOTH_CONNECT before reading the
 * bonded devices; a denial closes the screen. The devices list and the adapter's labels are filled
 * together in listPairedDevices, so a tapped row's position is also that device's index. A tap
 * starts connect() on a background thread; success stores the socket in the static field and
 * finishes with RESULT_OK, while failure only shows a toast. The static socket outlives this
 * activity.
 */
package mobi.calrono.appsv2.printerutility;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the paired Bluetooth printers. Tapping one opens a serial (SPP) socket to it; the socket is
 * kept for the caller, which reads it with getSocket() once this screen returns RESULT_OK.
 */
public class BTDeviceList extends AppCompatActivity {

    /** The Serial Port Profile, which receipt printers speak. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * onRequestPermissionsResult checks this code so that it acts only on this screen's own
     * request.
     */
    private static final int BLUETOOTH_PERMISSION_REQUEST = 181;

    /**
     * Static so the caller can read it after this activity has finished; it stays null until a
     * connection succeeds, and a later success replaces it.
     */
    private static BluetoothSocket socket;

    /**
     * Kept index-aligned with adapter: row n's label belongs to devices.get(n), which the click
     * listener depends on.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    /**
     * Null until a connection has succeeded in this process.
     */
    public static BluetoothSocket getSocket() {
        return socket;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select printer");
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> connect(devices.get(position)));
        setContentView(listView);

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); below that no
        // request is made and the devices are listed at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, BLUETOOTH_PERMISSION_REQUEST);
        } else {
            listPairedDevices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST) {
            // An empty grantResults means the request was cancelled; both that and a denial finish
            // without setResult, so the caller gets RESULT_CANCELED.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listPairedDevices();
            } else {
                finish();
            }
        }
    }

    private void listPairedDevices() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null manager or adapter means the device has no Bluetooth, which is handled like
        // Bluetooth being switched off.
        BluetoothAdapter bluetooth = manager == null ? null : manager.getAdapter();
        if (bluetooth == null || !bluetooth.isEnabled()) {
            Toast.makeText(this, "Turn on Bluetooth and pair the printer", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Both lists are cleared together so they stay aligned and a repeat call adds no duplicate
        // rows.
        devices.clear();
        adapter.clear();
        for (BluetoothDevice device : bluetooth.getBondedDevices()) {
            devices.add(device);
            // The name can be null, for example before it has been read, so the address becomes
            // the label.
            adapter.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        // With no paired device the screen stays open and shows an empty list.
        if (devices.isEmpty()) {
            Toast.makeText(this, "No paired printer", Toast.LENGTH_LONG).show();
        }
    }

    /** Connects off the main thread; a failed connection stays on the list to try another. */
    private void connect(BluetoothDevice device) {
        // connect() blocks until the printer answers or fails, so it runs off the main thread.
        new Thread(() -> {
            BluetoothSocket connected = null;
            try {
                connected = device.createRfcommSocketToServiceRecord(SPP_UUID);
                connected.connect();
                // Set only after connect() returned, so getSocket never hands out a socket from
                // here that did not connect.
                socket = connected;
                runOnUiThread(() -> {
                    setResult(Activity.RESULT_OK);
                    finish();
                });
            } catch (IOException e) {
                // connected is still null when creating the socket threw; otherwise the
                // half-opened socket is closed, and a failure to close is ignored because the
                // toast follows anyway.
                if (connected != null) {
                    try {
                        connected.close();
                    } catch (IOException ignored) {
                    }
                }
                runOnUiThread(() -> Toast.makeText(this, "Could not connect to the printer", Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
