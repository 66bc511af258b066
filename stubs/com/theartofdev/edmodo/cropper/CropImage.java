// Stand-in for the image cropper library's CropImage entry point (not served by any registry): builds the crop screen's intent and reads its result.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Packs the source, output and aspect options into string and int extras for the crop screen, and
 * turns that screen's result extras back into a Uri or an Exception.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_ASPECT_X = "CROP_IMAGE_EXTRA_ASPECT_X";
    static final String EXTRA_ASPECT_Y = "CROP_IMAGE_EXTRA_ASPECT_Y";
    static final String EXTRA_FIX_ASPECT = "CROP_IMAGE_EXTRA_FIX_ASPECT";
    static final String EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    /** Lets the user pick the image first. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder(null);
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        String uri = data.getStringExtra(EXTRA_RESULT_URI);
        String error = data.getStringExtra(EXTRA_ERROR);
        return new ActivityResult(uri == null ? null : Uri.parse(uri), error == null ? null : new Exception(error));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private Uri output;
        private int aspectX, aspectY;
        private boolean fixAspectRatio;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * Ignored: the guidelines option never reaches the crop screen, while the library draws
         * guidelines as asked.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        /**
         * Ignored as well, so the crop screen never shows an oval window as the library can.
         */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.fixAspectRatio = true;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setOutputUri(Uri output) {
            this.output = output;
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            if (source != null) intent.putExtra(EXTRA_SOURCE, source.toString());
            if (output != null) intent.putExtra(EXTRA_OUTPUT, output.toString());
            if (fixAspectRatio && aspectX > 0 && aspectY > 0) {
                intent.putExtra(EXTRA_FIX_ASPECT, true);
                intent.putExtra(EXTRA_ASPECT_X, aspectX);
                intent.putExtra(EXTRA_ASPECT_Y, aspectY);
            }
            return intent;
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
