/*
 * Turns a photo at a content Uri into JPEG bytes that are turned upright from its Exif
 * orientation, shrunk through resizeIfLarge and optionally flipped left-to-right, and can write
 * those bytes to a file in the camera directory. saveToFile calls getProcessedImageBytes, which
 * reads the rotation with getExifRotation before it decodes the bitmap. The mirrored flag is set
 * at construction and is the only state; it applies to every call on the instance.
 */
package mobi.calrono.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.calrono.app.feeds.BitmapLoader;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.util.FileMetadata;

public class PhotoProcessor{

	/**
	 * When true, every processed image is flipped horizontally after it has been rotated.
	 */
	private boolean mirrored = false;
	
	public PhotoProcessor(){
	}
	
	public PhotoProcessor(boolean mirrored){
		this.mirrored = mirrored;
	}
	
	/**
	 * Get the rotation angle, in degrees, suggested by the Exif rotation tag on
	 * the photo
	 *
	 * @return suggested rotation in degrees, or 0 degrees if the rotation cannot
	 *         be obtained
	 */
	public int getExifRotation(Context context, Uri uri) {
		// A null uri gives no rotation instead of an exception.
		if (uri == null) {
			return 0;
		}
		try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
			ExifInterface exifReader = new ExifInterface(inputStream);
			// Exif values 3, 6 and 8 map to the clockwise angle that postRotate later applies. Any
			// other value, including the flipped orientations and a missing tag (default 0), gives
			// 0.
			switch (exifReader.getAttributeInt("Orientation", 0)) {
				case 3:
					return 180;
				case 6:
					return 90;
				case 8:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			// A stream or parse failure is logged and treated as no rotation.
			Log.e("calrono", "Error getting Exif data" + e);
			return 0;
		}
	}
	
	public File saveToFile(Context context, Uri uri) {
		File file = null;
		FileOutputStream fileOutputStream = null;
		byte[] byteArray = null;
		try {
			String fileName = FileMetadata.queryNameAndSize(context, uri).getFirst();
			// Only the last path segment of the queried name is kept, so the file lands directly
			// in the camera directory; an existing file with that name is overwritten.
			file = new File(CalronoHelper.getCameraDir(context), new File(fileName).getName());
			byteArray = getProcessedImageBytes(context, uri);
			
			// A processing failure returns null before any file is opened.
			if(byteArray == null)
				return null;
			
			fileOutputStream = new FileOutputStream(file);
		
			fileOutputStream.write(byteArray);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
		return file;
	}
	
	public byte[] getProcessedImageBytes(Context context, Uri uri) {
		Bitmap imageBitmap = null;
		try {
			// The orientation is read through its own stream, separate from the one used to decode
			// the bitmap.
			int rotation = getExifRotation(context, uri);
			Bitmap originalBitmap = BitmapLoader.loadBitmap(context, uri);
			// The image is resized before it is rotated, so the rotation works on the smaller
			// bitmap.
			originalBitmap = FeedViewUtils.resizeIfLarge(originalBitmap);
			if (rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotation);
				// For 90 or 270 degrees the output's width and height swap, so 400x300 becomes
				// 300x400.
				imageBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
			} else {
				imageBitmap = originalBitmap;
			}
			if (mirrored) {
				Matrix matrix = new Matrix();
				// A scale of -1 on x mirrors the image; createBitmap places the result back at the
				// origin.
				matrix.preScale(-1, 1);
				imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
			}
			
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Quality 100 keeps the most detail, at the cost of larger output.
			imageBitmap.compress(Bitmap.CompressFormat.JPEG , 100, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();			
			return byteArray;
			

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
