/*
 * Camera screen that scans QR codes, looks each code up, and returns the matching reports to the
 * caller through setResult. ScannerComponent drives the camera and calls onScanResult. That method
 * filters repeats and posts lookupScanResult to the main thread, which hands the code to
 * QrResultHandler; onItemScanned or onScanError then end the cycle. In single mode the first item
 * found is returned at once. In multiple mode, items build up in scannedItems, uniqueValues and
 * the adapter until done calls submitResult. onCreate reads the extras and builds the list before
 * creating the scanner, and onResume starts the camera once permission is held.
 */
package mobi.calrono.appsv2.qrScanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.dropdown.models.DropdownListItem;
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams;
import mobi.calrono.appsv2.theme.BaseTheme;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import com.google.mlkit.vision.barcode.Barcode;

import org.json.JSONArray;
import org.json.JSONObject;

public class QRScannerActivity extends BaseActivity implements ScannerView, ItemRemovalListener {

    public PreviewView previewView;
    ProgressBar progressBar;


    ScannerComponent scannerComponent;

    /**
     * Raw text of the last code looked up. onScanResult ignores a repeat of it, so a code held in
     * front of the camera is looked up only once. onItemRemoved clears it so a removed report can
     * be scanned again.
     */
    private String lastScannedValue;
    View listSection;
    DropdownResultAdapter adapter;
    DropdownReqParams reqParams;
    private JSONObject fieldConfig;
    Toolbar toolbar;
    TextView emptyMessage;
    /**
     * Read and set on the camera callback path and cleared on the main thread, hence volatile.
     * While it is true, new detections are ignored.
     */
    volatile boolean scanPending = false;
    private ArrayList<Object> scannedItems = new ArrayList<>();
    /**
     * Holds the _id strings of reports already chosen. It is seeded from the unique extra and used
     * by canAddItem to refuse duplicates.
     */
    private ArrayList<String> uniqueValues = new ArrayList<>();

    /**
     * Returns each collected item's JSON value as a JSON array string under data, together with
     * the field config, then closes. With nothing scanned it only shows a toast and the screen
     * stays open.
     */
    private void submitResult() {
        if (this.scannedItems != null && this.scannedItems.size() > 0) {
            Intent i = new Intent();
            if (this.scannedItems != null) {
                JsonArray jsonArr = new JsonArray();
                for (int x = 0; x < this.scannedItems.size(); x++) {
                    JsonObject jsonObject = ((DropdownListItem) this.scannedItems.get(x)).getValue();
                    jsonArr.add(jsonObject);
                }
                i.putExtra("data", jsonArr.toString());
            }

            if (this.fieldConfig != null) {
                i.putExtra("field", this.fieldConfig.toString());
            }

            setResult(RESULT_OK, i);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Report not scanned", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the first inputConfig entry's conf has valueType multiple. onItemScanned then
     * collects items instead of returning the first one.
     */
    private boolean isMultiSelectMode() {
        return fieldConfig != null &&
                fieldConfig.optJSONArray("inputConfig") != null
                && fieldConfig.optJSONArray("inputConfig").length() > 0
                &&
                fieldConfig.optJSONArray("inputConfig")
                        .optJSONObject(0)
                        .optJSONObject("conf")
                        .optString("valueType")
                        .equals("multiple");
    }

    /**
     * Runs on the main thread because it shows the progress bar. The raw value also becomes the
     * search term in reqParams, which the handler can reach through getRequestParams.
     */
    private void lookupScanResult(Barcode result) {
        scanPending = true;
        progressBar.setVisibility(View.VISIBLE);
        lastScannedValue = result.getRawValue();
        reqParams.setSearch(lastScannedValue);
        QrResultHandler handler = new QrResultHandler(this);
        handler.handleQrCode(lastScannedValue, fieldConfig);

    }

    private void onCancelClicked(View v) {
        finish();
    }

    /**
     * Only multiSelect fields get the visible list and an adapter. For other types the adapter
     * stays null, which onItemScanned checks before adding.
     */
    private void setupResultList() {
        if (fieldConfig.optString("type").equals("multiSelect")) {
            RecyclerView recyclerView = findViewById(R.id.list);
            listSection.setVisibility(View.VISIBLE);
            adapter = new DropdownResultAdapter(fieldConfig, this);
            recyclerView.setAdapter(adapter);
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    updateEmptyState();
                }

                @Override
                public void onChanged() {
                    updateEmptyState();
                }
            });
        }
    }

    private void updateEmptyState() {
        if (adapter.getDataset() == null || adapter.getDataset().size() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
        } else {
            emptyMessage.setVisibility(View.GONE);
        }
    }

    /**
     * For example, 0 items give Scan, 1 gives 1 Report, and 3 give 3 Reports.
     */
    private void updateTitle() {
        String title = "Scan";
        if (scannedItems.size() == 1) {
            title = scannedItems.size() + " Report";
        } else if (scannedItems.size() > 1) {
            title = scannedItems.size() + " Reports";
        }
        toolbar.setTitle(title);
    }

    /**
     * The duplicate check applies only to multiSelect fields: an item whose _id is already in
     * uniqueValues is refused with a toast. Items of any other type always pass.
     */
    private boolean canAddItem(Object item) {

        if (fieldConfig.optString("type").equals("multiSelect")) {
            DropdownListItem listItem = (DropdownListItem) item;
            JsonObject jsonObject = listItem.getValue();
            if (uniqueValues.contains(jsonObject.get("_id").getAsString())) {
                Toast.makeText(getApplicationContext(), getString(R.string.report_exists), android.widget.Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onScanError(String message) {
        Toast.makeText(getApplicationContext(), message, android.widget.Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
        scanPending = false;
    }

    @Override
    public void onItemRemoved(DropdownListItem item) {
        // Reverses the bookkeeping onItemScanned does for multi-select items and refreshes the
        // count in the title.
        this.scannedItems.remove(item);
        this.uniqueValues.remove(item.id);
        lastScannedValue = null;
        updateTitle();
    }

    @Override
    public String getScreenName() {
        return null;
    }


    public void setupToolbar() {
        BaseTheme theme = new DefaultTheme2(this.getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, theme);
        applyStatusBarStyle(theme.surfaceColor);
        setSupportActionBar(toolbar);
    }

    @Override
    public LifecycleOwner getLifecycleOwner() {
        return this;
    }

    /**
     * Request code 121 ties this request to onRequestPermissionsResult. That method starts the
     * camera when permission is granted and closes the screen when it is denied. If permission is
     * already held, the camera starts at once.
     */
    void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 121);
            }


        } else {
            scannerComponent.startCamera(this.getApplicationContext());
        }
    }

    @Override
    public PreviewView getPreviewView() {
        return previewView;
    }

    @Override
    public void onScanResult(Barcode result) {
        //Call scan result handler when value of qr code is different from previous scan
        if (result.getRawValue() != null && !result.getRawValue().equals(lastScannedValue) && !scanPending) {
            scanPending = true;
            new Handler(Looper.getMainLooper()).post(() -> lookupScanResult(result));
        }
    }


    /**
     * The extras are: field, the field config JSON; nodeUUID, a key into ObjectStash for a node
     * array; ddFilterVal, the filter values; and unique, a JSON array of ids already chosen.
     */
    public void readIntentExtras() {
        reqParams = new DropdownReqParams();

        fieldConfig = CalronoHelper.parseJson(getIntent().getStringExtra("field"));

        if (getIntent().hasExtra("nodeUUID")) {
            reqParams.setNodes((JSONArray) ObjectStash.take(getIntent().getStringExtra("nodeUUID")));
        }
        JSONObject object = CalronoHelper.parseJson(getIntent().getStringExtra("ddFilterVal"));
        reqParams.setFilterValues(object);

        String unique = getIntent().getStringExtra("unique");
        if (getIntent().getStringExtra("unique") != null) {
            uniqueValues = (ArrayList<String>) CalronoHelper.toStringList(CalronoHelper.parseJsonArray(unique));
        }


    }

    @Override
    public void onItemScanned(Object item) {
        progressBar.setVisibility(View.GONE);
        scanPending = false;
        if (!canAddItem(item)) {
            return;
        }
        if (isMultiSelectMode()) {

            scannedItems.add(item);

            updateTitle();
            if (item instanceof DropdownListItem) {
                // Recording the _id lets canAddItem refuse the same report when it is scanned
                // again.
                uniqueValues.add(((DropdownListItem) item).getValue().get("_id").getAsString());
            }

            if (adapter != null) {
                adapter.addItem((DropdownListItem) item);
            }

        } else {
            Intent i = new Intent();
            if (item != null) {
                if (item instanceof DropdownListItem) {
                    i.putExtra("data", ((DropdownListItem) item).getValue().toString());
                } else {
                    i.putExtra("data", item.toString());
                }
            }

            if (fieldConfig != null) {
                i.putExtra("field", fieldConfig.toString());
            }

            setResult(RESULT_OK, i);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code_scanner_component_layout);
        previewView = findViewById(R.id.viewFinder);
        toolbar = findViewById(R.id.toolbar);
        emptyMessage = findViewById(R.id.emptyMsg);
        listSection = findViewById(R.id.listSection);
        setupToolbar();
        QrResultHandler handler = new QrResultHandler(this);


        progressBar = findViewById(R.id.scanProgress);
        setupToolbar();
        readIntentExtras();
        setupResultList();
        scannerComponent = new ScannerComponent(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_menu, menu);
        getContentHelper().tintMenuIcons(menu);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_arrow_back_24px));
        getContentHelper().setStyledTitle(getString(R.string.scan));
        getContentHelper().setNavigationClickListener(v -> {
            onCancelClicked(v);
        });

        // For dd fields the done action is hidden, so submitResult cannot be triggered from the
        // menu.
        if (fieldConfig.optString("type").equals("dd")) {
            menu.findItem(R.id.done).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shuts down the executor used by the ScannerComponent created in onCreate.
        scannerComponent.getExecutor().shutdown();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            submitResult();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, as happens when the request is interrupted, counts as a denial and
        // closes the screen.
        if (requestCode == 121) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scannerComponent.startCamera(getApplicationContext());
            } else {
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the camera is started again each time the screen comes back to
        // the foreground.
        requestCameraPermission();
    }

    @Override
    public DropdownReqParams getRequestParams() {
        return reqParams;
    }
}
