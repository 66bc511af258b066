/*
 * Extends an editable text field so that typing "@" and letters opens a user list, filtered after
 * a 100 ms pause, and picking a user replaces the typed mention with the user's name carrying a
 * TagSpan. A single InternalWatcher is the only watcher registered with the framework. It records
 * the length before each change, removes tags when the text shrinks, bolds hashtags and finds the
 * mention at the caret, and only then forwards the event to watchers added from outside. Selection
 * changes also re-check the mention and push a caret that lands inside a tag to the tag's end,
 * while touches on a tag are consumed and handed to the span. setupSuggestions and setUsers have
 * to run before a mention is typed, because the delayed filter fills the adapter created by the
 * first from the list stored by the second.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.UserItem;
import mobi.calrono.app.feeds.tagview.DimenUtils;
import mobi.calrono.app.feeds.tagview.TagAdapter;
import mobi.calrono.app.feeds.tagview.TagClickListener;
import mobi.calrono.app.feeds.tagview.TagSpan;

public class MentionEditText extends AppCompatEditText implements TagClickListener, TagFilterListener, TagAdapter.ItemCountListener {
    private InternalWatcher internalWatcher;
    private boolean watcherAdded;
    private List<TextWatcher> otherWatchers;
    /**
     * True only during an onTextChanged whose edit shortened the text; handleHashtagInput skips
     * its comma insertion then.
     */
    private boolean isDeleting;
    /**
     * Set only while onTagClicked rewrites the text, so that checkMentionAtCursor, fired by that
     * edit, leaves mentionStart and mentionQuery untouched until the span offsets are computed.
     */
    private boolean boldHashtags;
    /**
     * Length captured in beforeTextChanged; onTextChanged compares the new length with it to
     * decide whether the edit removed characters.
     */
    private int lastTextLength;
    private Pattern hashtagPattern, mentionPattern;
    /**
     * Offset of the '@' of the mention ending at the caret, or -1 when none is pending;
     * mentionQuery holds that mention including its '@'.
     */
    private int mentionStart = -1;
    private String mentionQuery = null;
    private RecyclerView suggestionsList;
    private TagAdapter suggestionsAdapter;
    private Timer searchTimer;
    private View suggestionsView;
    private RelativeLayout.LayoutParams suggestionsParams;
    /**
     * True when setupSuggestions received a list to fill in place; false when it inflated a
     * floating view that follows the caret.
     */
    private boolean inlineSuggestions;
    private List<UserItem> allUsers;

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The internal watcher goes through the overridden addTextChangedListener, whose
        // InternalWatcher branch never touches otherWatchers, so it can be registered before that
        // list is created.
        internalWatcher = new InternalWatcher();
        addTextChangedListener(internalWatcher);
        otherWatchers = new ArrayList<>();
        boldHashtags = false;
        // Matches a '#' not preceded by a word character, followed by word characters that include
        // at least one ASCII letter: "#tag2" matches, "#123" and "a#tag" do not.
        hashtagPattern = Pattern.compile("\\B#\\w*[a-zA-Z]+\\w*");
        // The star allows an empty run, so a lone "@" already counts as a mention with query "@".
        mentionPattern = Pattern.compile("@[aA-zZ]*");
        isDeleting = false;
        mentionStart = -1;
        setMovementMethod(TagMovementMethod.getInstance());
    }

    public void setAccountIds(String accountId, String currentUserId) {
    }

    @Override
    public boolean isSuggestionsEnabled(){
        return false;
    }

    /**
     * Only the user list is kept; it is the pool each mention query is filtered against, and the
     * other arguments are ignored.
     */
    public void setUsers(boolean isProject, String projectId, String itemId, List<UserItem> users) {
        allUsers = users;
    }

    /**
     * Either a list to fill in place or a container to inflate a floating list into must be given,
     * and a non-null rv makes the container unused. In floating mode the inflated root must carry
     * RelativeLayout params, which updateSuggestionsPosition edits, and the adapter's item count
     * listener drives the floating view's visibility, which starts INVISIBLE.
     */
    public void setupSuggestions(RecyclerView rv, ViewGroup suggestionsContainer) {
        if (rv == null && suggestionsContainer == null) {
            throw new IllegalArgumentException("RecyclerView and Parent Layout both can't be null");
        }

        suggestionsList = rv;
        suggestionsAdapter = new TagAdapter(new ArrayList<>(), this);
        if (suggestionsList != null) {
            inlineSuggestions = true;
        }else {
            inlineSuggestions = false;
            suggestionsView =
                    LayoutInflater.from(getContext()).inflate(R.layout.user_suggestion_layout, suggestionsContainer, false);
            suggestionsParams = (RelativeLayout.LayoutParams) suggestionsView.getLayoutParams();
            suggestionsList = suggestionsView.findViewById(R.id.suggestions_list1);
            suggestionsView.setVisibility(INVISIBLE);
            suggestionsContainer.addView(suggestionsView);
            suggestionsAdapter.itemCountListener = this;
        }

        suggestionsList.setLayoutManager(new LinearLayoutManager(getContext()));
        suggestionsList.setAdapter(suggestionsAdapter);

        // A plain click on the field closes any open list; touches on a tag never reach this
        // listener because onTouchEvent consumes them.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSuggestions();
            }
        });
    }

    @Override
    public void onTagClicked(UserItem tag) {

        if (tag != null) {
            // Without this flag, the replace and setSelection below would re-run the mention scan
            // and reset mentionStart before the span is placed.
            boldHashtags = true;
            Editable textEditor = getText();
            int mentionEnd = mentionStart + mentionQuery.length();
            textEditor.replace(mentionStart, mentionEnd, tag.getName() + " ");
            TagSpan span = new TagSpan(getContext());
            span.setTag(tag);
            int spanEnd = mentionStart + tag.getName().length();
            textEditor.setSpan(span, mentionStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(spanEnd + 1);
            mentionQuery = null;
            mentionStart = -1;
            boldHashtags = false;
        }
        hideSuggestions();
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        if (watcher instanceof InternalWatcher) {
            if (!watcherAdded) {
                super.addTextChangedListener(watcher);
                watcherAdded = true;
            }
        } else {
            otherWatchers.add(watcher);
        }
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (otherWatchers != null && otherWatchers.remove(watcher)) {
            return;
        }
        super.removeTextChangedListener(watcher);
    }

    @Override
    public void onCleared() {
        Editable editable = getText();

        // Clear all previously selected tags
        for (TagSpan span : editable.getSpans(0, editable.length(), TagSpan.class)) {
            if (span.isSelected()) {
                span.setSelected(false);
                onTagSelected(span);
            }
        }
    }

    @Override
    public void onTagSelected(TagSpan span) {
        Editable editable = getText();
        int start = editable.getSpanStart(span);
        int end = editable.getSpanEnd(span);

        if (start < 0 || end <= start || end > editable.length()) {
            // Span range is invalid; nothing to refresh
        } else {
            editable.removeSpan(span);
            editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onItemCountChanged(int itemCount) {
        if (itemCount > 0) {
            suggestionsView.setVisibility(VISIBLE);
        } else {
            suggestionsView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns every TagSpan in the text as a fixed-size list backed by the span array.
     */
    public List<TagSpan> getTaggedUsers() {
        TagSpan[] spans = getText().getSpans(0, length(), TagSpan.class);
        return spans != null ? Arrays.asList(spans) : new ArrayList<TagSpan>();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart == selEnd) {
            checkMentionAtCursor();

            if (moveCursorOutOfTag(selStart)) {
                // Moved cursor out of tag
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TagSpan span = getTagAt(event);

        if (span != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                span.onClick(this);
                Context context = getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(this, 0);
                }
            }

            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Maps the touch to a character offset: the point is moved into text coordinates by removing
     * padding and adding scroll, then resolved to a line and an offset on that line.
     */
    protected TagSpan getTagAt(MotionEvent event) {
        TagSpan result = null;

        Layout layout = getLayout();

        if (event != null && layout != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            TagSpan[] links;
            // A touch at or past the end of the text hits no tag.
            if (getText() != null && offset >= getText().length()) {
                return null;
            }
            links = getText().getSpans(offset, offset, TagSpan.class);


            // getSpans on an empty range also returns a span that ends at the offset, and such a
            // span is not a hit: with a tag on 3..7, offset 3 hits it and offset 7 does not.
            if (links.length > 0) {
                TagSpan link = links[0];

                // Check if offset is at end of link.
                if (getText().getSpanEnd(link) == offset) {
                    result = null;
                } else {
                    result = link;
                }
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Cancels any pending filter first so a scheduled search cannot refill the list later, then
     * empties the adapter. Returns true only when items were actually cleared, which lets a back
     * press close the list instead of leaving the screen.
     */
    public boolean hideSuggestions() {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        // Suggestions were never set up
        if (suggestionsAdapter == null) return false;

        if (suggestionsAdapter.getItemCount() > 0) {
            if (suggestionsAdapter != null) {
                suggestionsAdapter.items = new ArrayList<>();
                suggestionsAdapter.refresh();
            }
            return true;
        }
        return false;
    }

    /**
     * Runs from onTextChanged whenever the text got shorter, with the selection already reflecting
     * the edit.
     */
    private void deleteTagAtSelection() {
        hideSuggestions();
        Editable editable = getText();
        removeTagSpansInRange(getSelectionStart(), getSelectionEnd(), editable);
    }

    /**
     * Keeps the pending mention in step with the deletion, removes tags the deletion reached, and
     * turns a deleted selection into a single space. checkMentionAtCursor recomputes the pending
     * mention right after, within the same onTextChanged.
     */
    private void removeTagSpansInRange(int start, int end, Editable editable) {
        // When start - 1 lies after mentionStart and inside the query, the character at index
        // start - mentionStart - 1 is dropped from mentionQuery; when start - 1 equals
        // mentionStart, the pending mention is cleared.
        if (mentionStart != -1 && start - 1 > mentionStart && start - 1 < mentionStart + mentionQuery.length()) {
            StringBuilder builder = new StringBuilder(mentionQuery);
            builder.deleteCharAt(start - mentionStart - 1);
            mentionQuery = builder.toString();
        } else if (mentionStart != -1 && start - 1 == mentionStart) {
            mentionQuery = null;
            mentionStart = -1;
        }
        // Remove spans in deletion range
        TagSpan[] spans = editable.getSpans(start, end, TagSpan.class);
        int spanStart = 0;
        for (int i = 0; i < spans.length; i++) {
            // A caret sitting at a tag's first character spares that tag; any other tag the range
            // touches loses its whole text. Example: tag on 3..7 in "hi John", backspace at 7
            // leaves the span on 3..6 with the caret at 6, so 3..6 is deleted and the text becomes
            // "hi ".
            if (start == end && editable.getSpanStart(spans[i]) == start) {
                continue;
            }
            spanStart = editable.getSpanStart(spans[i]);
            editable.delete(editable.getSpanStart(spans[i]), editable.getSpanEnd(spans[i]));
            editable.removeSpan(spans[i]);

        }
        // A removed selection is replaced by one space; when the selection now lies before the
        // original start, the range begins at spanStart, the start of the last tag deleted above.
        if (start != end) {
            if (start > getSelectionEnd()) {
                editable.replace(spanStart, getSelectionStart(), " ");
            } else {
                editable.replace(start, getSelectionEnd(), " ");
            }
            Log.e(start + "-" + end, getSelectionStart() + "-" + getSelectionEnd());
        }
    }

    /**
     * When the caret touches no tag, every tag's selected state is cleared. A caret strictly
     * inside a tag moves to the tag's end and true is returned; with a tag on 3..7, a caret at 5
     * moves to 7, while 3 or 7 stays.
     */
    private boolean moveCursorOutOfTag(int selStart) {
        boolean result = false;
        Editable editable = getText();

        if (editable == null) {
            return false;
        }

        if (!hasTagSpan(selStart, selStart)) {
            this.onCleared();
        }

        TagSpan[] spans = editable.getSpans(selStart, selStart, TagSpan.class);

        if (spans.length == 0) {
            return false;
        }

        TagSpan span = spans[0];

        int spanEnd = editable.getSpanEnd(span);
        int spanStart = editable.getSpanStart(span);

        if (selStart > spanStart && selStart < spanEnd) {
            super.setSelection(spanEnd);
            result = true;
        }

        return result;
    }

    /**
     * Floating mode only: sets the list's top margin from the baseline of the caret's line.
     */
    private void updateSuggestionsPosition() {
        Layout layout = getLayout();
        int line = layout.getLineForOffset(getSelectionEnd());
        int y = layout.getLineBaseline(line);
        if (line < 4) {
            y += (int) DimenUtils.spToPx(getTextSize(), getContext());
            y += (int) DimenUtils.dpToPx(15f, getContext());
        } else {
            y -= (int) DimenUtils.dpToPx(80f, getContext());
            y -= (int) getTextSize();
        }
        suggestionsParams.setMargins(suggestionsParams.leftMargin, y, suggestionsParams.rightMargin, suggestionsParams.bottomMargin);
        suggestionsView.setLayoutParams(suggestionsParams);
    }

    private void notifyAfterTextChanged(Editable editable) {
        // Outside watchers get the event in registration order; a watcher that is this view itself
        // is skipped.
        for (TextWatcher watcher : otherWatchers) {
            if (watcher != this) {
                watcher.afterTextChanged(editable);
            }
        }
    }

    private void notifyBeforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        for (TextWatcher watcher : otherWatchers) {
            if (watcher != this) {
                watcher.beforeTextChanged(arg0, arg1, arg2, arg3);
            }
        }
    }

    private void notifyTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        for (TextWatcher watcher : otherWatchers) {
            if (watcher != this) {
                watcher.onTextChanged(arg0, arg1, arg2, arg3);
            }
        }
    }

    private void scheduleSuggestionFilter() {
        // Nothing is scheduled when no mention is pending. Every '@' is stripped, then the query
        // is lowercased and trimmed, so a lone "@" gives an empty filter that every named user
        // contains. Each call cancels the previous timer, so only the last query typed within 100
        // ms is searched.
        if (mentionQuery != null) {
            // Get query value
            String filter = mentionQuery.replaceAll("@", "").toLowerCase().trim();
            // Restart the delayed filter
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            searchTimer = new Timer();
            final String normalized = filter;
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer runs on its own thread, so adapter work is posted to the view. If the
                    // view is detached, the work waits until it is attached again.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The list is emptied and redrawn before refilling. Users with a null
                            // name are never shown, and matching is a case-insensitive substring
                            // test on the trimmed name.
                            suggestionsAdapter.items = new ArrayList<>();
                            suggestionsAdapter.refresh();
                            ArrayList<UserItem> filteredList = new ArrayList<>();
                            for (UserItem item : allUsers) {
                                if (item.getName() != null && item.getName().trim().toLowerCase().contains(normalized)) {
                                    filteredList.add(item);
                                }
                            }
                            // Only the floating view is moved to follow the caret.
                            if (!inlineSuggestions)
                                updateSuggestionsPosition();
                            suggestionsAdapter.items = filteredList;
                            suggestionsAdapter.refresh();
                            suggestionsList.scrollToPosition(0);
                        }
                    });
                }
            }, 100);
        }
    }

    /**
     * Bold spans are removed only from the caret to the end of the text, then every hashtag match
     * in the whole text receives a new bold span.
     */
    private void highlightHashtags() {
        String content = getText().toString();

        StyleSpan styleSpans[] = getText().getSpans(getSelectionStart(), getText().length(), StyleSpan.class);

        for (int i = 0; i < styleSpans.length; i++) {
            getText().removeSpan(styleSpans[i]);
        }

        Matcher matcher = hashtagPattern.matcher(content);
        while (matcher.find()) {
            // The matcher's own positions give each repeated tag, as in "#a x #a", its own span.
            getText().setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void checkMentionAtCursor() {
        String content = getText().toString();

        if (getText().length() > 0 && !boldHashtags) {
            Matcher matcher = mentionPattern.matcher(content);
            int startPos = 0;
            // Reset before the scan, so a mention that no longer ends at the caret stops being
            // pending.
            mentionStart = -1;
            mentionQuery = null;
            while (matcher.find()) {
                if (content.indexOf(matcher.group(), startPos) + matcher.group().length() == getSelectionEnd()) {
                    mentionStart = content.indexOf(matcher.group(), startPos);
                    mentionQuery = matcher.group();
                    scheduleSuggestionFilter();
                    break;
                } else {
                    hideSuggestions();
                }
                startPos = content.indexOf(matcher.group(), startPos) + matcher.group().length();
            }
            if (mentionQuery == null) {
                hideSuggestions();
            }
        } else {
             hideSuggestions();
        }
    }

    private boolean hasTagSpan(int start, int end) {
        TagSpan[] spans = getText().getSpans(start, end, TagSpan.class);

        if (spans.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * arg1 is the start of the changed range in the new text. When a '#' is typed right after a
     * bold hashtag, a comma is inserted before it, so "#a" followed by "#" becomes "#a,#" and the
     * two tags stay apart; deletions skip this. The inserted comma is itself a text change and
     * runs through the watcher again. Bolding is redone after every change to non-empty text.
     */
    private void handleHashtagInput(CharSequence arg0, int arg1, int arg2, int arg3) {
        if (getText().length() > 0) {
            if (arg1 - 1 >= 0 && !isDeleting) {

                try {
                    if (String.valueOf(arg0.charAt(arg1)).equals("#") && getText().getSpans(arg1 - 1, arg1, StyleSpan.class).length>0) {
                        getText().replace(arg1, arg1, ",");
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            highlightHashtags();
        }
    }

    private void onTextChangedCheck(CharSequence arg0, int arg1, int arg2, int arg3) {
        checkMentionAtCursor();
    }

    /**
     * Arrow-key movement whose initialize does nothing, so attaching it leaves the field's current
     * selection as is. It holds no state, which lets one lazily created instance serve every
     * field.
     */
    private static class TagMovementMethod extends ArrowKeyMovementMethod {
        private static TagMovementMethod instance;

        public static MovementMethod getInstance() {
            if (instance == null) {
                instance = new TagMovementMethod();
            }

            return instance;
        }

        @Override
        public void initialize(TextView widget, Spannable text) {
            // Removes cursor initial position
        }
    }

    /**
     * The only watcher the framework calls. Comparing the length before and after the edit treats
     * any shrinking edit, including a replace by shorter text, as a deletion.
     */
    private class InternalWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable arg0) {
            notifyAfterTextChanged(arg0);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            isDeleting = false;
            notifyBeforeTextChanged(arg0, arg1, arg2, arg3);
            lastTextLength = arg0.length();
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            isDeleting = lastTextLength > arg0.length();
            if (isDeleting) {
                deleteTagAtSelection();
            }
            handleHashtagInput(arg0, arg1, arg2, arg3);

            onTextChangedCheck(arg0, arg1, arg2, arg3);

            // Outside watchers are told last, after tag removal, hashtag styling and the mention
            // check have run.
            notifyTextChanged(arg0, arg1, arg2, arg3);
        }
    }
}
