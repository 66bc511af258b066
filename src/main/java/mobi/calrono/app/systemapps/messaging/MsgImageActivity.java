/*
 * Previews an image chosen for a message and lets the user add a caption before sending. The
 * caller passes "uri" and "userName" extras. Send returns RESULT_OK with the uri and the caption
 * text, and cancel returns RESULT_CANCELED. Both back and toolbar navigation reopen the system
 * chooser instead of leaving, and a picked image replaces the preview.
 */
package mobi.calrono.app.systemapps.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.util.ImageLoader;

public class MsgImageActivity extends AppCompatActivity {

    Uri imageUri;
    EditText captionView;
    Toolbar toolbar;
    String userName;
    TextView userNameView;
    ImageView imageView;

    private void setupBackNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });
    }

    private void showImage(Uri selectedImage) {
        userNameView.setText(userName);
        ImageLoader.loadMedium(selectedImage.toString(), imageView);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the chooser comes back without data, for example when it is dismissed, the whole
        // activity ends as cancelled rather than going back to the current preview.
        if (data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Request code 2 matches the one passed by pickImage.
        if (requestCode == 2) {
            imageUri = data.getData();
            showImage(imageUri);
        }
    }

    @Override
    public void onBackPressed() {
        pickImage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_image_activity);

        captionView = (EditText)findViewById(R.id.captionText);
        toolbar = (Toolbar)findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_back));
        setupBackNavigation();

        imageUri  = Uri.parse(getIntent().getStringExtra("uri"));
        userName = getIntent().getStringExtra("userName");

        userNameView = (TextView)findViewById(R.id.user_name);
        imageView = (ImageView)findViewById(R.id.selected_image);
        showImage(imageUri);

        ImageView sendBtn = (ImageView)findViewById(R.id.sendBtn);
        ImageView cancelBtn = (ImageView)findViewById(R.id.cancelBtn);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dataIntent = new Intent();
                // The uri goes in as a Parcelable. The caption goes in as the EditText's
                // CharSequence rather than a String, so receivers read it with
                // getCharSequenceExtra.
                dataIntent.putExtra("uri", imageUri);
                dataIntent.putExtra("text", captionView.getText());
                setResult(RESULT_OK, dataIntent);
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.msg_image_preview_menu, menu);
        return true;
    }

    /**
     * Opens a chooser for any image type. The result arrives in onActivityResult under request
     * code 2.
     */
    public void pickImage() {

        captionView.selectAll();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, AppConstants.selectFileLabel), 2);
    }
}
