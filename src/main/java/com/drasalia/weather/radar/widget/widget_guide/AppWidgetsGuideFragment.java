/*
 * Shows a four-page swipeable guide to adding app widgets, each page a step of text and image,
 * with a dot indicator and a button that advances or closes the guide. onViewCreated fills the
 * step list, hands that same list to a GuidePagerAdapter, wires the indicator to the pager and
 * keeps the button's label and icon in step with the selected page. Views are bound in
 * onCreateView and released in onDestroyView, so view fields are usable only between those calls.
 */
package com.drasalia.weather.radar.widget.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;
import com.drasalia.weather.radar.widget.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    private GuidePagerAdapter adapter;
    /**
     * Shared by reference with the adapter, whose page count is this list's size.
     */
    private List<GuideStep> steps = new ArrayList<>();
    private Context context;
    private Unbinder unbinder;

    public AppWidgetsGuideFragment() {
    }

    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);
        // Steps must be loaded before the adapter is built, since the adapter reads its count from
        // this list.
        loadSteps();
        adapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager(), steps);
        pagerWidgetGuide.setAdapter(adapter);
        circlePager.setViewPager(pagerWidgetGuide);
        // The page-change listener does not fire for the page shown at start, so the button is set
        // for page 0 here.
        updateNextButton(0);
        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int value) {

            }
        });
    }

    private void loadSteps() {
        // Clearing first keeps the list at four entries when onViewCreated runs again for the same
        // fragment instance.
        steps.clear();
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        steps.add(new GuideStep(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    private void updateNextButton(int position) {
        // With four steps the last index is 3: position 3 shows the got-it label and check icon,
        // and positions 0 to 2 show next with an arrow.
        if (position == steps.size() - 1) {
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else {
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        // On the last page the button leaves through the activity's back handling; otherwise it
        // moves one page forward, which fires onPageSelected and refreshes the button.
        if (pagerWidgetGuide.getCurrentItem() == steps.size() - 1) {
            getActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound view fields are null and the click listeners are removed until the
        // next onCreateView.
        unbinder.unbind();
    }

    @OnClick(R.id.rl_container)
    void fakeClick() {
        // Do nothing, just block background clicks
    }
}
