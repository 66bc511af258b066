/*
 * Shows one chat conversation, sends text, link-preview, photo and free-drawing messages, and
 * keeps the shown list in step with the server and a local database cache. onCreate adds the
 * drawing fragment, wires the views through initViews and starts refreshMessages, which requests
 * history over the network or reads the cache when offline. Every server reply comes back to
 * MessageResponseHandler, keyed by the type string given to SendMessageTask; it merges rows into
 * the messages list, rebuilds dateEntries, notifies the adapter and writes the cache on a
 * background thread. A sent message is first appended locally with a temp_id, and the send reply
 * swaps that row for the server copy. NewMessageReceiver turns new-message broadcasts into fetches
 * of only the ids not yet in the list.
 */
package mobi.calrono.app.systemapps.messaging;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.CardHost;
import mobi.calrono.app.LinkPreviewCard;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.ExpandCollapseAnimation;
import mobi.calrono.app.leavemanagement.ViewResizeAnimation;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.NetworkStateReceiver;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.camera.CameraActivity;
import mobi.calrono.appsv2.theme.GreyTheme;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailedConversation extends BaseActivity implements CardHost {


    /**
     * One day label for one row of messages, kept both as the dd MMM yyyy text and as the
     * milliseconds parsed back from that text. rebuildDateEntries creates exactly one per list
     * entry, so dateEntries.get(i) belongs to messages.get(i).
     */
    public class DateEntry {
        long timeInMillis;
        String dateLabel;

        DateEntry(long timeInMillis, String dateLabel) {
            this.timeInMillis = timeInMillis;
            this.dateLabel = dateLabel;
        }
    }

    /**
     * Static, so every instance of this activity shares it and it can be read without an instance.
     * rebuildDateEntries replaces it with a new list each time rather than clearing the old one.
     */
    static ArrayList<DateEntry> dateEntries = new ArrayList<>();

    /**
     * Set true in onResume and false in onPause, so it is true only while this screen is in the
     * foreground.
     */
    public static boolean isVisible = false;
    /**
     * Mirrors conversationId whenever a fetch starts or a reply assigns an id. Being static, it
     * keeps the last value after this activity finishes.
     */
    public static String currentConversationId = null;

    /**
     * user is parsed from the "user" intent extra in initViews. contactDetails is filled on a
     * background thread by loadContactDetails and stays null when the repository has no record.
     */
    JSONObject user, contactDetails;
    /**
     * Backing list of the adapter, oldest first: sent and newly received rows are appended at the
     * end, older pages are inserted at index 0. Index 0 may hold an isTopItem marker object that
     * has no "at" or "_id".
     */
    private ArrayList<JSONObject> messages = new ArrayList<>();
    /**
     * Null when the screen is opened for a user with no conversation yet. The first send reply or
     * conversation reply fills it in, and fetches and sends then address the conversation instead
     * of the user.
     */
    private String conversationId = null;
    /**
     * Keeps a single scroll-triggered page request in flight: the scroll listener clears it before
     * fetching and a conversation reply sets it back.
     */
    private boolean canLoadMore = true;
    /**
     * Set once an empty page comes back; after that, scrolling to the top no longer asks for older
     * messages.
     */
    private boolean reachedStart = false;
    private MessagesAdapter messageAdapter;
    private LinearLayoutManager layoutManager;
    private NewMessageReceiver newMessageReceiver;
    private IntentFilter newMessageFilter;

    private AppDatabase repository;
    private NetworkStateReceiver connectivityReceiver;
    private IntentFilter connectivityFilter;

    private ImageView cameraButton, galleryButton, showOptionsButton;
    protected ImageView freeDrawButton;

    Bitmap drawBitmap;
    Canvas drawCanvas;
    Paint drawPaint = new Paint();
    ImageView freeDrawView;

    /**
     * hasDrawing decides whether send is enabled while the drawing panel is open and is cleared by
     * clearDrawing. footerExpanded tracks that panel. optionsExpanded is flipped only when an
     * expandOptions animation ends.
     */
    boolean hasDrawing, footerExpanded, optionsExpanded;

    RelativeLayout optionsContainer, footer;
    LinearLayout freeDrawLayout;

    /**
     * Display width in pixels, read in onCreate; clearDrawing sizes its bitmap from it, so it must
     * be set before any clear.
     */
    int  screenWidth;

    ImageView  clearButton, thinButton, mediumButton, thickButton;

    Uri imageUri;

    FragmentTransaction fragmentTransaction;

    FragmentManager fragmentManager;

    FreeDrawFragment drawFragment;

    private Toolbar toolbar;

    View cardView;
    private ImageView sendButton;
    ImageView closeCardButton;
    private EditText messageInput;
    private TextView freeDrawTitle;
    LinkPreviewCard cardController;
    GreyTheme theme;
    RecyclerView recyclerView;
    InputTextView authorName, authorDesignation;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout headerAuthorBlock, profilePic;
    MenuItem copyMenuItem, phoneMenuItem;

    View.OnClickListener messageFieldClickListener = view -> onMessageFieldClick(view);

    View.OnFocusChangeListener messageFocusListener = (view, hasFocus) -> onMessageFocusChanged(view, hasFocus);

    /**
     * Hiding the card also drops the link preview from the next send, because sendMessage attaches
     * URL metadata only while the card is visible.
     */
    View.OnClickListener closeCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cardView.setVisibility(View.GONE);
        }
    };

    /**
     * Asks for the camera permission first; request code 121 is picked up in
     * onRequestPermissionsResult, which then opens the camera. The photo comes back to
     * onActivityResult under request code 1.
     */
    View.OnClickListener cameraClickListener =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 121 is the request code handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(DetailedConversation.this, new String[]{Manifest.permission.CAMERA}, 121);
            } else {
                Intent cameraIntent = new Intent(DetailedConversation.this, CameraActivity.class);
                startActivityForResult(cameraIntent, 1);
            }
        }
    };

    View.OnClickListener galleryClickListener = view -> onGalleryClick(view);

    /**
     * Color resource ids, not color values; each is resolved with ContextCompat.getColor before
     * use. selectedColorIndex indexes this array, so it must stay between 0 and 6.
     */
    int[] penColors = {R.color.freedraw_orange, R.color.freedraw_purple, R.color.freedraw_blue, R.color.freedraw_green, R.color.freedraw_yellow, R.color.freedraw_red, R.color.freedraw_partial_black};

    Point displaySize = new Point();

    int selectedColorIndex = 0;

    /**
     * One of "thin", "medium" or "thick", naming the pen-size button that is currently tinted.
     * resetPenColors reads it to grey that button out, so it must be updated after resetPenColors
     * runs, as the size listeners do.
     */
    String penSize = "thin";

    /**
     * Toggles the drawing panel. Closing brings back the text field and bases send on the typed
     * text. Opening hides the text field behind the drawing title, bases send on hasDrawing,
     * closes the options row if it is open, and slides the panel from 0 to 200 dp.
     */
    View.OnClickListener freeDrawClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(footerExpanded){
                crossFade(freeDrawTitle, messageInput);

                freeDrawTitle.setVisibility(View.GONE);
                messageInput.setCursorVisible(true);
                updateSendState();

                // Runs the options resize with a 0 dp offset and turns the arrow from 0 to 180
                // degrees; when that animation ends, expandOptions flips optionsExpanded.
                expandOptions(optionsContainer, 0);
                rotateShowButton(0, 180);
                messageInput.setSingleLine(true);
                slideFooter(freeDrawLayout, 0, 200);
                footer.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.pure_white));
                footerExpanded = false;

            }else {
                // While the panel is open, send depends on whether something is drawn, not on the
                // text field.
                toggleSendState();
                crossFade(messageInput, freeDrawTitle);

                freeDrawTitle.setVisibility(View.VISIBLE);
                messageInput.setCursorVisible(false);
                messageInput.setSingleLine(false);
                // The options row is closed with a -80 dp offset only when it is open, so the
                // arrow turns back only in that case.
                if(optionsExpanded){
                    expandOptions(optionsContainer, -80);
                    rotateShowButton(180, 360);
                }
                slideFooter(freeDrawLayout, 200, 0);
                footer.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.footerBackground));

                footerExpanded = true;

            }

            // Runs on both branches, so the keyboard is hidden whether the panel opens or closes.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(sendButton.getWindowToken(), 0);
        }
    };

    View.OnClickListener clearClickListener = view -> onClearClick(view);

    /**
     * setXfermode(null) puts the paint back to plain drawing in case another transfer mode was
     * set. Widths are 7, 10 and 15 pixels for thin, medium and thick; each listener greys the
     * previous size button before tinting its own with the current pen color.
     */
    View.OnClickListener thinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            drawPaint.setXfermode(null);
            drawPaint.setStrokeWidth(7);
            resetPenColors();
            thinButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), penColors[selectedColorIndex]));
            penSize = "thin";
        }
    };

    View.OnClickListener mediumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            drawPaint.setXfermode(null);
            drawPaint.setStrokeWidth(10);
            resetPenColors();
            mediumButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), penColors[selectedColorIndex]));
            penSize = "medium";
        }
    };

    View.OnClickListener thickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            drawPaint.setXfermode(null);
            drawPaint.setStrokeWidth(15);
            resetPenColors();
            thickButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), penColors[selectedColorIndex]));
            penSize = "thick";
        }
    };

    /**
     * Opening the options row makes the input single-line, hides the link card, expands the row
     * with a 0 dp offset, turns the arrow, puts the caret at the end of the text and closes the
     * drawing panel if it is open. Closing uses a -120 dp offset, turns the arrow back and bases
     * send on the text again.
     */
    View.OnClickListener showOptionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(!optionsExpanded){
                messageInput.setSingleLine(true);

                // Hiding the card here means a pending link preview is not sent with the next
                // message.
                if (cardView.getVisibility() == View.VISIBLE) {
                    cardView.setVisibility(View.GONE);
                }

                expandOptions(optionsContainer, 0);
                rotateShowButton(0, 180);

                messageInput.setSelection(messageInput.getText().length());

                if(footerExpanded){
                    slideFooter(freeDrawLayout, 0, 200);
                    footerExpanded = false;
                    crossFade(freeDrawTitle, messageInput);
                    freeDrawTitle.setVisibility(View.GONE);
                    messageInput.setCursorVisible(true);
                    footer.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.pure_white));
                }
            }else {
                expandOptions(optionsContainer, -120);
                rotateShowButton(180, 360);
                crossFade(freeDrawTitle, messageInput);
                messageInput.setCursorVisible(true);
                updateSendState();
            }
        }
    };

    private void onMessageFieldClick(View view){
        // Tapping the text field closes whichever footer panel is open; the focus listener below
        // does the same when the field gains focus.
        collapseOptions();
    }

    private void onMessageFocusChanged(View view, boolean b){
        if(b) collapseOptions();
    }

    /**
     * Opens the system picker for images only when write-storage permission is held, else asks for
     * it under request code 181. The pick returns under request code 2 and goes on to
     * MsgImageActivity. onRequestPermissionsResult handles only code 121, so after this grant the
     * picker opens on the next tap.
     */
    private void onGalleryClick(View view) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, AppConstants.selectFileLabel), 2);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 181);
        }
    }

    private void onClearClick(View view) {
        // Disables send because a blank canvas has nothing to send while the drawing panel is
        // open.
        clearDrawing();
        disableSend();
    }

    /**
     * An empty result leaves the current list in place. Otherwise the field's list takes these
     * items and the date entries are rebuilt from it.
     */
    private void showMessages(ArrayList messages) {
        // The field keeps the same list instance, so an adapter built on it sees the new contents
        // without being rebuilt.
        if (messages.size() == 0) return;

        this.messages.clear();
        this.messages.addAll(messages);

        // A new adapter gets images and date entries from refreshAdapter before setAdapter, so its
        // first bind already has them. With an existing adapter the same refresh runs, then a full
        // rebind.
        if (messageAdapter == null) {
            messageAdapter = new MessagesAdapter(this.messages, this, accountDetails);
            refreshAdapter();

            recyclerView.setAdapter(messageAdapter);
        } else {
            refreshAdapter();
            messageAdapter.notifyDataSetChanged();
        }
    }

    private void loadMessagesFromDb() {
        // Runs on the thread started by loadOffline; the result goes to the UI thread because
        // showMessages touches the adapter and RecyclerView.
        ArrayList messages = repository.getCachedConversation(this.conversationId);

        this.runOnUiThread(() -> showMessages(messages));
    }

    /**
     * Builds the message from the open drawing panel and the link card. A drawing is saved and the
     * canvas cleared only when something is drawn and the panel is open. sendMessage reads text
     * from this object's "text" key when it carries images, and this method never sets that key,
     * so the text field is not read for a drawing message.
     */
    private void onSendClick(View view) {
        JSONObject msg = new JSONObject();

        if (hasDrawing && footerExpanded) {
            JSONArray images = new JSONArray();

            images.put(drawFragment.saveImage());

            CalronoHelper.putSafe(msg, "images", images);

            drawFragment.clearCanvas();
        }

        // Attaching the metadata here is not enough to send it: sendMessage also requires the card
        // to be visible.
        if (cardController.toJson() != null)
            CalronoHelper.putSafe(msg, AppConstants.urlMetadataKey, cardController.toJson());

        sendMessage(msg);
    }

    private void saveMessage(JSONObject msg) {
        // Called on a background thread by persistMessageAsync. The whole request body is stored
        // as pending under the current account id before the send request runs.
        repository.insertPendingConversation(msg, accountDetails.optString("accountId"));
    }

    /**
     * Closes whichever footer panel is open, drawing first. Closing the drawing panel also runs
     * collapseOptionsAnim with -120 dp, which does not change optionsExpanded. If only the options
     * row is open, expandOptions with -120 dp closes it and turns the arrow back.
     */
    private void collapseOptions() {
        updateSendState();
        if (footerExpanded) {
            slideFooter(freeDrawLayout, 0, 200);
            footerExpanded = false;

            collapseOptionsAnim(optionsContainer, -120);

            crossFade(freeDrawTitle, messageInput);

            messageInput.setSingleLine(false);
            messageInput.setMaxLines(5);

            freeDrawTitle.setVisibility(View.GONE);

            footer.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.pure_white));

            messageInput.setCursorVisible(true);
        } else if (optionsExpanded) {
            messageInput.setSingleLine(true);
            expandOptions(optionsContainer, -120);
            rotateShowButton(180, 360);
        }
    }

    private void loadOffline() {
        // Without a conversation id there is no cached conversation to look up, so the list stays
        // as it is.
        if (conversationId == null) return;

        // The database read runs on its own thread; loadMessagesFromDb passes the rows to the UI
        // thread.
        new Thread(() -> {
            loadMessagesFromDb();
        }).start();
    }

    private void bindUserHeader() {
        authorName.setText(user.optString("name"));
        authorDesignation.setText(user.optString("designations"));

        // The picture is requested at 40 dp, converted to pixels for this screen.
        FeedViewUtils.bindProfilePicWithLoader(profilePic, user, CalronoHelper.dpToPx(40, this));
    }

    /**
     * Greys out only the button named by penSize; any other value changes nothing.
     */
    private void resetPenColors() {
        switch (penSize) {
            case "medium":
                mediumButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.disabled_pen_color));
                break;
            case "thin":
                thinButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.disabled_pen_color));
                break;
            case "thick":
                thickButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.disabled_pen_color));
                break;
        }
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // dy below zero means the user is scrolling up, and position 0 being visible means
                // the top is shown. canLoadMore is cleared before the request so later scroll
                // events do not repeat it. fetchMessages returns early when the list is empty, and
                // canLoadMore then stays false until a conversation reply sets it back.
                if (dy < 0 && layoutManager.findFirstVisibleItemPosition() == 0 && canLoadMore && !reachedStart) {
                    canLoadMore = false;

                    fetchMessages(true);
                }
            }
        });
    }

    private void saveMessagesAsync() {
        // The list is copied and the id captured on the calling thread, so the background write
        // does not see rows that the UI thread adds or removes later.
        if (conversationId == null || messages.isEmpty()) return;
        ArrayList<JSONObject> snapshot = new ArrayList<>(messages);
        String id = conversationId;

        new Thread(() -> repository.saveCachedConversation(snapshot, id)).start();
    }

    private void setupSendButton() {
        sendButton.setOnClickListener(view -> onSendClick(view));
    }

    /**
     * Back closes one layer at a time: first the drawing panel, then message selection mode, and
     * only then does the screen send its result and finish.
     */
    private void onBackNavigation() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sendButton.getWindowToken(), 0);

        // Restores the footer and a multi-line input of at most 5 lines with the caret at the end,
        // then bases send on the text.
        if (footerExpanded) {
            slideFooter(freeDrawLayout, 0, 200);
            unfadeAnimation(footer);
            footerExpanded = false;

            collapseOptionsAnim(optionsContainer, -120);
            crossFade(freeDrawTitle, messageInput);

            messageInput.setSingleLine(false);
            messageInput.setMaxLines(5);
            messageInput.setSelection(messageInput.getText().length());

            freeDrawTitle.setVisibility(View.GONE);

            footer.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.pure_white));
            messageInput.setCursorVisible(true);
            updateSendState();
        } else {
            // Leaving selection mode clears the selected set and rebinds every row so their
            // selection state is redrawn, then hides the copy action.
            if (messageAdapter.selectionMode) {
                messageAdapter.selectedMessages.clear();
                messageAdapter.notifyDataSetChanged();
                messageAdapter.selectionMode = false;
                copyMenuItem.setVisible(false);
            } else {
                // The broadcast goes out before finish so it carries the list as it is now; the
                // exit transition follows finish.
                this.sendBackResult();
                finish();
                exitMessaging();
            }
        }
    }

    private void onNavigationClick(View view) {
        onBackNavigation();
    }

    private void setupNavigation() {
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
    }

    /**
     * Posts a send request whose body holds the user id, the time zone, the messages array and
     * either a one-element "to" list with the other user's id or the conversation_id. For example,
     * with no conversation yet, to holds just user._id.
     */
    private void sendMessages(JSONArray messages) {
        MessageResponseHandler responseHandler = new MessageResponseHandler();
        String apiUrl = PendingMessageSender.SEND_URL;

        String time_zone = FeedViewUtils.getTimeZoneId();

        JSONObject body = new JSONObject();

        CalronoHelper.putSafe(body, AppConstants.userIdKey, accountDetails.optString("userId"));

        if (conversationId == null) {
            String to = user.optString("_id");

            ArrayList<String> toList = new ArrayList<>();

            toList.add(to);

            CalronoHelper.putSafe(body, "to", new JSONArray(toList));
        } else {
            CalronoHelper.putSafe(body, "conversation_id", conversationId);
        }

        CalronoHelper.putSafe(body, "time_zone", time_zone);
        CalronoHelper.putSafe(body, "messages", messages);

        // The body is stored as pending on a background thread before the request starts; the
        // pending entries are removed by storeMessages once a send reply confirms the messages.
        persistMessageAsync(body);

        // The reply comes back to MessageResponseHandler under the type "send message request".
        new SendMessageTask(this, apiUrl, body, "send message request", responseHandler, true, accountDetails.optString("accountId")).execute();
    }

    /**
     * Builds one DateEntry per list entry so indices line up with messages. Rows with an "_id"
     * came from the server and are parsed by DateUtils2. Rows without one were created locally by
     * sendMessage in dd-MM-yyyy HH:mm:ss form and are reformatted to dd MMM yyyy.
     */
    private void rebuildDateEntries() {
        dateEntries = new ArrayList<>();

        for (int i = 0; i < messages.size(); i++) {
            JSONObject item = messages.get(i);
            // The isTopItem marker has no date of its own, so it takes the date of the message
            // after it. The marker is added at index 0 only when the list already held a message,
            // so i + 1 exists then.
            if (item.optBoolean("isTopItem")) {
                JSONObject current = messages.get(i + 1);
                String dateStr = current.optString("at");

                if (current.has("_id")) {
                    dateStr = DateUtils2.parseAndFormat(dateStr, "dd MMM yyyy");
                } else {
                    String pushFormat = "dd-MM-yyyy HH:mm:ss";
                    dateStr = CalronoHelper.reformatDateStr(dateStr, pushFormat, "dd MMM yyyy");
                }

                Calendar date = CalronoHelper.parseCalendar(dateStr, "dd MMM yyyy");
                dateEntries.add(new DateEntry(date.getTimeInMillis(), dateStr));
            } else {
                String dateStr = item.optString("at");

                if (item.has("_id")) {
                    dateStr = DateUtils2.parseAndFormat(dateStr, "dd MMM yyyy");
                } else {
                    String pushFormat = "dd-MM-yyyy HH:mm:ss";
                    dateStr = CalronoHelper.reformatDateStr(dateStr, pushFormat, "dd MMM yyyy");
                }

                Calendar date = CalronoHelper.parseCalendar(dateStr, "dd MMM yyyy");
                dateEntries.add(new DateEntry(date.getTimeInMillis(), dateStr));
            }
        }
    }

    /**
     * Requests a page of messages. A scroll request adds "sequence", the _id of the oldest loaded
     * message. The URL and reply type depend on the "conversation_page_entry_point" intent extra.
     */
    private void fetchMessages(boolean isScrolled) {
        String origin = getIntent().getStringExtra("conversation_page_entry_point");
        String to = null, apiUrl = null, id = null;
        JSONObject jsonBody = new JSONObject();

        CalronoHelper.putSafe(jsonBody, AppConstants.userIdKey, accountDetails.optString("userId"));

        if (isScrolled) {
            if (messages == null || messages.size() <= 0) return;

            // Index 0 is a real message here: the isTopItem marker is only added together with
            // reachedStart, which stops scroll fetches.
            JSONObject lastMessage = messages.get(0);
            id = lastMessage.optString("_id");

            CalronoHelper.putSafe(jsonBody, "sequence", id);
        }

        MessageResponseHandler responseHandler = new MessageResponseHandler();

        // Scroll fetches and opens from the inbox or a notification address the conversation URL
        // with conversationId appended. Opening from user selection posts the other user's id in
        // "users" instead. For any other origin the URL and the reply type stay null.
        if (isScrolled || origin.equals("entry_point_inbox") || origin.equals("entry_point_notification")) {
            id = conversationId;

            currentConversationId = conversationId;

            to = "conversation messages request";

            apiUrl = PendingMessageSender.CONVERSATIONS_URL + id + "/";
        } else if (origin.equals("entry_point_select_user")) {
            id = user.optString("_id");

            ArrayList<String> toList = new ArrayList<>();

            toList.add(id);

            CalronoHelper.putSafe(jsonBody, "users", new JSONArray(toList));

            to = "selected user conversation messages request";
            apiUrl = PendingMessageSender.USER_CONVERSATION_URL;
        }

        new SendMessageTask(this, apiUrl, jsonBody, to, responseHandler, true, accountDetails.optString("accountId")).execute();
    }

    /**
     * Asks the server for specific message ids; the reply is merged under "get new messages
     * request".
     */
    private void fetchNewMessages(JSONArray ids) {
        MessageResponseHandler responseHandler = new MessageResponseHandler();
        String url = PendingMessageSender.GET_MESSAGES_URL;

        JSONObject jsonBody = new JSONObject();

        CalronoHelper.putSafe(jsonBody, "message_ids", ids);
        CalronoHelper.putSafe(jsonBody, AppConstants.userIdKey, accountDetails.optString("userId"));

        new SendMessageTask(this, url, jsonBody, "get new messages request", responseHandler, true, accountDetails.optString("accountId")).execute();
    }

    /**
     * Used when the drawing panel opens: send is enabled only if something has already been drawn.
     */
    private void toggleSendState() {
        if (hasDrawing) {
            enableSend();
        } else {
            disableSend();
        }
    }

    private void applyTextColors() {
        authorName.setTextColor(theme.primaryTextColor);
        authorDesignation.setTextColor(theme.primaryTextColor);
    }

    /**
     * Tells other screens about the newest message when leaving. The last list entry is the newest
     * because sends and new messages are appended. The broadcast carries that message, its time,
     * the user, the conversation id and the account id, and setPackage keeps it inside this app.
     */
    private void sendBackResult() {
        // Nothing is broadcast for an empty conversation.
        if (messages == null || messages.size() == 0) return;

        JSONObject responseBody = new JSONObject();

        JSONObject lastMessage = messages.get(messages.size() - 1);
        String lastMessageAt = lastMessage.optString("at");

        CalronoHelper.putSafe(responseBody, "at", lastMessageAt);
        CalronoHelper.putSafe(responseBody, "message", lastMessage);
        CalronoHelper.putSafe(responseBody, "user", user);
        CalronoHelper.putSafe(responseBody, "_id", conversationId);

        CalronoHelper.putSafe(responseBody, "accountId", accountDetails.optString("accountId"));

        Intent broadcastIntent = new Intent();

        broadcastIntent.putExtra("latest_message_json", responseBody.toString());
        broadcastIntent.setAction("conversation_back_click_action");
        broadcastIntent.setPackage(getPackageName());

        sendBroadcast(broadcastIntent);
    }

    private void persistMessagesAsync(JSONArray messages) {
        // Runs storeMessages on its own thread with the confirmed messages from a send reply.
        new Thread(() -> this.storeMessages(messages)).start();
    }

    /**
     * Looks up the contact record on the shared AsyncTask pool. The phone action is shown on the
     * UI thread only when a record exists and the menu has already been prepared. If the menu is
     * not prepared yet, phoneMenuItem is null and the item keeps the visibility from the menu
     * resource.
     */
    private void loadContactDetails() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                contactDetails = repository.getUser(user.optString("_id"));

                if (contactDetails != null && phoneMenuItem != null) {
                    runOnUiThread(() -> phoneMenuItem.setVisible(true));
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the fade-in, slide-right screen transition right after finish.
     */
    private void exitMessaging() {
        TransitionUtil.fadeInSlideRight(this);
    }

    private void persistMessageAsync(JSONObject msg) {
        new Thread(() -> this.saveMessage(msg)).start();
    }

    /**
     * Requires messageAdapter to be non-null. It hands the full list to the adapter as "new"
     * images, then rebuilds the date entries, so it must run before any rebind.
     */
    private void refreshAdapter() {
        JSONArray messagesJSONArray = new JSONArray(messages);

        messageAdapter.addImages("new", messagesJSONArray);

        rebuildDateEntries();
    }

    /**
     * Stores the trimmed text as the draft for this conversation id, which is still null for a
     * conversation not yet created. initViews reads the draft back with the same id.
     */
    private void saveDraft() {
        String msg = messageInput.getText().toString();
        msg = CalronoHelper.trimToNull(msg);
        this.repository.saveDraftedMessage(msg, this.conversationId);
    }

    private void addMessageWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank text disables send unless the drawing panel is open. Otherwise send is
                // enabled only when the length changes: typing one letter gives before 0 and count
                // 1, so it enables, while replacing one letter with one leaves the state alone.
                if (s.toString().trim().equals("") && !footerExpanded) {
                    disableSend();
                } else if (before - count != 0) {
                    enableSend();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Order matters here: user is parsed before loadContactDetails reads its id, repository must
     * already be set by onCreate for the contact and draft lookups, and conversationId is read
     * before the draft that is keyed by it.
     */
    private void initViews() {
        this.user = CalronoHelper.parseJson(getIntent().getStringExtra("user"));

        loadContactDetails();

        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);

        recyclerView = findViewById(R.id.conversation_list);

        LinearLayout paintColors = findViewById(R.id.paintColors);

        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom of the screen when the
        // list is shorter than the view.
        layoutManager.setStackFromEnd(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter is created on the same list instance that later code fills, so showMessages
        // normally takes its second branch.
        messageAdapter = new MessagesAdapter(this.messages, this, accountDetails);

        recyclerView.setAdapter(messageAdapter);

        cardView = findViewById(R.id.cardView);
        closeCardButton = findViewById(R.id.closeCard);
        cardController = new LinkPreviewCard(cardView, this);
        cardController.showCloseButton();
        closeCardButton.setOnClickListener(closeCardListener);

        // The sticky-headers decoration takes its headers from messageAdapter.
        com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration stickyHeadersAdapter = new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(messageAdapter);
        recyclerView.addItemDecoration(stickyHeadersAdapter);

        freeDrawView = (ImageView) findViewById(R.id.freeDraw);
        RelativeLayout freeDrawContainer = (RelativeLayout) findViewById(R.id.freeDrawContainer);
        freeDrawLayout = (LinearLayout) findViewById(R.id.freeDrawLayout);
        footer = (RelativeLayout) findViewById(R.id.footer);
        cameraButton = (ImageView) findViewById(R.id.cameraImagePick);
        galleryButton = (ImageView) findViewById(R.id.galleryImagePick);
        freeDrawButton = (ImageView) findViewById(R.id.freeDrawPick);
        showOptionsButton = (ImageView) findViewById(R.id.showHideOptions);
        optionsContainer = (RelativeLayout) findViewById(R.id.optionsContainer);
        optionsContainer.setTag(false);

        cameraButton.setOnClickListener(cameraClickListener);
        galleryButton.setOnClickListener(galleryClickListener);
        freeDrawButton.setOnClickListener(freeDrawClickListener);
        showOptionsButton.setOnClickListener(showOptionsClickListener);

        clearButton = (ImageView) findViewById(R.id.clear);
        thinButton = (ImageView) findViewById(R.id.thin);
        mediumButton = (ImageView) findViewById(R.id.medium);
        thickButton = (ImageView) findViewById(R.id.thick);

        clearButton.setOnClickListener(clearClickListener);
        thinButton.setOnClickListener(thinClickListener);
        mediumButton.setOnClickListener(mediumClickListener);
        thickButton.setOnClickListener(thickClickListener);

        sendButton = findViewById(R.id.send_btn);
        profilePic = findViewById(R.id.profile_pic);
        authorName = findViewById(R.id.author_name);
        authorDesignation = findViewById(R.id.author_designation);
        messageInput = findViewById(R.id.message);
        freeDrawTitle = findViewById(R.id.freeDrawTitle);

        // Send starts disabled for an empty field. A draft set later in this method fires the text
        // watcher, which turns send back on.
        if (messageInput.getText().toString().equals("")) sendButton.setEnabled(false);

        messageInput.setOnClickListener(messageFieldClickListener);

        cardController.watchInput(messageInput);

        messageInput.setOnFocusChangeListener(messageFocusListener);

        addMessageWatcher();

        newMessageReceiver = new NewMessageReceiver();
        newMessageFilter = new IntentFilter();

        newMessageFilter.addAction("new_message_notification_action");

        // Registered here and unregistered in onDestroy, so new-message broadcasts are handled
        // while the activity exists, even when it is in the background.
        AppUtils.registerNotExported(this, newMessageReceiver, newMessageFilter);

        conversationId = getIntent().getStringExtra("conversation_id");

        String draftedMessage = this.repository.getDraftMessage(conversationId);
        if (draftedMessage != null) messageInput.setText(draftedMessage);

        swipeRefresh = findViewById(R.id.swipe_refresh);

        swipeRefresh.setColorSchemeResources(R.color.swipe_refresh);
        // The swipe gesture is off; the refresh indicator only serves as a loading spinner, which
        // every server reply stops.
        swipeRefresh.setEnabled(false);

        // Posting defers the first load until the view is attached, by which time onCreate has
        // finished its setup.
        swipeRefresh.post(() -> refreshMessages());

        headerAuthorBlock = findViewById(R.id.header_author_block);

        headerAuthorBlock.setOnClickListener(view -> onHeaderClick(view));

        // Registered in onResume and unregistered in onPause.
        connectivityReceiver = new NetworkStateReceiver(this, R.id.root_layout, null);
        connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    private void onHeaderClick(View view) {
        // Hands the displayed user and the account id to CalronoHelper.saveRecord.
        CalronoHelper.saveRecord(this, this.user, accountDetails.optString("accountId"));
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.messagesModule;
    }

    private void storeMessages(JSONArray messages) {
        // Removes from the pending table the messages that a send reply has confirmed.
        repository.deletePendingConversationMessages(messages);
    }

    /**
     * Offline, the list comes from the cache. Online, the spinner is shown and the first page is
     * fetched.
     */
    private void refreshMessages() {
        boolean isNetworkConnected = CalronoHelper.isNetworkConnected(this);

        if (!isNetworkConnected) {
            this.loadOffline();
        } else {
            swipeRefresh.setRefreshing(true);
            this.fetchMessages(false);
        }
    }

    /**
     * Runs the same resize as expandOptions (120 dp, 40 dp and the given offset in dp) for 200 ms,
     * with fillAfter keeping the end state. It has no end listener, so optionsExpanded is not
     * changed.
     */
    public void collapseOptionsAnim(View view, int value) {
        view.clearAnimation();

        Animation visibilityAnimation = new ViewResizeAnimation(
                view,
                CalronoHelper.dpToPx(120, getApplicationContext()),
                CalronoHelper.dpToPx(40, getApplicationContext()),
                0,
                0,
                CalronoHelper.dpToPx(value, getApplicationContext()),
                false
        );
        visibilityAnimation.setFillAfter(true);
        visibilityAnimation.setDuration(200);

        view.startAnimation(visibilityAnimation);
    }

    /**
     * Resizes the options row and flips optionsExpanded when the 200 ms animation ends, so callers
     * decide between opening and closing through the offset they pass. Because the flag changes
     * only at the end, a second tap during the animation still sees the old value.
     */
    public void expandOptions(View view, int value) {
        view.clearAnimation();

        Animation visibilityAnimation = new ViewResizeAnimation(
                view,
                CalronoHelper.dpToPx(120, getApplicationContext()),
                CalronoHelper.dpToPx(40, getApplicationContext()),
                0,
                0,
                CalronoHelper.dpToPx(value, getApplicationContext()),
                false
        );
        visibilityAnimation.setFillAfter(true);
        visibilityAnimation.setDuration(200);
        visibilityAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the row closes and the drawing panel is also closed, the input goes back to
                // multi-line, at most 5 lines, with the caret at the end of the text.
                if (optionsExpanded) {
                    optionsExpanded = false;
                    if (!footerExpanded) {
                        messageInput.setSingleLine(false);
                        messageInput.setMaxLines(5);
                        messageInput.setSelection(messageInput.getText().length());
                    }
                } else {
                    optionsExpanded = true;
                }
            }

            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(visibilityAnimation);
    }

    //rotate show button
    public void rotateShowButton(int start, int end) {
        showOptionsButton.clearAnimation();

        // Pivots on the button's centre; fillAfter keeps the final angle, so 0 to 180 leaves the
        // arrow turned and 180 to 360 brings it back.
        RotateAnimation rotate = new RotateAnimation(start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setFillAfter(true);
        rotate.setDuration(200);
        showOptionsButton.setAnimation(rotate);
    }

    /**
     * Animates the view between two heights given in dp, for example 0 to 200 dp to open the
     * drawing panel and 200 to 0 to close it.
     */
    public void slideFooter(View view, int from, int to) {
        view.clearAnimation();

        Animation slideFooterAnimation = new ExpandCollapseAnimation(
                view,
                CalronoHelper.dpToPx(from, getApplicationContext()),
                CalronoHelper.dpToPx(to, getApplicationContext()),
                false
        );

        slideFooterAnimation.setFillAfter(true);
        slideFooterAnimation.setDuration(200);

        view.startAnimation(slideFooterAnimation);
    }

    /**
     * Appends a local copy of the message at once, then posts it. An image message takes its
     * caption from msg's "text" key. A text message reads the input field and keeps link metadata
     * only while the card is visible. Nothing happens when there is neither text nor images.
     */
    public void sendMessage(JSONObject msg) {
        JSONArray images = null;
        String text = null;
        JSONObject urlMetadata = null;

        if (msg.has("images")) {
            images = msg.optJSONArray("images");
            text = msg.optString("text");
        } else {
            if (msg.has(AppConstants.urlMetadataKey) && cardView.getVisibility() == View.VISIBLE)
                urlMetadata = msg.optJSONObject(AppConstants.urlMetadataKey);

            text = messageInput.getText().toString();
        }

        text = CalronoHelper.trimToNull(text);

        if (text == null && images == null) return;

        Calendar datetime = Calendar.getInstance();
        // The local time is written in dd-MM-yyyy HH:mm:ss form; rebuildDateEntries reads that
        // form for rows without an "_id".
        String at = CalronoHelper.formatCalendar(datetime, "dd-MM-yyyy HH:mm:ss");

        JSONObject newMessage = new JSONObject();

        CalronoHelper.putSafe(newMessage, "at", at);
        CalronoHelper.putSafe(newMessage, "from", accountDetails.optString("userId"));
        CalronoHelper.putSafe(newMessage, "to", user.optString("_id"));

        if (images != null) {
            CalronoHelper.putSafe(newMessage, "images", images);
            CalronoHelper.putSafe(newMessage, "text", text);
            CalronoHelper.putSafe(newMessage, "type", "image");
        } else {
            if (urlMetadata != null && cardView.getVisibility() == View.VISIBLE)
                CalronoHelper.putSafe(newMessage, AppConstants.urlMetadataKey, urlMetadata);

            CalronoHelper.putSafe(newMessage, "text", text);
            CalronoHelper.putSafe(newMessage, "type", "text");
            // The text field is cleared only for text messages, so a caption typed before picking
            // an image stays.
            messageInput.getText().clear();
        }

        // The current time in milliseconds, as a string, is the temp_id; the send reply looks for
        // it to replace this local row with the server copy.
        String temporaryId = Calendar.getInstance().getTimeInMillis() + "";
        CalronoHelper.putSafe(newMessage, "temp_id", temporaryId);

        // Dates are rebuilt before the insert is notified so the new row's date entry exists when
        // it is bound.
        messages.add(newMessage);
        rebuildDateEntries();

        messageAdapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
        this.disableSend();

        // This local array shadows the messages field from here to the end of the method. It holds
        // only the fields the server needs: images or text, link metadata and temp_id.
        JSONArray messages = new JSONArray();
        JSONObject messageObj = new JSONObject();

        if (images != null) {
            CalronoHelper.putSafe(messageObj, "images", images);
            CalronoHelper.putSafe(messageObj, "text", text);
        } else {
            // The link card is hidden once its metadata is taken, so the next message does not
            // reuse it.
            if (urlMetadata != null && cardView.getVisibility() == View.VISIBLE) {
                CalronoHelper.putSafe(messageObj, AppConstants.urlMetadataKey, urlMetadata);
                cardView.setVisibility(View.GONE);
            }

            CalronoHelper.putSafe(messageObj, "text", text);
        }

        CalronoHelper.putSafe(messageObj, "temp_id", temporaryId);

        messages.put(messageObj);

        sendMessages(messages);
    }

    /**
     * Fades the given view out over 200 ms; when it ends, footer is hidden whatever view was
     * passed.
     */
    public void fadeAnimation(View view) {
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(view, "alpha", 1f, 0f)
                .setDuration(200);

        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                footer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Enables send for any non-empty text, including only spaces, which the text watcher would
     * disable.
     */
    public void updateSendState() {
        if (messageInput.getText().toString().equals("")) {
            disableSend();
        } else {
            enableSend();
        }
    }

    /**
     * Replaces the canvas with a new white ARGB_8888 bitmap sized screen width minus 30 dp by 170
     * dp, and clears hasDrawing. screenWidth must be set first.
     */
    public void clearDrawing() {
        drawBitmap = Bitmap.createBitmap(screenWidth - CalronoHelper.dpToPx(30, getApplicationContext()), CalronoHelper.dpToPx(170, getApplicationContext()), Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(drawBitmap);
        drawCanvas.drawColor(Color.WHITE);
        freeDrawView.setImageBitmap(drawBitmap);
        hasDrawing = false;
    }

    /**
     * Needs toolbar and the text views from initViews. contentHelper set here is later used by
     * onCreateOptionsMenu to style the menu.
     */
    public void setupToolbarTheme() {
        theme = new GreyTheme(this);
        contentHelper = new ToolbarStyler(toolbar, theme);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.hubambiguous_icon___arrow_left));

        applyStatusBarStyle(theme.surfaceColor);

        // The light status bar flag exists from API 23 (M), so older versions keep the default
        // status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        authorName.setTypeface(theme.themeCache.getBoldFont());
        this.authorDesignation.setTypeface(theme.themeCache.getRegularFont());

        this.messageInput.setTypeface(theme.themeCache.getRegularFont());
        this.freeDrawTitle.setTypeface(theme.themeCache.getRegularFont());

        applyTextColors();
    }

    public void disableSend() {
        sendButton.setImageResource(R.drawable.hubambiguous_icon___send_blue_disabled);
        sendButton.setEnabled(false);
    }

    public void enableSend() {
        sendButton.setImageResource(R.drawable.hubambiguous_icon___send_blue);
        sendButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is a camera photo sent with an empty caption. Code 2 is a gallery pick,
        // passed with the user's name to MsgImageActivity, whose result returns as 3. Code 3 sends
        // the image URI together with the caption typed there.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    JSONObject msg = new JSONObject();
                    JSONArray images = new JSONArray();
                    Uri selectedImageUri = data.getData();

                    images.put(selectedImageUri);

                    CalronoHelper.putSafe(msg, "images", images);
                    CalronoHelper.putSafe(msg, "text", "");
                    sendMessage(msg);
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    imageUri = data.getData();

                    Intent imageIntent = new Intent(getApplicationContext(), MsgImageActivity.class);

                    imageIntent.putExtra("uri", imageUri.toString());
                    imageIntent.putExtra("userName", this.user.optString("name"));

                    startActivityForResult(imageIntent, 3);
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    JSONObject msg = new JSONObject();
                    JSONArray images = new JSONArray();
                    Uri selectedImageUri = Uri.parse(data.getExtras().get("uri").toString());
                    String message = data.getExtras().get("text").toString();

                    images.put(selectedImageUri);

                    CalronoHelper.putSafe(msg, "images", images);
                    CalronoHelper.putSafe(msg, "text", message);
                    sendMessage(msg);
                }
        }
    }

    @Override
    public void onBackPressed(){
        onBackNavigation();
    }

    /**
     * Order matters: the repository must exist before initViews, and screenWidth before any
     * clearDrawing. The drawing fragment is added to freeDrawLayout with its title, colors and
     * brush-size bars turned on, and with lessInWidth 35 and height 155.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_conversation);

        // Removes the stored message-notification stack for this account when the conversation
        // opens.
        CalronoHelper.removeMessagePref(this, "notification_messages_stack_preference", accountDetails.optString("accountId"));

        repository = AppDatabase.getInstance(getApplicationContext());

        drawFragment = new FreeDrawFragment();

        fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        Bundle bundle = new Bundle();

        bundle.putBoolean("freedrawTitleBar", true);
        bundle.putBoolean("colorsBar", true);
        bundle.putBoolean("brushSizeBar", true);

        bundle.putInt("lessInWidth", 35);
        bundle.putInt("height", 155);

        drawFragment.setArguments(bundle);

        fragmentTransaction.add(R.id.freeDrawLayout, drawFragment);
        fragmentTransaction.commit();

        getWindowManager().getDefaultDisplay().getSize(displaySize);
        screenWidth = displaySize.x;

        initViews();
        setupToolbarTheme();
        bindUserHeader();
        setupNavigation();
        setupSendButton();
        addScrollListener();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInputFromInputMethod(sendButton.getWindowToken(), 0);
    }

    /**
     * Relies on contentHelper from setupToolbarTheme, which onCreate runs before the menu is
     * built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.msg_conversation_long_press_menu, menu);
        contentHelper.styleMenu(menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the registration in initViews.
        unregisterReceiver(newMessageReceiver);
    }

    /**
     * Copy joins the selected message texts, each followed by a newline, and shows a count: with 3
     * selected the toast reads 3, then the plural "messages" string, then the "copied" string.
     * Selection is cleared whether or not anything was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_copy) {
            if (messageAdapter.selectedMessages.size() > 0) {
                String items = "";
                Iterator<String> iterator = messageAdapter.selectedMessages.values().iterator();

                while (iterator.hasNext()) {
                    items += iterator.next() + "\n";
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(AppConstants.copiedMessagesLabel, items);

                clipboard.setPrimaryClip(clip);

                String msgString = "";

                if (messageAdapter.selectedMessages.size() > 1)
                    msgString += " " + getString(R.string.messages) + " ";
                else msgString += " " + getString(R.string.message) + " ";

                msgString += getString(R.string.copied);

                String text = messageAdapter.selectedMessages.size() + msgString;

                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }

            messageAdapter.selectedMessages.clear();
            messageAdapter.notifyDataSetChanged();
            messageAdapter.selectionMode = false;
            copyMenuItem.setVisible(false);
        } else if (id == R.id.action_phone) {
            if (contactDetails != null) {
                String mobileNumber = contactDetails.optString("mobile");
                Intent dialerIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobileNumber));

                if (ContextCompat.checkSelfPermission(DetailedConversation.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DetailedConversation.this, new String[]{Manifest.permission.CALL_PHONE}, 123);

                    return false;
                } else {
                    startActivity(dialerIntent);
                }
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The connectivity receiver may not be registered yet, and unregisterReceiver throws in
        // that case, hence the catch. The draft is saved on every pause.
        isVisible = false;

        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.saveDraft();
    }

    /**
     * Keeps references to the copy and phone items so selection mode and loadContactDetails can
     * show or hide them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        copyMenuItem = menu.findItem(R.id.action_copy);
        phoneMenuItem = menu.findItem(R.id.action_phone);

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request (121) is acted on: once granted, the camera opens with request
        // code 1 as a normal tap would.
        if (requestCode == 121)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent cameraIntent = new Intent(this, CameraActivity.class);
                startActivityForResult(cameraIntent, 1);
            }
    }

    @Override
    protected void onResume() {
        super.onResume();

        isVisible = true;

        // Paired with the unregister in onPause.
        registerReceiver(connectivityReceiver, connectivityFilter);
    }

    /**
     * Runs the fade-out and then the fade-in, 200 ms each, 400 ms in all. Only alpha changes, so
     * callers set visibility themselves.
     */
    public void crossFade(View out, View in) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(out, "alpha", 1f, 0f).setDuration(200);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(in, "alpha", 0f, 1f).setDuration(200);

        ArrayList<Animator> animatorsList = new ArrayList<>();

        animatorsList.add(fadeOut);
        animatorsList.add(fadeIn);

        AnimatorSet animSet = new AnimatorSet();

        animSet.playSequentially(animatorsList);
        animSet.start();
    }

    /**
     * Fades the view in over 100 ms and makes footer visible when it ends.
     */
    public void unfadeAnimation(View view) {
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(view, "alpha", 0f, 1f)
                .setDuration(100);


        anim.start();
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                footer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * A new handler is made for each request, and onResponse picks the branch from the type string
     * the request was started with. The response itself may be null, and the spinner is stopped
     * for every reply.
     */
    private class MessageResponseHandler implements ResponseListener {

        private void refreshMessageList() {
            messageAdapter.notifyDataSetChanged();
        }

        @Override
        public void onResponse(JSONObject response, String type) {
            JSONObject result = null;

            if (response != null) result = response.optJSONObject("result");

            swipeRefresh.setRefreshing(false);

            switch (type) {
            // Swaps the local row carrying the same temp_id for the server copy in place, so the
            // row keeps its position. When no row matches, the list is unchanged, but the cache is
            // still saved and pending entries are removed.
            case "send message request":
                if (result != null) {
                    JSONArray messagesArray = result.optJSONArray("messages");

                    if (messagesArray != null && messagesArray.length() > 0) {
                        // Image rows are registered with the adapter only when the first returned
                        // message is an image.
                        if (messagesArray.optJSONObject(0).optString("type").equals("image"))
                            messageAdapter.addImages("new", messagesArray);

                        // After CalronoHelper.reverseArray, element 0 is taken as the latest
                        // message.
                        JSONArray reversedArray = (JSONArray) CalronoHelper.reverseArray(messagesArray);
                        JSONObject latestMessage = reversedArray.optJSONObject(0);

                        for (int i = 0; i < messages.size(); i++) {
                            String tempId = messages.get(i).optString("temp_id");
                            if (tempId.equals(latestMessage.optString("temp_id"))) {
                                messages.remove(i);
                                messages.add(i, latestMessage);

                                break;
                            }
                        }

                        // The first send in a new conversation gets the id the server returned, so
                        // later sends and fetches use it.
                        if (latestMessage != null && conversationId == null) {
                            conversationId = latestMessage.optString("conversation_id", null);
                            currentConversationId = conversationId;
                        }

                        saveMessagesAsync();
                        rebuildDateEntries();

                        // Posting with zero delay runs the rebind after the current UI-thread task
                        // has finished.
                        new Handler().postDelayed(() -> refreshMessageList(), 0);

                        persistMessagesAsync(reversedArray);
                    }
                }

                break;
            // Appends only messages whose _id is not already listed. For example, if 3 arrive and
            // 1 is already present, 2 are appended and notified from the old size.
            case "get new messages request":
                if (result != null) {
                    JSONArray messagesArray = result.optJSONArray("messages");

                    if (messagesArray != null && messagesArray.length() > 0) {
                        if (messagesArray.optJSONObject(0).optString("type").equals("image"))
                            messageAdapter.addImages("new", messagesArray);

                        JSONArray reversedArray = (JSONArray) CalronoHelper.reverseArray(messagesArray);

                        int oldSize = messages.size();

                        for (int i = 0; i < reversedArray.length(); i++) {
                            boolean alreadyExists = false;

                            for (int j = 0; j < messages.size(); j++) {
                                JSONObject newInstance = reversedArray.optJSONObject(i);
                                JSONObject existingInstance = messages.get(j);

                                if (newInstance.optString("_id").equals(existingInstance.optString("_id"))) {
                                    alreadyExists = true;

                                    break;
                                }
                            }

                            if (!alreadyExists) messages.add(reversedArray.optJSONObject(i));
                        }

                        saveMessagesAsync();
                        rebuildDateEntries();

                        // The appended rows are notified as inserted, and the list is scrolled to the last.
                        messageAdapter.notifyItemRangeInserted(oldSize, messages.size() - oldSize);
                        recyclerView.scrollToPosition(messages.size() - 1);
                    }
                }

                break;
            case "conversation messages request":
            case "selected user conversation messages request":
                // Reset before any early return, so a failed page still lets the next scroll try
                // again.
                canLoadMore = true;

                if (result == null) {
                    return;
                }

                if (conversationId == null) {
                    conversationId = result.optString("_id", null);
                    currentConversationId = conversationId;
                }

                JSONArray messagesArray = result.optJSONArray("messages");

                // These images are registered as "old", unlike the "new" used for sent and newly
                // received messages.
                if (messagesArray != null) messageAdapter.addImages("old", messagesArray);

                if (messagesArray == null) {
                    return;
                }

                // An empty page means the start of the history is reached. reachedStart then
                // blocks further scroll fetches. Any earlier isTopItem marker is removed and,
                // when any message is loaded, exactly one is put at index 0.
                if (messagesArray.length() == 0) {
                    reachedStart = true;

                    for (int i = messages.size() - 1; i >= 0; i--) {
                        if (messages.get(i).optBoolean("isTopItem", false)) {
                            messages.remove(i);
                        }
                    }

                    JSONObject topItem = new JSONObject();
                    CalronoHelper.putSafe(topItem, "isTopItem", true);
                    if (!messages.isEmpty()) messages.add(0, topItem);
                    rebuildDateEntries();
                    messageAdapter.notifyDataSetChanged();
                    return;
                }

                // Each element is inserted at index 0, so the page ends up reversed: an array a,
                // b, c puts c first, then b, then a, ahead of the earlier rows.
                for (int i = 0; i < messagesArray.length(); i++) {
                    JSONObject msg = messagesArray.optJSONObject(i);

                    messages.add(0, msg);
                }

                saveMessagesAsync();
                rebuildDateEntries();
                messageAdapter.notifyItemRangeInserted(0, messagesArray.length());
                // With 20 rows loaded, position 19, the last new row, is shown 30 dp from the top,
                // so the rows seen before the load stay just below it.
                layoutManager.scrollToPositionWithOffset(messagesArray.length() - 1, CalronoHelper.dpToPx(30, DetailedConversation.this));
            }
        }
    }

    /**
     * Ignores broadcasts for other conversations. Each incoming id that matches a listed _id is
     * dropped, and only the rest are fetched: ids x and y with x already shown leave only y. When
     * nothing is left, no request is made.
     */
    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject newMessage = CalronoHelper.parseJson(intent.getStringExtra("new_message_json"));

            if (!newMessage.optString("conversation_id").equals(conversationId)) {
                return;
            }

            JSONArray messageIds = newMessage.optJSONArray("message_ids");

            ArrayList<Integer> ignoreIndices = new ArrayList<>();

            for (int i = 0; i < messageIds.length(); i++) {
                for (int j = 0; j < messages.size(); j++) {
                    String newId = messageIds.optString(i);
                    String existingId = messages.get(j).optString("_id");

                    // An id that matches several listed rows is recorded once per match;
                    // CalronoHelper.excludeIndices receives those indices as they are.
                    if (newId.equals(existingId)) ignoreIndices.add(i);
                }
            }

            JSONArray filteredMessageIds =  CalronoHelper.excludeIndices(ignoreIndices, messageIds);

            if (filteredMessageIds == null || filteredMessageIds.length() == 0) return;

            fetchNewMessages(filteredMessageIds);
        }
    }
}
