/*
 * Shows a swipeable full-screen gallery of images whose URLs arrive as a JSON array string in the
 * launching intent, with one fragment per entry. In invoice mode a title bar offers three actions.
 * Send returns result code 1 and closes the screen. Print writes the intent's print text over a
 * Bluetooth socket kept in a static field, so it outlives one activity until onDestroy closes it.
 * Share saves the current page's bitmap as a JPEG under the account document path and offers it to
 * a chooser through a FileProvider URI. When there is no socket, printing first opens a device
 * picker, and its result (request code 8960) supplies one.
 */
package mobi.calrono.app.feeds;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.StartActivity;
import mobi.calrono.app.util.ImageStore;
import mobi.calrono.appsv2.printerutility.BTDeviceList;

import org.json.JSONArray;
import org.json.JSONException;

public class FullScreenImageDisply extends AppCompatActivity {

    ViewPager      viewPager;
    ImagePagerAdapter adapter;
    TextView       sendButton;
    TextView       printButton;
    TextView       shareButton;
    LinearLayout   titleLayout;
    boolean        isLocal;
    JSONArray      images = new JSONArray();
    boolean        isInvoice;
    String         printText;
    int            position;
    /**
     * Static stream for the printer socket; printText fetches it fresh on each call and onDestroy
     * closes it.
     */
    private static OutputStream outputStream;
    /**
     * Null means no printer connection; it is set from BTDeviceList after the picker returns and
     * reset to null after a write failure or in onDestroy.
     */
    public static BluetoothSocket socket = null;

    boolean isInventory;
    /**
     * Sent as the n byte of the ESC ! n command at the start of every print.
     */
    byte printMode;

    /**
     * Builds every fragment up front, taking the URL with optString. For example,
     * ["a.jpg","b.jpg"] yields two fragments with index 0 and 1, which the adapter later returns
     * by position.
     */
    private List<FullScreenImageFragment> buildImageList() {
        List<FullScreenImageFragment> items = new ArrayList<FullScreenImageFragment>();

        for (int i = 0; i < images.length(); i++) {
            FullScreenImageFragment fullScreenImageFragment = new FullScreenImageFragment();
            fullScreenImageFragment.imageUrl = images.optString(i);
            fullScreenImageFragment.index = i;
            items.add(fullScreenImageFragment);

        }
        return items;
    }

    /**
     * Sends the mode command, then the text's bytes in the platform default charset, then three
     * carriage-return bytes (13), and flushes. An IOException clears the static socket, so the
     * next print goes back to the device picker.
     */
    private void printText() {
        try {

                try {
                    // Blocks the calling thread for one second; both callers run on the UI thread.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                outputStream = socket.getOutputStream();
                // ESC ! n selects the printer's print mode
                byte[] bill = new byte[]{0x1B, 0x21, printMode};
                outputStream.write(bill);
                outputStream.write(printText.getBytes());
                outputStream.write(13);
                outputStream.write(13);
                outputStream.write(13);
                outputStream.flush();

        } catch (IOException e) {
            socket = null;
            e.printStackTrace();
        }
    }


    /**
     * getItem returns the prebuilt fragment instances by index instead of creating new ones, so
     * the count always equals the list size.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public List<FullScreenImageFragment> items;

        public ImagePagerAdapter(FragmentManager fm, List<FullScreenImageFragment> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position);
        }

    }

    /**
     * Buttons get listeners only in invoice mode; otherwise the whole bar is removed from layout
     * and no listeners are set.
     */
    private void setupButtons() {
        if (isInvoice) {

            titleLayout.setVisibility(View.VISIBLE);

            if (this.getIntent().getBooleanExtra("invoicePreview", false)) {
               // INVISIBLE rather than GONE, so the send button keeps its space and the other
               // buttons do not shift.
               sendButton.setVisibility(View.INVISIBLE);
            }

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    // Result code 1 with an empty intent is the only signal the caller gets that
                    // the invoice should be sent.
                    setResult(1, intent);
                    finish();

                }
            });
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    connectAndPrint();

                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runtime permission checks apply from API 23. Request code 180 is matched in
                    // onRequestPermissionsResult, which shares once access is granted.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(FullScreenImageDisply.this.getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            androidx.core.app.ActivityCompat.requestPermissions(FullScreenImageDisply.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 180);

                        } else {
                            shareCurrentImage();
                        }
                    } else {
                        shareCurrentImage();
                    }
                }
            });
        } else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses whichever fragment is on screen; its bitmap stays null until that page has loaded, and
     * in that case only a toast is shown.
     */
    private void shareCurrentImage() {

        Bitmap bitmap = adapter.items.get(viewPager.getCurrentItem()).bitmap;
        String imageUrl = adapter.items.get(viewPager.getCurrentItem()).imageUrl;

        if (bitmap != null) {
            shareBitmap(imageUrl,bitmap);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.preview_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The file name is a name-based UUID of the URL, so the same URL always maps to the same file.
     * An existing file is reused without writing the bitmap again.
     */
    private void shareBitmap(final String url, final Bitmap bitmap) {
        new AsyncTask(){
            File imageFile ;
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    imageFile = new File(DocumentHelper.getAccountDocPath(getApplicationContext(),
                            UUID.nameUUIDFromBytes(url.getBytes()).toString() + ".jpg"));
                    String filename= imageFile.getAbsolutePath();
                    if (!imageFile.exists()){
                        imageFile.createNewFile();
                        saveBitmap(filename,bitmap);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                // imageFile is null only if building the path threw, in which case nothing is
                // shared.
                if (imageFile != null) {
                    // The authority must match a FileProvider declared for packageName +
                    // ".fileprovider", or getUriForFile throws.
                    Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplication().getPackageName() + ".fileprovider", imageFile);
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setType("*/*");
                    i.putExtra(Intent.EXTRA_STREAM, contentUri);
                    startActivity(Intent.createChooser(i, "Choose an app"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8960 is the request code used by connectAndPrint. The socket is read from BTDeviceList
        // whatever the resultCode, and the screen prints and closes only when one is available.
        if (requestCode == 8960) {
            try {
                socket = BTDeviceList.getSocket();
                if (socket != null) {
                    printText();
                    finish();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance sends the user back to StartActivity on a cleared task.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        if (Build.VERSION.SDK_INT >= 21) {
            final View decorView = FullScreenImageDisply.this.getWindow().getDecorView();
            if (decorView == null) {
                return;
            }
            // The enter transition waits until the first pre-draw, when the layout is ready. The
            // listener removes itself so it runs only once.
            postponeEnterTransition();
            decorView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            decorView.getViewTreeObserver().removeOnPreDrawListener(this);
                            FullScreenImageDisply.this.startPostponedEnterTransition();
                            return true;
                        }
                    }
            );
        }

        setContentView(R.layout.feed_activity_fullscreen_image);
        new ImageStore().setStatusBarColor(Color.parseColor("#000000"), this);


        try {
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            sendButton = (TextView) findViewById(R.id.sendBtn);
            printButton = (TextView) findViewById(R.id.printBtn);
            RelativeLayout pieChart_parentLayout = (RelativeLayout) findViewById(R.id.pieChart_parentLayout);

            titleLayout = (LinearLayout) findViewById(R.id.title);
            shareButton = (TextView) findViewById(R.id.shareBtn);
            viewPager.setClipToPadding(false);
            viewPager.setPageMargin(12);
            viewPager.setOffscreenPageLimit(5);
            isLocal = getIntent().getBooleanExtra("isLocal", false);
            boolean cam = getIntent().getBooleanExtra("mode",false);
            // A malformed string throws JSONException, which skips the rest of this block,
            // including the adapter setup.
            images = new JSONArray(getIntent().getStringExtra("images"));
            position = getIntent().getIntExtra("position", 0);
            isInvoice = getIntent().getBooleanExtra("invoice", false);
            isInventory = getIntent().getBooleanExtra("inventory", false);
            printText = getIntent().getStringExtra("print_text");
            // Must follow the isInvoice read, because setupButtons branches on it.
            setupButtons();

            adapter = new ImagePagerAdapter(getSupportFragmentManager(), buildImageList());
            viewPager.setAdapter(adapter);
            viewPager.setPageTransformer(true, new ScalePageTransformer());
            viewPager.setCurrentItem(position);

            // Runs after setupButtons, so inventory mode hides send and print even when invoice
            // mode made the bar visible.
            if (isInventory) {
                sendButton.setVisibility(View.GONE);
                printButton.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (socket != null) {

                // Closes the stream before the socket and nulls the shared field, so a later
                // instance goes through the picker again.
                outputStream.close();
                socket.close();
                socket = null;

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 180) {
            // Shares only if the first requested permission was granted; a denial does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareCurrentImage();
            }
        }
    }


    /**
     * An existing socket is reused directly. Otherwise the picker opens, and printing continues in
     * onActivityResult.
     */
    protected void connectAndPrint() {
        if (socket != null) {
            OutputStream opstream = null;
            try {
                opstream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            outputStream = opstream;
            printText();
        } else {
            Intent intent = new Intent(getApplicationContext(), BTDeviceList.class);
            startActivityForResult(intent, 8960);
        }


    }

    /**
     * The caller has already created the file; this overwrites it with the compressed bitmap.
     */
    public void saveBitmap(String filename,Bitmap bitmap) {
        FileOutputStream outputStream = null;
        try {

            outputStream = new FileOutputStream(filename);

            // JPEG at quality 100. Failures are logged and the file is deleted, so a later share
            // writes it again.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                throw new IOException("compress failed");
            }
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException ignored) { }
            }
            new File(filename).delete();
        }
    }


}
