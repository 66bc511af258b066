/*
 * Row holder for ordinary activity entries; it binds only the shared fields through bindCommon.
 */
package mobi.calrono.appsv2.activityTimeline.adapter;

import android.view.View;

import mobi.calrono.app.R;

import org.json.JSONObject;

public class ActivityViewHolder extends BaseViewHolder {
    ActivityViewHolder(View view) {
        super(view);

        // The superclass constructor already assigned each of these fields from the same IDs;
        // these lines look them up again in the same view.
        this.timeView = view.findViewById(R.id.time);
        this.actionView = view.findViewById(R.id.action);
        this.infoView = view.findViewById(R.id.info);
        this.nameView = view.findViewById(R.id.name);
        this.appNameView = view.findViewById(R.id.appName);
        this.stageNameView = view.findViewById(R.id.stageName);
        this.ownerView = view.findViewById(R.id.owner);
        this.defaultImageTextView = view.findViewById(R.id.defaultImageText);
        this.designationView = view.findViewById(R.id.desig);
        this.imageView = view.findViewById(R.id.image);
    }

    @Override
    public void bind(JSONObject feedObject) {
        bindCommon(feedObject);
    }
}
