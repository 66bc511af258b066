/*
 * Opens the back camera, shows a live preview, scans frames with QrCodeAnalyzer and returns the
 * first decoded raw value to the caller. onResume checks the camera permission, and startCamera
 * then waits for the camera provider future. onCameraProviderReady binds the preview and the
 * analysis use cases to this activity's lifecycle. Analyzer results arrive on the executor thread,
 * and onScanResult posts finishWithResult to the main thread. qrCode and resultDelivered stop a
 * code that was already returned from being delivered again. putResultExtras chooses the result's
 * extras according to the "dd" extra.
 */
package mobi.calrono.appsv2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.camera.QrCodeAnalyzer;
import mobi.calrono.appsv2.theme.DefaultTheme2;
import com.google.mlkit.vision.barcode.Barcode;

import org.json.JSONObject;

public class QRCodeScannerActivity extends BaseActivity {
    public Toolbar toolbar;
    public DefaultTheme2 appTheme;
    String fieldId;
    String ddId;
    String title;
    String qrCode = "";
    JSONObject field;
    public PreviewView previewView;

    /**
     * Set in finishWithResult and checked before another result is posted.
     */
    boolean resultDelivered = false;

    /**
     * A single background thread runs the analyzer; onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until the provider future completes; bindCamera binds nothing while it is null.
     */
    private ProcessCameraProvider cameraProvider = null;

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.calronoModule;
    }

    public void setupActionBar() {
        appTheme = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, appTheme);
        getToolbar().setTitleTextColor(appTheme.primaryTextColor);
        applyStatusBarStyle(appTheme.surfaceColor);
    }

    public void onScanResult(Barcode result) {
        if(result != null) {
            // This local value shadows the field and is compared against the last delivered code.
            String qrCode = result.getRawValue();
            // Deliver only a new code, and only once
            if (qrCode != null && !qrCode.equals(this.qrCode) && !resultDelivered) {
                // The analyzer callback runs on the executor thread, so finishing is posted to the
                // main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> finishWithResult(result));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qrcode_scanner);
        bindViews();
        readIntentExtras();
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupToolbar();
        return true;
    }

    private void bindCamera() {
        CameraSelector.Builder caB = new CameraSelector.Builder();
        caB.requireLensFacing(CameraSelector.LENS_FACING_BACK);
        CameraSelector cameraSelector = caB.build();

        Preview.Builder previewB = new Preview.Builder();
        // Both the preview and the analysis request the view's current pixel size.
        previewB.setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()));
        Preview preview = previewB.build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder();
        imageAnalysisBuilder.setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()));
        // Dropping all but the newest frame keeps the analyzer from falling behind the camera.
        imageAnalysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        ImageAnalysis analysis = imageAnalysisBuilder.build();
        // The analyzer callback must return Kotlin's Unit, so the lambda returns null.
        analysis.setAnalyzer(executor, new QrCodeAnalyzer(result ->
        {
            handleScanResult(result);
            return null;
        }, false));

        try {
            if(cameraProvider != null) {
                // startCamera runs on every resume, so existing use cases are unbound before
                // binding to avoid stacking them.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, analysis);
            }
        }
        catch(Exception ex){
            // If binding fails, the error is logged and the screen stays open without a preview.
            Log.e("CAMERA_LOG", "Use case binding failed", ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 121 matches the request code used in onResume; a denial closes the screen without
        // setting a result.
        if(requestCode == 121)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCamera();
            else
                finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is checked on every resume, so granting it elsewhere and returning starts
        // the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 121);
        }
        else
            startCamera();
    }

    private void readIntentExtras() {
        fieldId = getIntent().getStringExtra("fieldId");
        ddId = getIntent().getStringExtra("dd");
        title = getIntent().getStringExtra("title") == null? getString(R.string.scanner_activity_default_title) : getIntent().getStringExtra("title");
        if(getIntent().hasExtra("field"))
            field = CalronoHelper.parseJson(getIntent().getStringExtra("field"));
    }

    private void bindViews() {
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        previewView = findViewById(R.id.viewFinder);
    }

    private Unit handleScanResult(Barcode scanResult) {
        onScanResult(scanResult);
        return null;
    }

    private void finishWithResult(Barcode r) {
        // Marked as delivered before finishing so that scans still queued are ignored.
        resultDelivered = true;
        qrCode = r.getRawValue();
        putResultExtras(r);
        finish();
    }

    private void onNavigateUp(View view) {
        finish();
    }

    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> future) {
        try {
            // If the future fails, cameraProvider keeps its previous value (null the first time)
            // and bindCamera skips binding.
            cameraProvider = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindCamera();
    }

    private void setupToolbar() {
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close_vector));
        getContentHelper().setStyledTitle(title);

        toolbar.setNavigationOnClickListener(QRCodeScannerActivity.this::onNavigateUp);
    }

    private void putResultExtras(Barcode r) {
        // When "dd" is passed, only the code is returned. Otherwise the result also carries
        // fieldId, the numeric format as a string and the field JSON when one was supplied.
        if (ddId != null && ddId.equals("dd")) {
            Intent intent = new Intent();
            intent.putExtra("qrCode", qrCode);
            setResult(Activity.RESULT_OK, intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("qrCode", qrCode);
            intent.putExtra("fieldId", fieldId);
            intent.putExtra("format", String.valueOf(r.getFormat()));

            if (field != null)
                intent.putExtra("field", field.toString());

            setResult(Activity.RESULT_OK, intent);
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so the camera is bound on the UI thread.
        future.addListener(() -> onCameraProviderReady(future), ContextCompat.getMainExecutor(this));
    }

}
