/*
 * Picks a folder for cached images at construction: a folder on external storage when it is
 * mounted, and otherwise the app cache directory. If creating the folder fails, it uses a folder
 * under the app files directory.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ImageCacheDir {
    private File cacheDir;
    public ImageCacheDir(Context context){
        // Look if the device has SD card

        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "AppImages_cache");
        }else {
            cacheDir = context.getCacheDir();
        }
        if(!cacheDir.exists() && !cacheDir.mkdirs()){
            cacheDir = new File(context.getFilesDir(), "AppImages_cache");
            cacheDir.mkdirs();
        }
    }
}
