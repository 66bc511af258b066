package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.tagview.TaggableEditText;
import mobi.calrono.app.feeds.tagview.TagSpan;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits a comment's text and its mention tags. The updated JSON is returned with its position as
 * RESULT_OK.
 */
public class FeedCommentEditActivity extends FeedBaseActivity {
    int commentPosition;
    String sourceType, sourceId, activitySource;
    TaggableEditText commentBox;
    private RelativeLayout mentionLayout;
    private JSONObject commentData;
    private JSONObject accountData;

    /**
     * The position defaults to 0. sourceType and sourceId stay null when their extras are absent.
     */
    private void readIntentExtras() {
        activitySource = getIntent().getStringExtra("activity");
        commentData = CalronoHelper.parseJson(getIntent().getStringExtra("data"));
        accountData = CalronoHelper.buildAccountJson(getApplicationContext(), getIntent().getStringExtra("accountId"));
        commentPosition = getIntent().getIntExtra("position", 0);
        if ((getIntent().hasExtra("source")))
            sourceType = getIntent().getStringExtra("source");
        if ((getIntent().hasExtra("source_id")))
            sourceId = getIntent().getStringExtra("source_id");
    }

    /**
     * Returns null for whitespace-only text or for no change, with a toast in each case. Saved
     * text is not trimmed.
     */
    private Intent buildResultIntent() {
        Intent result = null;
        int length = commentBox.getText().toString().trim().length();
        if (length > 0) {
            result = new Intent();
            JSONArray tags = FeedViewUtils.getTaggedUsersJson(commentBox);
            // No change means identical text and the same tagged user ids in the same order.
            if (commentBox.getText().toString().equals(commentData.optString("comment"))
                    && tagsUnchanged(tags)) {
                Toast.makeText(getApplicationContext(),
                        R.string.comment_not_changed, Toast.LENGTH_LONG).show();
                return null;
            } else {
                CalronoHelper.putSafe(commentData, "comment", commentBox.getText().toString());
                if (tags != null && tags.length() != 0) {
                    CalronoHelper.putSafe(commentData, "tags", tags);
                } else
                    commentData.remove("tags");
                result.putExtra("data", commentData.toString());
            }
        } else {
            Toast.makeText(getApplicationContext(),
                    R.string.empty_comment, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Groups and channels search mentions by source id alone, and events use the
     * event_mention_users key. Other sources keep the default search.
     */
    private void setupMentions() {
        commentBox.setSearchContext(accountData.optString("accountId"), accountData.optString("userId"));
        if (sourceType != null && (sourceType.equals("group") || sourceType.equals("channel"))) {
            commentBox.updateSearchParams(sourceType, null, sourceId);
        } else if (sourceType != null && sourceType.equals("event")) {
            commentBox.updateSearchParams(sourceType, "event_mention_users", sourceId);
        }
        commentBox.attachSuggestions(null, mentionLayout);
    }

    private void restoreTags() {
        applyTagSpans();
        commentBox.setSelection(commentBox.getText().length());
    }

    private void finishWithResult() {
        Intent result = buildResultIntent();
        if (result != null) {
            result.putExtra("position", commentPosition);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Each tag's range is rewritten with the user's name and its end shifted by the length change.
     * For example, start 4 and end 9 (5 chars) with a 7-char name gives a difference of 2, so end
     * becomes 11.
     */
    private void applyTagSpans() {
        SpannableString styledString;
        StringBuilder unstyledString = new StringBuilder(commentData.optString("comment"));
        styledString = new SpannableString(unstyledString);
        if (commentData.optJSONArray("tags") != null) {
            JSONArray tags = CalronoHelper.parseJsonArray(commentData.optJSONArray("tags").toString());
            int difference;
            int offset = 0;
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                int start = tag.optInt("start") + offset;
                int end = tag.optInt("end") + offset;
                String originalText = unstyledString.substring(start, end);
                String newText = tag.optString("name");
                unstyledString.replace(start, end, newText);
                difference = newText.length() - originalText.length();
                CalronoHelper.putSafe(tag, "start", start);
                CalronoHelper.putSafe(tag, "end", end + difference);
                offset += difference;
            }
            styledString = new SpannableString(unstyledString);
            for (int i = 0; i < commentData.optJSONArray("tags").length(); i++) {
                TagSpan span = new TagSpan(getApplicationContext());
                JSONObject tag = tags.optJSONObject(i);
                JSONObject userJson = new JSONObject();
                CalronoHelper.putSafe(userJson, "_id", tag.optString("_id"));
                CalronoHelper.putSafe(userJson, "name", tag.optString("name"));
                CalronoHelper.putSafe(userJson, "gender", tag.optString("gender"));
                CalronoHelper.putSafe(userJson, "profile_pic_thumbnail", tag.optString("link"));
                span.setTag(new UserItem(userJson));
                // Exclusive-exclusive spans do not grow when text is typed at a mention's edges.
                styledString.setSpan(span, tag.optInt("start"), tag.optInt("end"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        commentBox.setText(styledString);
    }

    /**
     * Only _id values are compared, in order, so a changed name or range still counts as
     * unchanged. No old tags together with no new tags counts as unchanged. newTags must not be
     * null.
     */
    private boolean tagsUnchanged(JSONArray newTags) {
        JSONArray oldTags = commentData.optJSONArray("tags");
        if (oldTags == null && newTags.length() > 0)
            return false;
        else if (oldTags == null && newTags.length() == 0)
            return true;
        else {
            if (oldTags.length() != newTags.length())
                return false;
            else {
                boolean isSame = true;
                for (int i = 0; i < oldTags.length(); i++) {
                    if (!newTags.optJSONObject(i).optString("_id").equals(oldTags.optJSONObject(i).optString("_id"))) {
                        isSame = false;
                        break;
                    }
                }
                return isSame;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only the text is compared here, so an edit that changes tags alone exits without the
        // discard prompt.
        if (!(commentData.optString("comment").equals(commentBox.getText().toString()))) {
            hideKeyboard(commentBox);
            FeedViewUtils.showDiscardDialog(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves before any layout is set when feeds are disabled for the account.
        if (DocumentHelper.hasFeedsDisabled(getApplicationContext(), getAccountId())) {
            finish();
            return;
        }
        setContentView(R.layout.activity_feed_comment_edit);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Must run before setupMentions and restoreTags, which read commentData and accountData.
        // The "activity" extra is required, because activitySource is dereferenced below.
        readIntentExtras();
        commentBox = (TaggableEditText) findViewById(R.id.commentBox);
        mentionLayout = (RelativeLayout) findViewById(R.id.pieChart_parentLayout);
        setupMentions();
        restoreTags();
        String toolbarTitle = "Edit";
        if (activitySource.equals("comment"))
            toolbarTitle = getString(R.string.edit_comment);
        else if (activitySource.equals("group"))
            toolbarTitle = getString(R.string.edit_name);

        setupToolbar(toolbarTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getContentHelper().setStyledTitle(toolbarTitle);
        commentBox.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(commentBox.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        View actionView = menu.findItem(R.id.action_done).getActionView();
        TextView textView = (TextView) actionView
                .findViewById(R.id.menuItemText);
        textView.setText(getString(R.string.done));
        textView.setTextColor(themeConfig.secondaryTextColor);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(commentBox);
                // Whitespace-only text is rejected here with empty_text_msg before
                // buildResultIntent runs.
                if (commentBox.getText().toString().trim().length() > 0) {
                    finishWithResult();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_text_msg), Toast.LENGTH_LONG).show();
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


}
