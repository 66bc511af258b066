/*
 * Supplies DiffUtil item callbacks for the four feed model types, all built the same way: identity
 * comes from getId and content from the model's equals. One shared factory is created lazily, and
 * each callback method builds a new anonymous callback on every call.
 */
package mobi.calrono.app.newfeeds;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.GroupModel;

/**
 * Diff callbacks for the paged feed, channel, event and group lists. Two rows are the same item
 * when their ids match, and unchanged when the models are equal.
 */
public class DiffCallbackFactory {
    /**
     * Created on the first getInstance call and kept from then on; the factory holds no other
     * state.
     */
    private static DiffCallbackFactory instance;

    /**
     * Synchronized, so two threads calling at once cannot both see null and build two instances.
     */
    public static synchronized DiffCallbackFactory getInstance() {
        if (instance == null) {
            instance = new DiffCallbackFactory();
        }
        return instance;
    }

    /**
     * Returns a new callback object on each call, so callers that want to reuse one should keep
     * the result.
     */
    public DiffUtil.ItemCallback<Feeds> feedsCallback() {
        return new DiffUtil.ItemCallback<Feeds>() {
            @Override
            public boolean areItemsTheSame(@NonNull Feeds oldItem, @NonNull Feeds newItem) {
                // Calls equals on the old item's id, so the old item's id must not be null; the
                // new item's id may be.
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull Feeds oldItem, @NonNull Feeds newItem) {
                // Depends on the model's equals. If that is Object's identity equals, every newly
                // loaded copy counts as changed and its row is rebound, even when all fields are
                // identical.
                return oldItem.equals(newItem);
            }
        };
    }

    public DiffUtil.ItemCallback<ChannelModel> channelCallback() {
        return new DiffUtil.ItemCallback<ChannelModel>() {
            @Override
            public boolean areItemsTheSame(@NonNull ChannelModel oldItem, @NonNull ChannelModel newItem) {
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull ChannelModel oldItem, @NonNull ChannelModel newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    public DiffUtil.ItemCallback<Events> eventsCallback() {
        return new DiffUtil.ItemCallback<Events>() {
            @Override
            public boolean areItemsTheSame(@NonNull Events oldItem, @NonNull Events newItem) {
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull Events oldItem, @NonNull Events newItem) {
                return oldItem.equals(newItem);
            }
        };
    }

    public DiffUtil.ItemCallback<GroupModel> groupCallback() {
        return new DiffUtil.ItemCallback<GroupModel>() {
            @Override
            public boolean areItemsTheSame(@NonNull GroupModel oldItem, @NonNull GroupModel newItem) {
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(@NonNull GroupModel oldItem, @NonNull GroupModel newItem) {
                return oldItem.equals(newItem);
            }
        };
    }
}
