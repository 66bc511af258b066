/*
 * Scans a QR code with the back camera and sends it to the server to log a web session in. The
 * permission check, or a later grant, starts CameraX, and the provider future then binds a preview
 * and a frame-analysis use case to this fragment's lifecycle. Analyzed barcodes arrive on a single
 * worker thread, are filtered, and are posted to the main thread. There loginInProgress and
 * lastScannedCode allow one request at a time and block a repeat of the same code. The response
 * drives the host activity's pager, success banner and session list, so onCreateView must run
 * first to set activity and the views that every later step uses.
 */
package mobi.calrono.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;

import com.google.common.util.concurrent.ListenableFuture;

import com.google.mlkit.vision.barcode.Barcode;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.camera.QrCodeAnalyzer;

import org.json.JSONObject;

public class QrLoginFragment extends Fragment {

    TextView hintText,cancelText;
    /**
     * A single thread, so frames are analyzed one after another; onDestroy shuts it down.
     */
    private ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();
    /**
     * Raw value of the last code accepted for login; it stays set after a failed or offline
     * attempt, so the same code is skipped until a different one is scanned.
     */
    private String lastScannedCode;

    public PreviewView previewView;

    /**
     * Set in onCreateView by casting the host, so this fragment only works inside
     * WebLoginSessionsActivity.
     */
    WebLoginSessionsActivity activity;
    /**
     * Used only to hide the success view 2000 ms after a successful login.
     */
    Handler mainHandler = new Handler();

    View rootView;
    ProgressBar progressBar;
    /**
     * True from the moment a code is accepted until the response arrives or the offline check
     * fails; while true, every new barcode is ignored.
     */
    boolean loginInProgress = false;
    /**
     * Stays null until the provider future resolves; pauseScanning and bindCameraUseCases both
     * check for null.
     */
    private ProcessCameraProvider cameraProvider = null;

    public QrLoginFragment() {
        new Handler();
    }

    /**
     * Handle QR code detection and trigger login
     */
    private void onQrCodeScanned(Barcode barcode) {
        // Several frames may have posted the same code before this runs; only the first is handled.
        if (loginInProgress || barcode.getRawValue().equals(lastScannedCode)) return;
        // Set before the request goes out, so barcodes posted while it runs are dropped by the
        // check above.
        loginInProgress = true;
        progressBar.setVisibility(View.VISIBLE);
        lastScannedCode = barcode.getRawValue();
        // When offline the guard is cleared so scanning continues, but the code stays recorded in
        // lastScannedCode.
        if (NetworkUtils.isConnected(activity)) {
            loginWithQrCode(lastScannedCode);
        } else {
            Toast.makeText(activity, R.string.check_internet_conn, Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            loginInProgress = false;
        }
    }

    /**
     * Called when CameraX provider is ready
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> future) {
        // If the future fails, cameraProvider keeps its old value (null on the first run) and
        // bindCameraUseCases then binds nothing.
        try {
            cameraProvider = future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bindCameraUseCases();
    }

    /**
     * Apply color scheme to views
     */
    private void applyTextColors() {
        hintText.setTextColor(activity.appTheme.textColor);
        cancelText.setTextColor(activity.appTheme.textColor);
    }

    /**
     * Apply typefaces to text views
     */
    private void applyTypefaces() {
        hintText.setTypeface(activity.appTheme.fonts.getTypeface());
        cancelText.setTypeface(activity.appTheme.fonts.getTypeface());
    }

    // Click listener for cancel/back action
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cancelling closes the whole host activity, not just this tab.
            progressBar.setVisibility(View.GONE);
            activity.finish();
        }
    };

    /**
     * Start camera initialization process
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(requireContext());
        // The listener runs on the main executor, so provider setup and binding happen on the UI
        // thread.
        cameraProviderFuture.addListener(() ->
                onCameraProviderReady(cameraProviderFuture), androidx.core.content.ContextCompat.getMainExecutor(getActivity()));
    }

    /**
     * Bind camera use cases: preview + QR analysis
     */
    private void bindCameraUseCases() {
        // Back camera selector
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        // Preview use case
        Preview preview = new Preview.Builder()
                        .setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()))
                        .build();

        // Both use cases target the preview view's pixel size as it is when binding runs, which
        // happens after the provider future completes.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Analysis use case for QR code scanning
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped. The
        // callback runs on cameraExecutor and returns null as its Kotlin Unit result.
        imageAnalysis.setAnalyzer(cameraExecutor, new QrCodeAnalyzer(barcode -> {
            analyzeFrame(barcode);
            return null;
        }, true));

        try {
            // Nothing is bound when the provider could not be obtained.
            if (cameraProvider != null) {
                // Each resume or permission grant binds again, so old bindings are removed first
                // to avoid binding the use cases twice.
                cameraProvider.unbindAll(); // Clear previous bindings


            // Bind lifecycle-aware components
            cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageAnalysis
            );

            }
        } catch (Exception e) {
            // A binding failure is only logged; the preview then stays blank.
            Log.e("CAMERA_LOG", "Use case binding failed", e);
        }
    }
    /**
     * Runs on the analysis thread as a first filter against null values, the last accepted code
     * and frames that arrive during a login. onQrCodeScanned checks the same flags again on the
     * main thread, because they can change between the post and its run.
     */
    private void onBarcodeDetected(Barcode barcodeResult) {
        if (barcodeResult.getRawValue() != null &&
                !barcodeResult.getRawValue().equals(lastScannedCode) &&
                !loginInProgress)
        {
            new Handler(Looper.getMainLooper()).post(() ->
                            onQrCodeScanned(barcodeResult)
            );

        }
    }
    /**
     * Adapts the barcode callback to the Unit-returning form the analyzer lambda uses.
     */
    private Unit analyzeFrame(Barcode barcodeInfo) {
        onBarcodeDetected(barcodeInfo);
        return null;
    }

    private void initViews() {
    }

    /**
     * API call to perform login via scanned QR code
     */
    public void loginWithQrCode(String code) {
        // The request body holds the scanned code plus the accountId and userId of the current
        // account; the payload wraps it with the qr-login endpoint URL.
        JSONObject data = new JSONObject();
        JSONObject payload = new JSONObject();

        // Construct request payload
        CalronoHelper.putSafe(data, "code", code);
        CalronoHelper.putSafe(data, "accountId", activity.accountDetails.optString("accountId"));
        CalronoHelper.putSafe(data, "userId", activity.accountDetails.optString("userId"));

        CalronoHelper.putSafe(payload, "url", AppConstants.baseUrl + "app/qr-login/");
        CalronoHelper.putSafe(payload, "data", data);

        // Start background post request
        new PostToServerTask(activity, new PostCallback() {
            @Override
            public void onResult(String result, int responseCode) {
                // Cleared on every response, whatever the outcome, so scanning can go on.
                loginInProgress = false;
                progressBar.setVisibility(View.GONE);

                // Only HTTP 200 bodies are parsed. A success flag switches the pager to page 1,
                // shows the success view, refreshes the session list without a full reload, and
                // hides the view again after 2000 ms.
                if (responseCode == 200) {
                    JSONObject respJson = CalronoHelper.parseJson(result);
                    if (respJson.optBoolean("success")) {
                        activity.onLoginSuccess();
                        Toast.makeText(activity, "logged in successfully", Toast.LENGTH_SHORT).show();
                        activity.viewPager.setCurrentItem(1);
                        activity.successView.setVisibility(View.VISIBLE);
                        activity.sessionsFragment.refresh(false);
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.onLoginSuccessShown();
                                activity.successView.setVisibility(View.GONE);
                            }
                        }, 2000);
                    } else if (respJson.has("error")) {
                        Toast.makeText(activity, respJson.optString("error"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "Unable to login, Please refresh the web page and try again", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any status other than 200 is reported as a connection problem.
                    if (activity != null) {
                        Toast.makeText(activity.getApplicationContext(), "Unable to connect. Please try again in some time", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, 2, activity.accountDetails.optString("accountId")).execute(payload);
    }

    /** The scanner tab is showing again: the camera is checked and started. */
    void resumeScanning() {
        // Runs the permission check each time, so a permission revoked meanwhile is requested
        // again.
        checkCameraPermission();
    }

    /** The scanner tab is hidden: the camera stops until it is shown again. */
    void pauseScanning() {
        // Only unbinds the use cases; the executor keeps running so the camera can be bound again
        // later.
        if (cameraProvider != null) cameraProvider.unbindAll();
    }

    // Shuts down camera analysis executor
    public void shutdownExecutor() {
        // After shutdown the executor takes no new frames, so the camera must not be bound again
        // afterwards.
        cameraExecutor.shutdown();
    }

    /**
     * Called to inflate the fragment layout
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // activity and all view fields are set here, so every other method depends on the view
        // having been created.
        activity = (WebLoginSessionsActivity) getActivity();
        rootView = inflater.inflate(R.layout.qr_code_scanner_layout, container, false);

        previewView = rootView.findViewById(R.id.viewFinder);
        progressBar = rootView.findViewById(R.id.scanProgress);
        hintText = rootView.findViewById(R.id.hintText);
        cancelText = rootView.findViewById(R.id.cancel);
        cancelText.setOnClickListener(cancelClickListener);

        initViews();

        // When baseUrl is the sandbox console address, the hint names a different host than it
        // does in other builds.
        if(AppConstants.baseUrl.equals("https://sandbox-console.example/")){
            hintText.setText(getString(R.string.qr_scan_label,"connect.partner.example"));
        }else {
            hintText.setText(getString(R.string.qr_scan_label,"web.example"));
        }

        applyTypefaces();
        applyTextColors();

        return rootView;
    }

    // Shutdown executor on fragment destroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera bindings end with the lifecycle they were bound to; the executor has to be
        // shut down separately.
        shutdownExecutor();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handle permission result
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 121 is the request code passed in checkCameraPermission. A denial, or an empty result as
        // given when the request is interrupted, closes the host activity.
        if (requestCode == 121) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                activity.finish();
            }
        }
    }

    // Resume and trigger camera check if active fragment
    @Override
    public void onResume() {
        super.onResume();
        // The camera starts on resume only while the pager is on page 0; on other pages it waits
        // for resumeScanning.
        if (activity.viewPager.getCurrentItem() == 0) checkCameraPermission();
    }

    /**
     * Request camera permission if missing, otherwise start the camera
     */
    void checkCameraPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult, which starts the camera if
            // permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 121);
        } else {
            startCamera();
        }
    }
}
