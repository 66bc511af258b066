/*
 * Drives a new post's photo action end to end under Robolectric. The test registers a back camera
 * with the shadow CameraManager, opens NewPostActivity on its images source, and builds the
 * CameraActivity the post starts. It then clicks capture and Done and hands the result back to the
 * post. CameraSession answers every capture, burst and repeating request: it posts a frame on each
 * ImageReader surface the request targets and completes the request on the caller's executor.
 * JpegImage gives each such frame one JPEG plane, so the saved file decodes as a 640x480 bitmap.
 * backCamera runs before the camera screen is built, so the camera service already lists camera 0
 * when that screen starts.
 */
package mobi.calrono.appsv2.camera;

import static mobi.calrono.app.JobTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.camera.view.PreviewView;
import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import mobi.calrono.app.R;
import mobi.calrono.app.newfeeds.FeedsTestSupport;
import mobi.calrono.appsv2.NewPostActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * A new post's camera action: the camera screen shows the back camera through CameraX, takes a
 * photo, saves it, and Done hands it back to the post, which shows it. Robolectric has the camera
 * (CameraManager, sessions, ImageReader) but no sensor: the two stand-ins below give its frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.CameraSession.class, CameraTest.JpegImage.class})
public class CameraTest {

    // Shared application context; the camera service, permissions, file provider lookup and
    // content resolver used below all come from it.
    private final Application app = ApplicationProvider.getApplicationContext();

    /** Stand-in for the camera device: each request is answered with its result, and a frame on each ImageReader that it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CameraSession extends ShadowCameraCaptureSessionImpl {
        /**
         * The real session being shadowed, passed back to the capture callbacks so they receive
         * the session object the caller holds.
         */
        @RealObject CameraCaptureSession session;

        /**
         * Answers one request synchronously. It posts an empty canvas on every ImageReader surface
         * the request targets, which gives that reader a new image, then reads the reader's
         * imageCount as the frame number. The result reports that number as its sensor timestamp,
         * and onCaptureStarted uses it for both timestamps. Every request gets the sequence id 1.
         */
        @Implementation
        protected int captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            // Stays 0 when no target is an ImageReader surface, as for a request that only targets
            // the preview.
            long frame = 0;
            // getTargets is not public API, so it is called reflectively on the request.
            for (Surface target : ReflectionHelpers.<Collection<Surface>>callInstanceMethod(request, "getTargets")) {
                // Only ImageReader surfaces, recognised by the inner FakeSurface class name, get a
                // frame; other surfaces are skipped.
                if (target.getClass().getName().endsWith("ImageReader$FakeSurface")) {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                    // this$0 is the ImageReader enclosing the inner surface class. Its imageCount,
                    // read right after posting, numbers the frame just made, so a later request on
                    // the same reader gets a larger number.
                    frame = ReflectionHelpers.<AtomicLong>getField(ReflectionHelpers.getField(target, "this$0"), "imageCount").get();
                }
            }
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.SENSOR_TIMESTAMP, frame).build();
            // mRequest is written directly so that getRequest() on the result returns the request
            // being answered.
            ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
            // Copied into an effectively final local so the lambda can capture it; frame itself is
            // reassigned in the loop.
            long timestamp = frame;
            // Callbacks run on the caller's executor, and for each request started is always
            // delivered before completed.
            executor.execute(() -> {
                callback.onCaptureStarted(session, request, timestamp, timestamp);
                callback.onCaptureCompleted(session, request, result);
            });
            return 1;
        }

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            // Answers the burst's requests in list order, each with its own frame and callback
            // pair; an empty list makes no callbacks and still returns 1.
            for (CaptureRequest request : requests) captureSingleRequest(request, executor, callback);
            return 1;
        }

        @Implementation
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            // A repeating request is answered once per call, not repeatedly: one frame and one
            // pair of callbacks.
            return captureSingleRequest(request, executor, callback);
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The Handler overload goes through the same path by using handler::post as the
            // executor, so its callbacks run on the handler's thread.
            return captureSingleRequest(request, handler::post, callback);
        }
    }

    /** Stand-in for the sensor's still: an ImageReader frame holds one plane, a 640x480 JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The image whose planes are being built; the plane constructor takes it as its owner.
         */
        @RealObject Image image;

        /**
         * Ignores numPlanes, format and usage. It encodes a fresh 640x480 RGB image, all pixels
         * zero, as JPEG with ImageIO and wraps the bytes in a single SurfacePlane. The plane class
         * and its constructor are not public, hence the reflection. The array is created with the
         * plane class as its component type so its type matches what the caller expects.
         */
        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> create = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            create.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            // Both strides are 0 because the buffer holds a compressed blob rather than pixel
            // rows.
            Array.set(planes, 0, create.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg.toByteArray())));
            return planes;
        }
    }

    /** The phone's back camera as the camera service lists it. */
    private void backCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // The active array matches the 640x480 still size listed in the configuration map.
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        // Stills as JPEG (BLOB), preview (implementation defined) and analysis (YUV) sizes.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(640, 480)).addOutputSize(0x22, new Size(320, 240)).addOutputSize(0x23, new Size(320, 240)).build());
        // Adding the characteristics under id 0 puts the camera in the camera service's list that
        // the camera screen queries.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    @After
    public void signOut() throws Exception {
        // Runs after each test, pass or fail, so the support set up at the test's start does not
        // carry into the next test.
        FeedsTestSupport.reset();
    }

    @Test
    public void aPhotoTakenIsSavedAndHandedBackToThePost() throws Exception {
        new FeedsTestSupport(app);
        backCamera();
        // Both permissions are granted up front so the camera screen does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The FileProvider is created by hand from its manifest entry, looked up by authority, so
        // the photo's content Uri can be opened through the content resolver below.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(app.getPackageManager().resolveContentProvider("mobi.calrono.app.fileprovider", PackageManager.GET_META_DATA));

        // The wall header's Photos entry opens a new post on its camera action.
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class,
                new Intent(app, NewPostActivity.class).putExtra("source", "images")).setup().get();
        // One-element array so the await lambda can store the intent it finds.
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        // Polls until the post has started an activity for result, since the camera action need
        // not be launched within setup itself.
        await(() -> (camera[0] = shadowOf(newPost).getNextStartedActivityForResult()) != null);
        assertEquals(CameraActivity.class.getName(), camera[0].intent.getComponent().getClassName());

        // Robolectric does not launch started activities, so the camera screen is built by hand
        // from the very intent the post sent.
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, camera[0].intent).setup().get();
        PreviewView viewFinder = screen.findViewById(R.id.viewFinder);
        // The PreviewView adds a TextureView child once a preview is attached; waiting for it
        // shows the camera was opened.
        await(() -> viewFinder.getChildCount() > 0 && viewFinder.getChildAt(0) instanceof TextureView);
        // The display hands the preview its surface once the view is laid out.
        TextureView preview = (TextureView) viewFinder.getChildAt(0);
        // No real surface texture ever becomes available here, so availability is reported by hand
        // at the 320x240 preview size configured above.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);

        screen.findViewById(R.id.camera_capture_button).performClick();
        // Capture runs asynchronously, so the test waits for the Done button to be shown before
        // clicking it.
        await(() -> screen.findViewById(R.id.doneButton) != null && screen.findViewById(R.id.doneButton).isShown());
        screen.findViewById(R.id.doneButton).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result data is a content Uri, and opening it goes through the FileProvider created
        // above.
        Uri photo = shadowOf(screen).getResultIntent().getData();
        try (InputStream saved = app.getContentResolver().openInputStream(photo)) {
            Bitmap taken = BitmapFactory.decodeStream(saved);
            assertNotNull(taken);
            // Checks the pixel count rather than width and height, so a photo turned by the 90
            // degree sensor orientation still passes: 640x480 and 480x640 both give 307200.
            assertEquals(640 * 480, taken.getWidth() * taken.getHeight());
        }

        // Delivers the camera screen's code and intent to the post, matched by the intent the post
        // started.
        shadowOf(newPost).receiveResult(camera[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        View thumbnail = newPost.findViewById(R.id.picture);
        assertNotNull(thumbnail);
        // The thumbnail's tag holds the Uri string, which ties the shown picture to the photo just
        // saved.
        assertEquals(photo.toString(), thumbnail.getTag());
    }
}
