/*
 * Displays a single guide step as its description text and image. newInstance stores the step in
 * the fragment's arguments, onCreate reads it back, and onViewCreated puts its text and image into
 * the bound views. Because the step lives in the arguments, it comes back when the fragment is
 * recreated.
 */
package com.drasalia.weather.radar.widget.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Priority;
import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    private GuideStep step;
    Unbinder unbinder;

    public PagerWidgetGuideItem() {
    }

    public static PagerWidgetGuideItem newInstance(GuideStep step) {
        Bundle args = new Bundle();
        // The "widgetGuide" key must match the one read back in onCreate.
        args.putParcelable("widgetGuide", step);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, step stays null and onViewCreated would fail on it, so create
            // this fragment through newInstance.
            step = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(step.description);
        loadImage(getContext(), step.iconResId, ivStepOfGuide);
    }

    public void loadImage(Context inputContext, int resImage, ImageView ivImage) {
        try {
            // The same resource serves as placeholder, so the image shows at once while Glide
            // loads it; centerInside scales it to fit without cropping.
            Glide.with(inputContext).load(Integer.valueOf(resImage)).apply(new RequestOptions().centerInside().placeholder(resImage).priority(Priority.IMMEDIATE))
                    .into(ivImage);
        } catch (Exception e) {
            // Load errors are only logged, and the image view keeps whatever it showed before.
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View fields are null from here until the next onCreateView.
        unbinder.unbind();
    }
}
