/*
 * Lists a media field's files in a RecyclerView and, when editing is allowed, appends files chosen
 * through the system document picker. onCreate reads the field and its current list from the
 * intent and sets editable, which then drives the add button, the adapter flag and the Done item.
 * Each picked file becomes a JSON item with mode "new" and a random local name, and Done
 * serialises the adapter's items back.
 */
package mobi.calrono.appsv2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DocumentHelper;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The files of a media field ("appData", current value in "data"): shown, opened, and when
 * editable added from the device's picker or deleted. Done returns the list under the field's id
 * with result code 1.
 */
public class MediaFieldActivity extends BaseActivity {
    /**
     * Request code matched in onActivityResult to recognise picker results.
     */
    private static final int PICK_MEDIA = 1;
    public boolean editable;
    public HashMap<String, Object> pendingDownloads = new HashMap<>();
    JSONObject field;
    MediaAdapter adapter;
    TextView emptyView;

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.workflowModule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_field);
        field = CalronoHelper.parseJson(getIntent().getStringExtra("appData"));
        // Editing needs isEditable true and disabled false; a missing extra falls to the read-only
        // side.
        editable = getIntent().getBooleanExtra("isEditable", false) && !getIntent().getBooleanExtra("disabled", false);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        contentHelper = new ToolbarStyler(toolbar, new DefaultTheme2(getApplicationContext()));
        emptyView = findViewById(R.id.empty);
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MediaAdapter(this, CalronoHelper.parseJsonArray(getIntent().getStringExtra("data")), !editable);
        list.setAdapter(adapter);
        View addButton = findViewById(R.id.addMedia);
        addButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_MEDIA));
        updateEmptyState();
    }

    /**
     * Called after setup and after each added file, so the empty label tracks the adapter's count.
     */
    public void updateEmptyState() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an intent without a URI adds nothing.
        if (requestCode == PICK_MEDIA && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String mime = getContentResolver().getType(uri);
            DocumentFile file = DocumentFile.fromSingleUri(this, uri);
            String name = file.getName();
            // A provider that reports no display name yields an empty name and so an empty
            // extension.
            if (name == null) name = "";
            int dot = name.lastIndexOf(".");
            // Text after the last dot, e.g. "scan.v2.pdf" gives "pdf"; "notes" gives "" and the
            // local name then gets no dot.
            String extension = dot >= 0 ? name.substring(dot + 1) : "";
            JSONObject item = new JSONObject();
            CalronoHelper.putSafe(item, "mode", "new");
            CalronoHelper.putSafe(item, "type", mime != null && mime.startsWith("image/") ? "image" : "file");
            CalronoHelper.putSafe(item, "filepath", uri.toString());
            // MediaPartHandler copies a document to localFilePath in the docs folder; MediaAdapter shows the rest.
            CalronoHelper.putSafe(item, "localFilePath", java.util.UUID.randomUUID() + (extension.isEmpty() ? "" : "." + extension));
            CalronoHelper.putSafe(item, "filename", name);
            CalronoHelper.putSafe(item, "fileExtension", extension);
            // DocumentFile.length() gives 0 when the size is unknown, so both size keys fall back
            // to zero.
            CalronoHelper.putSafe(item, "filesize", file.length());
            CalronoHelper.putSafe(item, "displyFileSize", DocumentHelper.formatFileSize(file.length()));
            CalronoHelper.putSafe(item, "local", true);
            adapter.addItem(item);
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.api_dd_list, menu);
        menu.findItem(R.id.search).setVisible(false);
        // Done appears only when editable, so a read-only screen can leave only by back
        // navigation, which sets no result.
        menu.findItem(R.id.menu_item_done).setVisible(editable);
        getContentHelper().setStyledTitle(field.optString("lbl"));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp));
        // Back finishes without setResult, so the caller receives no list.
        getContentHelper().setNavigationClickListener(view -> finish());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Result code 1 is not RESULT_OK (-1), so the caller must check for 1 explicitly.
        if (item.getItemId() == R.id.menu_item_done) {
            Intent data = new Intent();
            data.putExtra("_id", field.optString("_id"));
            // A null item list is sent as "[]" rather than omitted.
            data.putExtra("data", (adapter.items == null ? new JSONArray() : adapter.items).toString());
            setResult(1, data);
            finish();
        }
        return true;
    }
}
