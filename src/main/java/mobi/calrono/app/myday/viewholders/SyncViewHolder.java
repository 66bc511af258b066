/*
 * Binds a row whose only content is a sync icon that spins without end while the row is shown.
 * Every bind restarts the spin.
 */
package mobi.calrono.app.myday.viewholders;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;

class SyncViewHolder extends BaseViewHolder {

    ImageView syncIcon;

    SyncViewHolder(View itemView) {
        super(itemView);

        syncIcon = itemView.findViewById(R.id.ivSync);

    }

    void startSyncAnimation() {
        // Clearing first stops any spin left from an earlier bind, so the new one starts from 0
        // degrees instead of stacking on the old one.
        syncIcon.clearAnimation();
        RotateAnimation rotate = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        // One full turn every 2000 ms at constant speed, restarting from 0 each time.
        rotate.setDuration(2000);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);

        syncIcon.startAnimation(rotate);

    }

    @Override
    public void bind(MyDayBaseModel model) {

        startSyncAnimation();
    }
}
