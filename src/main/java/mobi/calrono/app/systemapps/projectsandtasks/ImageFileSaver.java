/*
 * Decodes an image from a content Uri into a resized bitmap using FeedViewUtils, writes it as PNG
 * bytes to a new, uniquely named file in the app's external cache directory, and returns that
 * file's path. It returns null when decoding yields no bitmap or when any step throws.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import mobi.calrono.app.feeds.FeedViewUtils;

public class ImageFileSaver {
    public static String saveToCacheFile(Context context, Uri uri) {
        try {
            File rootFile = context.getExternalCacheDir();
            // A random UUID name keeps repeated saves from overwriting earlier cache files.
            String randomFileName = UUID.randomUUID().toString() + ".jpg";
            File file = new File(rootFile, randomFileName);
            file.createNewFile();


            Bitmap bitmap = FeedViewUtils.loadResizedBitmap(context, uri);
            if (bitmap == null) return null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored by the compressor.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitMapData = bos.toByteArray();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(bitMapData);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }

            return file.getPath();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
