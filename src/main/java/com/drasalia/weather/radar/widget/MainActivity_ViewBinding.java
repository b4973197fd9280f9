/*
 * Binds the views of MainActivity's layout into the activity's fields, attaches debounced click
 * handlers, and undoes both in unbind. The constructor looks up each view in the source view and
 * casts it where a field needs a concrete type. The progress overlay and the splash container both
 * call fakeClick, and the warning icon opens the auto-start dialog. The three clickable views are
 * also kept here so unbind can detach their listeners.
 */
package com.drasalia.weather.radar.widget;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.drasalia.weather.forecast.channel.dailyforecast.liveradarmaps.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View viewProgressLoading;

  private View viewWarningAutoStartManager;

  private View viewSplash;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // The description string goes into the error thrown when the id is not found in the source
    // view.
    view = Utils.findRequiredView(source, R.id.progress_loading, "field 'mProgressLoading' and method 'fakeClick'");
    target.mProgressLoading = Utils.castView(view, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
    viewProgressLoading = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager' and method 'showDialogAutoStartManager'");
    target.ivWarningAutoStartManager = Utils.castView(view, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
    viewWarningAutoStartManager = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showDialogAutoStartManager();
      }
    });
    // The splash container only gets a click handler; no activity field receives it.
    view = Utils.findRequiredView(source, R.id.rl_splash, "method 'fakeClick'");
    viewSplash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second call fails here, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
    target.ivDarkBackground = null;
    target.ivWarningAutoStartManager = null;

    // Removing the listeners drops the anonymous handlers, each of which holds a reference to the
    // activity.
    viewProgressLoading.setOnClickListener(null);
    viewProgressLoading = null;
    viewWarningAutoStartManager.setOnClickListener(null);
    viewWarningAutoStartManager = null;
    viewSplash.setOnClickListener(null);
    viewSplash = null;
  }
}
