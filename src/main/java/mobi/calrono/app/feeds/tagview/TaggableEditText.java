/*
 * An editable text field that turns @-mentions into tappable user tags and shows #hashtags in
 * bold. Its own SearchTextWatcher handles each edit in order. When the text gets shorter, any tag
 * at the cursor is deleted; the text is then checked for hashtags, and detectMention looks for an
 * @word ending at the cursor. A found mention starts a delayed member search whose results fill a
 * TagAdapter, and picking a suggestion calls onTagClicked, which replaces the mention with the
 * user's name wrapped in a TagSpan. Other TextWatchers are kept in extraWatchers and called from
 * SearchTextWatcher. attachSuggestions must run before a mention is typed, because the search uses
 * the adapter that method creates.
 */
package mobi.calrono.app.feeds.tagview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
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
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.TagFilterListener;

import org.json.JSONObject;

public class TaggableEditText extends androidx.appcompat.widget.AppCompatEditText implements TagClickListener, TagAdapter.ItemCountListener, TagFilterListener {
    private List<TextWatcher> extraWatchers;
    /**
     * suppressSearch blocks mention detection while onTagClicked edits the text. watcherAdded
     * keeps the internal watcher registered only once. usingOwnList is true when the caller
     * supplied the suggestions list. isDeleting marks an edit that shortened the text.
     */
    private boolean suppressSearch, watcherAdded, usingOwnList, isDeleting;
    private SearchTextWatcher watcher;
    /**
     * currentMention is the pattern match, which may start with whitespace, and mentionStart is
     * its index in the text; null and -1 mean no mention is active.
     */
    private String currentMention=null;
    private int mentionStart=-1, lastLength;
    private Pattern tagPattern, mentionPattern;
    private JSONObject searchParams;
    private String contextType, contextId;
    private Timer searchTimer;
    private MembersFetchTask searchTask;
    private TagAdapter adapter;
    private RecyclerView suggestionsList;
    private RelativeLayout.LayoutParams suggestionParams;
    private View suggestionsView;

    public TaggableEditText(Context context, AttributeSet attrs) { super(context, attrs); initView(); }

    private void handleHashInput(CharSequence s, int start, int before, int count) {
        if(getText().length() > 0) {
            if((start-1) >= 0 && !isDeleting ) {
                try{
                    // A '#' typed right after bold hashtag text gets a comma inserted before it.
                    // For example, '#foo' followed by '#' becomes '#foo,#', so the new '#' can
                    // begin its own hashtag match. This insertion re-enters the watcher.
                    if( String.valueOf(s.charAt(start)).equals("#") && getText().getSpans( start-1, start-1, StyleSpan.class).length > 0) {
                        getText().replace(start, start, ",");
                     }
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
            highlightHashtags();

        }
    }

    private void onTextEdited(CharSequence s, int start, int before, int count) {
        detectMention();
    }

    private void initView() {
        watcher = new SearchTextWatcher();
        addTextChangedListener(watcher);
        extraWatchers = new ArrayList<>();
        suppressSearch = false;
        searchParams=new JSONObject();
        // Hashtags are a '#' not preceded by a word character, then word characters including at
        // least one letter; '#a1' matches, while '#123' and the '#' in 'a#b' do not.
        tagPattern=Pattern.compile("\\B#\\w*[a-zA-Z]+\\w*");
        // Mentions are an '@' at the start of the text or after whitespace, with that whitespace
        // included in the match, followed by characters in the range A to z; in 'hi @bo' the match
        // is ' @bo'.
        mentionPattern=Pattern.compile("(^@|([\\n\\r\\s]+@))[aA-zZ]*");
        isDeleting = false;
        mentionStart=-1;
        // TagMovementMethod keeps arrow-key cursor movement but skips its initialize step.
        setMovementMethod(TagMovementMethod.getInstance());
    }

    private void removeTagSpans(int delStart,int delEnd,Editable text) {
        int start=0;
        // When the deletion sits inside the tracked mention, one character is dropped from
        // currentMention at index delStart - mentionStart - 1. When it lands just after
        // mentionStart, the mention is forgotten.
        if(mentionStart!=-1) {
            if(delStart-1 > mentionStart && (delStart-1) < (mentionStart + currentMention.length())) {
                StringBuilder mentionBuilder = new StringBuilder(currentMention);
                mentionBuilder.deleteCharAt(delStart - mentionStart - 1);
                currentMention=mentionBuilder.toString();
             }else if(delStart-1==mentionStart) {
                currentMention=null;
                mentionStart=-1;
            }
        }
        // Any tag touching the deleted range loses its whole name along with its span, so one
        // backspace into a tag removes the entire tag. start keeps the start of the last such tag.
        for (TagSpan span: text.getSpans(delStart,delEnd,TagSpan.class)) {
            start=text.getSpanStart(span);
            text.delete(text.getSpanStart(span),text.getSpanEnd(span));
            text.removeSpan(span); }
        // A non-empty range is replaced by one space. The range runs from the removed tag's start
        // to the selection start when delStart lies past the selection end; otherwise it runs from
        // delStart to the selection end.
        if(delStart!=delEnd) {
            if(delStart>getSelectionEnd()) text.replace(start,getSelectionStart()," ");
            else text.replace(delStart,getSelectionEnd()," ");
            Log.e(delStart+"-"+delEnd,getSelectionStart()+"-"+getSelectionEnd()); }
     }

    private void deleteTagAtCursor() {
        // Suggestions are cleared first, so a search still pending for the old text cannot show
        // its results.
        clearSuggestions();
        Editable text = getText();
        removeTagSpans(getSelectionStart(),getSelectionEnd(),text);
     }

    private boolean moveCursorOutOfTag(int cursorPosition) {
        Editable text = getText();
        if (text == null) return false;

        // Deselect all tags when the cursor is not on a tag
        if(!hasTagSpan(cursorPosition, cursorPosition)){
            onCleared();
        }

        // A cursor placed inside a tag jumps to the tag's end
        TagSpan[] spans = text.getSpans(cursorPosition, cursorPosition, TagSpan.class);

        if (spans.length == 0) return false;

        TagSpan span = spans[0];
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);

        // Example: for a tag spanning 4 to 7, a cursor at 5 or 6 moves to 7, while a cursor at 4
        // or 7 stays put. A true result tells onSelectionChanged that the move already happened.
        if (cursorPosition > start && cursorPosition < end) {
            super.setSelection(end);
            return true;
        } else {
            return false;
        }
    }

    private void positionSuggestions() {
        Layout layout = getLayout();
        int pos = getSelectionEnd();
        int line = layout.getLineForOffset(pos);
        int baseline = layout.getLineBaseline(line);

        // On the first four lines, the suggestions sit below the caret line, at text size plus 15
        // dp past its baseline. Further down they sit above it, at 80 dp plus text size before the
        // baseline. This needs the floating view from attachSuggestions and a laid-out text.
        int offset = line < 4 ?
                (int)getTextSize() + (int)DimenUtils.dpToPx(15,getContext()) + baseline
                : baseline- (int)DimenUtils.dpToPx(80,getContext()) - (int)getTextSize();
        suggestionParams.setMargins(suggestionParams.leftMargin, offset, suggestionParams.rightMargin, suggestionParams.bottomMargin);
        suggestionsView.setLayoutParams(suggestionParams);
    }

    private void notifyAfterTextChanged(Editable s) { for(TextWatcher watcher:extraWatchers){ if(watcher!=this) watcher.afterTextChanged(s); }}

    private void notifyBeforeTextChanged(CharSequence s, int start, int count, int after) { for(TextWatcher watcher:extraWatchers){ if(watcher!=this) watcher.beforeTextChanged(s,start,count,after); }}

    private void notifyTextChanged(CharSequence s, int start, int before, int count ) { for(TextWatcher watcher:extraWatchers) { if (watcher != this) watcher.onTextChanged(s, start, before, count); }}

    private void searchUsers() {
        if(currentMention!=null) {
            // Every '@' is removed, but any leading whitespace from the match is kept.
            String query = currentMention.replaceAll("@","");
            CalronoHelper.putSafe(searchParams, "search_key", query );
            // Each call cancels the previous timer, so only the last call within 100 ms actually
            // searches; typing '@b' and then '@bo' quickly sends one request, for 'bo'.
            if (searchTimer != null) searchTimer.cancel();

            final Timer timer = new Timer();
            searchTimer = timer;
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run off the main thread, so the search is posted to the view
                    // and runs on the main thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // If a newer call has replaced this timer, or clearSuggestions has
                            // cleared it, this stale run returns without searching.
                            if (searchTimer != timer) return;
                            if (searchTask != null && ((searchTask.getStatus() == AsyncTask.Status.RUNNING) || (searchTask.getStatus() == AsyncTask.Status.PENDING))) {
                                searchTask.cancel(true);
                            }
                            // The running search is cancelled and the list emptied before the new
                            // request, so old results do not linger.
                            adapter.items = new ArrayList<>();
                            adapter.refresh();

                            searchTask = new MembersFetchTask(getContext(), contextType, contextId, new MembersFetchTask.MembersCallback() {
                                @Override
                                public void onMembersLoaded(ArrayList<UserItem> members) {
                                    // Only the floating list created by attachSuggestions is moved
                                    // next to the caret; a caller-supplied list stays where it is.
                                    if (!usingOwnList) {
                                        positionSuggestions();
                                    }
                                    adapter.items = members;
                                    adapter.refresh();
                                    suggestionsList.scrollToPosition(0);
                                }
                            });
                            searchTask.execute(searchParams.toString());
                        }
                    });
                }
            };
            searchTimer.schedule(timerTask ,100);

         }
     }

    private void highlightHashtags() {
        String str = getText().toString();
        // Bold spans from the cursor onward are removed, then every match in the whole text gets a
        // new bold span. Exclusive-exclusive spans do not grow when text is typed at their edges.
        StyleSpan spans[] = getText().getSpans(getSelectionStart(), getText().length(), StyleSpan.class);
        int from = 0;

        for (int i = 0; i < spans.length; i++){
            getText().removeSpan(spans[i]);
        }
        Matcher matcher = tagPattern.matcher(str);
        while(matcher.find()) {
            getText().setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = matcher.end();
        }

    }

    private void detectMention() {
        if(getText().length()>0 && !suppressSearch) {
            String str = getText().toString();
            int from=0;
            Matcher matcher = mentionPattern.matcher(str);
            while(matcher.find()) {
                // The first match that ends exactly at the cursor becomes the active mention and
                // starts a search. Matches that end elsewhere clear the mention and the
                // suggestions, and from moves past each of them so indexOf finds the next
                // occurrence.
                if((str.indexOf(matcher.group(), from) + matcher.group().length()) == getSelectionEnd()) {
                    mentionStart = str.indexOf(matcher.group(), from);
                    currentMention = matcher.group();
                    searchUsers();
                    return;
                }else{
                    mentionStart=-1;
                    currentMention=null;
                    clearSuggestions();
                    from = str.indexOf(matcher.group(), from) + matcher.group().length();
                }
            }
            mentionStart=-1;
            currentMention=null;
            clearSuggestions();
        }else {
            // While suppressSearch is set, the mention state is left as it is, because
            // onTagClicked still needs it after its own text replacement triggers this method.
            if(!suppressSearch) { mentionStart=-1; currentMention=null; }
            clearSuggestions();
        }
     }

    private boolean hasTagSpan(int start, int end) { return getText().getSpans(start, end, TagSpan.class).length>0; }

    protected TagSpan getTagAt(MotionEvent event) {
        Layout layout = getLayout();
        if(event !=null && layout != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are shifted by padding and scroll so they map to a text offset in
            // the layout.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            // A tap beyond the last character, or at a tag's end offset, counts as not being on a
            // tag.
            if (getText() != null && offset >= getText().length()) return null;

            TagSpan spans[] = getText().getSpans(offset, offset, TagSpan.class);
            if (spans.length > 0 ) {
                TagSpan span = spans[0];
                if (getText().getSpanEnd(span) != offset)
                    return span;
            }

        }
        return null;
    }

    public boolean clearSuggestions() {
        // Cancels any pending or running search even when no adapter exists. The result is true
        // only if existing suggestions were emptied.
        if(searchTimer!=null) { searchTimer.cancel(); searchTimer=null; }
        if(searchTask!=null && ((searchTask.getStatus()== AsyncTask.Status.RUNNING) || (searchTask.getStatus()== AsyncTask.Status.PENDING))) searchTask.cancel(true);
        if(adapter==null) return false;

        if(adapter.getItemCount()>0) {
            if(adapter!=null) {
                adapter.items = new ArrayList<>();
                adapter.refresh();
            }
            return true;
        }else return false;
    }

    public void setSearchContext(String type, String id) {
        contextType=type;
        contextId=id;
        // The type argument goes only to contextType, which is passed to MembersFetchTask; the
        // request JSON gets type 'profile' and sub_type 'all' here.
        CalronoHelper.putSafe(searchParams, "type", "profile" );
        CalronoHelper.putSafe(searchParams, "sub_type", "all" );
        CalronoHelper.putSafe(searchParams, "_id", id );
     }

    public void updateSearchParams(String type, String subType, String id) {
        // A null type resets the request to 'profile', 'all' and the stored contextId, and the
        // other arguments are ignored.
        if(type==null) {
            type = "profile";
            subType = "all";
            id = contextId;
        }
        CalronoHelper.putSafe(searchParams, "type", type );
        CalronoHelper.putSafe(searchParams, "sub_type", subType );
        CalronoHelper.putSafe(searchParams, "_id", id );
     }

    public void attachSuggestions(RecyclerView suggestionsList, final ViewGroup layout) {
        // When the caller supplies a list, layout is not used. Otherwise a floating suggestion
        // view is inflated into layout, which must produce RelativeLayout parameters for the cast
        // below.
        if(suggestionsList==null && layout==null) throw new IllegalArgumentException("RecyclerView and Parent Layout both can't be null");
        this.suggestionsList = suggestionsList;
        this.adapter = new TagAdapter(new ArrayList<>(), this);
        if(this.suggestionsList ==null) {
            usingOwnList = false;
            suggestionsView = LayoutInflater.from(getContext()).inflate(R.layout.user_suggestion_layout, layout,false);
            suggestionParams=(RelativeLayout.LayoutParams) suggestionsView.getLayoutParams();
            this.suggestionsList =suggestionsView.findViewById(R.id.suggestions_list1);
            // The view starts hidden. onItemCountChanged shows it while the adapter has items, and
            // only this floating mode registers that listener.
            suggestionsView.setVisibility(View.INVISIBLE);
            layout.addView(suggestionsView);
            adapter.itemCountListener=this;
        }
        else usingOwnList = true;

        this.suggestionsList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.suggestionsList.setAdapter(adapter);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSuggestions();
            }
        });
     }

    @Override
    public void onTagClicked(UserItem user) {
        if(user!=null) {
            suppressSearch = true;
            Editable text = getText();
            // Trace: text 'hi @bo', mentionStart 2, currentMention ' @bo'. mentionStart moves past
            // the space to 3 and end is 6, so '@bo' becomes 'Bob '. The span covers 3 to 6 and the
            // cursor lands at 7, after the space.
            mentionStart += (currentMention.length() - currentMention.trim().length());
            int end = mentionStart + currentMention.trim().length();
            text.replace(mentionStart, end, user.getName() + " ");
            TagSpan tagSpan = new TagSpan(getContext());
            tagSpan.setTag(user);
            end = mentionStart + user.getName().length();
            text.setSpan(tagSpan, mentionStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(end + 1);
            currentMention = null;
            mentionStart = -1;
            suppressSearch = false;
        }
        clearSuggestions();
     }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // The internal watcher is registered with the framework only once. Every other watcher
        // goes into extraWatchers and is called by that watcher, so its onTextChanged runs after
        // tag and hashtag handling.
        if(watcher instanceof SearchTextWatcher) {
            if(!watcherAdded) {
                super.addTextChangedListener(watcher);
                watcherAdded=true;
            }
        }else extraWatchers.add(watcher);
    }

    @Override
    public void onCleared() {
        Editable text = getText();
        for (TagSpan span:text.getSpans(0,text.length(),TagSpan.class)){
            if(span.isSelected()) {
                // Each selected tag is deselected and then passed to onTagSelected, so its range
                // is redrawn.
                span.setSelected(false);
                onTagSelected(span);
             }
        }
    }

    @Override
    public void onTagSelected(TagSpan span) {
        Editable text= getText();
        int start = text.getSpanStart(span), end = text.getSpanEnd(span);
        // Removing and re-adding the span over the same range sends a span change for it. Tags
        // whose span is no longer in the text, with a start of -1, are skipped.
        if (start >= 0 && end > start && end<=text.length()) {
            text.removeSpan(span);
            text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
     }

    @Override
    public void onItemCountChanged(int count) {
        if(count>0) suggestionsView.setVisibility(View.VISIBLE);
        else suggestionsView.setVisibility(View.INVISIBLE);
    }

    public List<TagSpan> getTaggedUsers() {
        TagSpan tags[]=getText().getSpans(0, length(), TagSpan.class);
        return tags!=null?Arrays.asList(tags):new ArrayList<>();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart == selEnd) {
            // Every caret move re-runs mention detection, so moving away from a mention hides its
            // suggestions.
            detectMention();
            if (!moveCursorOutOfTag(selStart)) {
                // Skipped when moveCursorOutOfTag moved the cursor, since that setSelection call
                // already produced its own selection change.
                super.onSelectionChanged(selStart, selEnd);
            }
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TagSpan tagSpan = getTagAt(event);
        // Every touch on a tag is consumed, so it does not place the cursor inside the tag. Only
        // the release opens the tag and shows the keyboard.
        if (tagSpan !=null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                tagSpan.onClick(this);
                Context context = getContext();
                if (context != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(this, 0);
                }
            }
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean isSuggestionsEnabled() {
        // Turns off TextView's built-in text suggestions for this field.
        return false;
    }

    private static class TagMovementMethod extends ArrowKeyMovementMethod {

        private static TagMovementMethod instance;

        public static MovementMethod getInstance() {
            if(instance == null) {
                instance = new TagMovementMethod();
            }
            return instance;
        }

        @Override
        public void initialize(TextView widget, Spannable text) {
            // Intentionally left empty
        }

    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            notifyAfterTextChanged(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            isDeleting = false;
            notifyBeforeTextChanged(s, start, count, after);
            // lastLength is the length before the change; onTextChanged compares it with the new
            // length, so a change from 3 to 2 characters marks a deletion.
            lastLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            isDeleting = lastLength > s.length();
            // Deletion is handled before the hashtag step, which skips its comma insertion while
            // isDeleting is set.
            if (isDeleting) {
                deleteTagAtCursor();
            }
            handleHashInput(s, start, before, count);
            onTextEdited(s, start, before, count);
            notifyTextChanged(s,start,before,count);
        }
    }

}
