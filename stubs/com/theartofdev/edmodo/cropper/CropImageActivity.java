// Stand-in for the image cropper library's crop screen (not served by any registry): shows the image and crops it to the centre at the asked aspect ratio.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a plain layout in code, then shows the given image or first asks a picker for one. Crop
 * writes the cropped image as JPEG and returns its address; a failure returns the error code with
 * the message.
 */
public class CropImageActivity extends Activity {
    static final int PICK_REQUEST = 200;
    private Uri source;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(crop);
        layout.addView(cancel);
        setContentView(layout);

        String given = getIntent().getStringExtra(CropImage.EXTRA_SOURCE);
        if (given != null) {
            showSource(Uri.parse(given));
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            showSource(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void showSource(Uri uri) {
        source = uri;
        // Decoded from the resolver's stream, which every host reads (a crop of an unreadable source reports the error).
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            preview.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            preview.setImageBitmap(null);
        }
    }

    private void crop() {
        Intent result = new Intent();
        try (InputStream in = getContentResolver().openInputStream(source)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IllegalArgumentException("Not an image: " + source);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false)) {
                float ratio = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 1) / (float) getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
                if (width / (float) height > ratio) {
                    width = Math.round(height * ratio);
                } else {
                    height = Math.round(width / ratio);
                }
            }
            // Unlike the library, where the user drags and resizes the crop window, the crop here
            // is always the largest centred area at the asked ratio, or the whole image when no
            // ratio was fixed.
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
            String given = getIntent().getStringExtra(CropImage.EXTRA_OUTPUT);
            Uri output = given != null ? Uri.parse(given)
                    : Uri.fromFile(File.createTempFile("cropped", ".jpg", getCacheDir()));
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, output.toString());
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, String.valueOf(e.getMessage()));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
