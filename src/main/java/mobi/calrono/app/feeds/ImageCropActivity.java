/*
 * Loads the image named by the "url" extra on a background task, scales it to a fixed width and
 * shows it in the preview views. Pressing the crop button writes that scaled bitmap as a JPEG into
 * the app's files directory and returns its path. onCreate starts the task, and the task's
 * onPostExecute stores the bitmap in croppedBitmap and scaledBitmap. The click handler reads
 * croppedBitmap, so the button only saves an image after the task has finished.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import mobi.calrono.app.R;

public class ImageCropActivity extends Activity {
	Uri imageUri;
	Button cropButton;
	Bitmap croppedBitmap, scaledBitmap;
	ImageView previewImage2;
	ImageView previewImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_image_crop_activity);
		RelativeLayout selection = findViewById(R.id.imageSelector);
		RelativeLayout content = findViewById(R.id.content);
		cropButton = findViewById(R.id.btCrop);
		previewImage = findViewById(R.id.image);
		previewImage2 = findViewById(R.id.image1);
		// The launching intent must carry a "url" string, because Uri.parse rejects null.
		imageUri=Uri.parse(getIntent().getStringExtra("url"));
		RelativeLayout selectorLayout = findViewById(R.id.imageSelector);
		ScrollView shadowBlurView = findViewById(R.id.scrollView);
		Display d = getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		Date d1=new Date();
		Log.v("time",d1.toString());
		new ImageCropTask(previewImage).execute(imageUri);
		new ImageCacheDir(getApplicationContext());
		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If the task has not finished or has failed, croppedBitmap is null. The resulting
				// exception is caught here, and the activity stays open without setting a result.
				try {
					File v = new File(getFilesDir() + "/Velmora");
					if (!v.exists()) {
						v.mkdirs();
					}

					final File file = new File(getFilesDir() + "/Velmora/channel.jpg");
					file.createNewFile();
					OutputStream fos = new FileOutputStream(file);
					try {
						croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}

					Intent data = new Intent();
					data.putExtra("uri", file.getAbsolutePath());
					// Returns result code 1 with the absolute file path under "uri". The same file
					// name is overwritten on every save.
					setResult(1, data);
					finish();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		});
	}


	public class ImageCropTask extends AsyncTask<Uri, Bitmap, Bitmap> {
		ImageView imageView;

		ImageCropTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Uri... uris) {
			try {
				// Target width is 300 dp in pixels, and the height keeps the source aspect ratio:
				// at density 2.0, a 1200x800 image becomes 600x400. Any failure returns null.
				float imageWidth = 300 * getResources().getDisplayMetrics().density;
				Uri uri = uris[0];
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uris[0]);
				float imageHeight = imageWidth / bitmap.getWidth() * bitmap.getHeight();
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) imageWidth, (int) imageHeight, true);
				return bitmap;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Both fields hold the same scaled bitmap, or null when loading failed.
			scaledBitmap = bitmap;
			croppedBitmap = bitmap;
			imageView.setImageBitmap(bitmap);
			previewImage2.setImageBitmap(bitmap);
			Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.owl);
			imageView.setImageBitmap(imageBitmap);
			Date d1=new Date();
			Log.v("time",d1.toString());
			super.onPostExecute(bitmap);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
}
