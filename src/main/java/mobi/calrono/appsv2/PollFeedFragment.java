package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobi.calrono.app.newfeeds.FeedsFragment;

/**
 * The paged feed of polls. Without a "type" argument it lists the account's polls ("poll");
 * search and tag screens pass their own type and tags.
 */
public class PollFeedFragment extends FeedsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        if (!getArguments().containsKey("type")) {
            getArguments().putString("type", "poll");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
