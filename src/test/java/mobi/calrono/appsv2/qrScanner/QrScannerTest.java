/*
 * Exercises the QR scanner screen under Robolectric by handing it barcodes built in code, since no
 * camera or decoder runs. Each test starts from WorkflowAppTest's organisation and a signed-in
 * user. Two of the tests open a custom app's new-report form, tap its QR button and build the
 * scanner from the intent that tap started for a result. The third test builds the scanner
 * directly from a field's JSON. Camera permission is always granted before the scanner is built.
 */
package mobi.calrono.appsv2.qrScanner;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.internal.zzj;

import java.lang.reflect.Proxy;

import backend.StubServer;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.WorkflowAppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A form's text field filled by scanning a QR code with the scanner screen. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    /** What ML Kit reads from a camera frame showing the code (no camera or decoder runs here). */
    static Barcode decoded(String rawValue) {
        // A dynamic proxy stands in for the object that Barcode wraps. Its zzc method answers the
        // given raw value, and every other method answers 0 when it returns int, since a null
        // there would fail unboxing, and null otherwise.
        return new Barcode((zzj) Proxy.newProxyInstance(zzj.class.getClassLoader(), new Class<?>[]{zzj.class},
                (proxy, method, args) -> method.getName().equals("zzc") ? rawValue : method.getReturnType() == int.class ? 0 : null));
    }

    @Test
    public void aScannedCodeFillsTheField() throws Exception {
        new WorkflowAppTest().organisation();
        // The app is inserted only when the store has no app3, so a store that already holds it is
        // left unchanged. The next test's app3m and report also point at app3.
        if (StubServer.store().find("apps", "app3") == null) {
            // The app has one page with a single text field, f_serial, whose inputConfig uses
            // fetchType direct. Stage s1 shows the same field in its summary.
            StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app3\",\"appname\":\"Assets\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\","
                    + "\"linked_page\":\"p1\",\"summary_fields\":{\"leftTopLbl\":{\"_id\":\"f_serial\",\"type\":\"text\",\"stage_id\":\"s1\"}},"
                    + "\"pages\":[{\"_id\":\"p1\",\"lbl\":\"Asset\",\"fields\":[{\"_id\":\"f_serial\",\"lbl\":\"Serial number\",\"type\":\"text\","
                    + "\"inputConfig\":[{\"conf\":{\"fetchType\":\"direct\"}}]}]}],"
                    + "\"stages\":[{\"_id\":\"s1\",\"lbl\":\"Asset\",\"linked_page\":\"p1\",\"buttons\":[]}]}").put("account", "acc1"));
        }
        WorkflowAppTest.signIn(WorkflowAppTest.asha);
        Application app = ApplicationProvider.getApplicationContext();
        Activity form = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(app, AppFieldDisplyActivity.class)
                .putExtra("appId", "app3").putExtra("customApp", true).putExtra("app_name", "Assets")).setup().get();
        View root = form.getWindow().getDecorView();
        // The floating button is awaited until it is both present and shown, since the form loads
        // the app before it can be tapped.
        await(() -> form.findViewById(R.id.fab_btn) != null && form.findViewById(R.id.fab_btn).isShown());
        form.findViewById(R.id.fab_btn).performClick();
        await(() -> shows(root, "Serial number") && root.findViewById(R.id.qrButton) != null);
        root.findViewById(R.id.qrButton).performClick();
        // A one-slot array, because the lambda below cannot assign to a local variable but can
        // store into an array element.
        ShadowActivity.IntentForResult[] scan = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the entry it returns, so it is kept in scan[0]
        // as soon as it is non-null.
        await(() -> (scan[0] = shadowOf(form).getNextStartedActivityForResult()) != null);

        // Granted before the scanner is built, so the permission is already held when the activity
        // goes through setup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan[0].intent).setup().get();
        // The decoded barcode is fed to the scanner's result callback directly, in place of a
        // camera frame.
        scanner.onScanResult(decoded("SN-4471"));
        await(scanner::isFinishing);
        // Robolectric does not return results between activities. The scanner's result code and
        // intent are passed back to the form with the original request intent, which identifies
        // the request.
        shadowOf(form).receiveResult(scan[0].intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The form's text field now shows the scanned raw value.
        await(() -> shows(root, "SN-4471"));
    }

    @Test
    public void aReportClearedWithADoubleTapIsScannedAgain() throws Exception {
        new WorkflowAppTest().organisation();
        // Guarded like app3 in the first test. app3m's multiSelect field lists reports of app3
        // through the dropdown API, showing f_serial, and allows several values.
        if (StubServer.store().find("apps", "app3m") == null) {
            StubServer.store().insert("apps", new JSONObject("{\"_id\":\"app3m\",\"appname\":\"Asset moves\",\"app_code\":\"workflow\",\"version\":\"1\",\"sub_type\":\"workflow\","
                    + "\"linked_page\":\"p1\",\"pages\":[{\"_id\":\"p1\",\"lbl\":\"Move\",\"fields\":[{\"_id\":\"f_assets\",\"lbl\":\"Assets moved\",\"type\":\"multiSelect\","
                    + "\"source\":\"app\",\"source_id\":\"app3\",\"display_field_id\":\"f_serial\",\"display_fields\":[{\"_id\":\"f_serial\",\"lbl\":\"Serial number\",\"type\":\"text\"}],"
                    + "\"inputConfig\":[{\"conf\":{\"fetchType\":\"dropdownApi\",\"valueType\":\"multiple\"}}]}]}],"
                    + "\"stages\":[{\"_id\":\"s1\",\"lbl\":\"Move\",\"linked_page\":\"p1\",\"buttons\":[]}]}").put("account", "acc1"));
        }
        // One app3 report whose f_serial equals the code scanned below, so the scan matches
        // exactly one report.
        StubServer.store().insert("reports", new JSONObject().put("appId", "app3").put("account", "acc1").put("f_serial", "SN-4471"));
        WorkflowAppTest.signIn(WorkflowAppTest.asha);
        Application app = ApplicationProvider.getApplicationContext();
        Activity form = Robolectric.buildActivity(AppFieldDisplyActivity.class, new Intent(app, AppFieldDisplyActivity.class)
                .putExtra("appId", "app3m").putExtra("customApp", true).putExtra("app_name", "Asset moves")).setup().get();
        View root = form.getWindow().getDecorView();
        await(() -> form.findViewById(R.id.fab_btn) != null && form.findViewById(R.id.fab_btn).isShown());
        form.findViewById(R.id.fab_btn).performClick();
        // isShown is checked as well, so the QR button is tapped only once it is visible.
        await(() -> shows(root, "Assets moved") && root.findViewById(R.id.qrButton) != null && root.findViewById(R.id.qrButton).isShown());
        root.findViewById(R.id.qrButton).performClick();
        ShadowActivity.IntentForResult[] scan = new ShadowActivity.IntentForResult[1];
        await(() -> (scan[0] = shadowOf(form).getNextStartedActivityForResult()) != null);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, scan[0].intent).setup().get();
        View screen = scanner.getWindow().getDecorView();
        scanner.onScanResult(decoded("SN-4471"));
        // "1 Report" appears once the scan has matched the single stored report, and the clear
        // button is awaited before use.
        await(() -> shows(screen, "1 Report") && screen.findViewById(R.id.clearBtn) != null);
        // A quick second tap lands before the row has gone.
        View clear = screen.findViewById(R.id.clearBtn);
        clear.performClick();
        // Both clicks run back to back with no wait between them. The test then requires the list
        // to empty and the same code to be listed again.
        clear.performClick();
        await(() -> !shows(screen, "1 Report"));

        // The same code, scanned again, is listed again.
        scanner.onScanResult(decoded("SN-4471"));
        // The same raw value as before must match again after the clear.
        await(() -> shows(screen, "1 Report"));
    }

    @Test
    public void aScannedCodeFindsItsOptionFromTheDropdownApi() throws Exception {
        new WorkflowAppTest().organisation();
        WorkflowAppTest.signIn(WorkflowAppTest.asha);
        // A members field without display_fields, as the form's QR button hands it to the scanner.
        String field = "{\"_id\":\"f_crew\",\"lbl\":\"Crew\",\"type\":\"multiSelect\",\"source\":\"system\",\"source_id\":\"users\","
                + "\"api_display\":[{\"key\":\"name\"}],\"inputConfig\":[{\"conf\":{\"fetchType\":\"dropdownApi\",\"valueType\":\"multiple\"}}]}";
        // Granted on the application, since there is no form activity in this test.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        // The scanner gets only the field JSON as an extra, with no form behind it.
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, new Intent().putExtra("field", field)).setup().get();
        View screen = scanner.getWindow().getDecorView();
        // The raw value is a member's name, which has to match an option from the users dropdown
        // API. There are no display_fields on the field to match against.
        scanner.onScanResult(decoded("Bob Kale"));
        await(() -> shows(screen, "1 Report"));
        // The scanned member is listed, not the first of the members (Asha Rao).
        await(() -> shows(screen, "Bob Kale"));
    }
}
