/*
 * Checks whether the device's location settings meet a high-accuracy request and, when the Play
 * Services settings client reports they can be resolved, leads the user to turn location on. For
 * request code 103 the system resolution dialog starts at once; for any other code a custom dialog
 * is inflated first, and its button starts the same resolution while cancelling it finishes the
 * host activity. The resolution result goes to the host activity under the request code passed to
 * checkLocationSettings. showDialog, dismissDialog and isDialogShowing let the activity manage the
 * custom dialog across its own lifecycle.
 */
package mobi.calrono.app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class LocationEnabler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    
    /**
     * Null until a resolution with a code other than 103 builds the custom dialog; each such
     * resolution builds a new one.
     */
    private AlertDialog enableDialog;

    private Activity activity;
    
    
    public LocationEnabler(Activity activity){
        this.activity = activity;
    }

    
    private void showResolutionDialog(final ApiException exception, final int requestCode) {
        // Request code 103 goes straight to the system resolution without the custom prompt
        if(requestCode == 103){
            startResolution(exception, requestCode);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // inflate with a parent attaches the layout to the new ConstraintLayout and returns
            // that parent, so childView is the wrapper and the lookups below search inside it.
            View childView = activity.getLayoutInflater().inflate(R.layout.enable_location_dialog, new ConstraintLayout(activity));
            TextView title = childView.findViewById(R.id.title);
            TextView subtitle = childView.findViewById(R.id.subtitle);
            TextView positiveBtn = childView.findViewById(R.id.positiveBtn);
            ImageView enableLocIcon = childView.findViewById(R.id.locIcon);

            FontProvider fontProvider = FontProvider.getInstance(childView.getContext());
            title.setTypeface(fontProvider.getMediumFont());
            subtitle.setTypeface(fontProvider.getRegularFont());
            positiveBtn.setTypeface(fontProvider.getMediumFont());

            title.setText(R.string.enable_location_txt_title);
            subtitle.setText(R.string.enable_location_txt_subtitle);
            positiveBtn.setText(R.string.enable_location);

            enableLocIcon.setImageResource(R.drawable.location_disabled);

            builder.setView(childView);
            enableDialog = builder.create();
            // The window can be null before the dialog is shown; the transparent background leaves
            // only the inflated layout's own background visible.
            if(enableDialog.getWindow() != null){
                enableDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            }
            // Cancelling by back press or an outside touch closes the dialog and finishes the host
            // activity, so the user cannot continue without deciding.
            enableDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    activity.finish();
                }
            });

            // The dialog is dismissed first, then the system resolution starts with the same
            // request code, whose result reaches the activity's onActivityResult.
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableDialog.dismiss();
                    startResolution(exception, requestCode);
                }
            });
            showDialog();
        }
    }

    /**
     * Only a ResolvableApiException can start a resolution; any other exception fails the cast
     * and, like a send failure, is ignored, leaving no dialog on screen.
     */
    private void startResolution(ApiException exception, int requestCode) {
        try {
            ((ResolvableApiException) exception).startResolutionForResult(activity, requestCode);
        } catch (IntentSender.SendIntentException ignore) {

        } catch (ClassCastException ignore){

        }
    }


    /**
     * Safe to call before any dialog exists; nothing is dismissed once the activity is finishing.
     */
    public void dismissDialog(){
        if(!activity.isFinishing()){
            if(enableDialog!=null && enableDialog.isShowing()) {enableDialog.dismiss(); }
        }
    }

    public boolean isDialogShowing(){
        return enableDialog != null && enableDialog.isShowing();
    }

    /**
     * Does nothing when no dialog has been built, when it is already showing, or when the activity
     * is finishing.
     */
    public void showDialog(){
        if(!activity.isFinishing()){
            if(enableDialog!=null && !enableDialog.isShowing()) {enableDialog.show(); }
        }
    }

    public void checkLocationSettings(final int requestCode){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        LocationRequest locationRequest = new LocationRequest();
            // 100 is the value of LocationRequest.PRIORITY_HIGH_ACCURACY, so the check asks for
            // settings that allow high-accuracy location.
            locationRequest.setPriority(100);
            builder.addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task =
                 LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());


        builder.setAlwaysShow(true);

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
               try {
                    // A successful result means the settings already fit, and nothing further
                    // happens.
                    final LocationSettingsResponse response = task.getResult(ApiException.class);
                } catch (ApiException exception) {

                   // Only RESOLUTION_REQUIRED leads to a dialog; every other status code is left
                   // unhandled with no message to the user.
                   switch (exception.getStatusCode()) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            showResolutionDialog(exception, requestCode);
                            break;
                    }
                }
             }
        });
    }

    /**
     * These GoogleApiClient callbacks do nothing; the settings check runs through the settings
     * client task instead.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
