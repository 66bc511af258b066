/*
 * Contract between the scanner and its host screen: the host supplies the camera preview,
 * lifecycle and request parameters, and receives raw scan results, looked-up items and error
 * messages.
 */
package mobi.calrono.appsv2.qrScanner;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.google.mlkit.vision.barcode.Barcode;

import mobi.calrono.appsv2.dropdown.models.DropdownReqParams;

public interface ScannerView {

    PreviewView getPreviewView();

    void onScanResult(Barcode result);

    void onItemScanned(Object item);

    DropdownReqParams getRequestParams();

    LifecycleOwner getLifecycleOwner();

    void onScanError(String message);
}
