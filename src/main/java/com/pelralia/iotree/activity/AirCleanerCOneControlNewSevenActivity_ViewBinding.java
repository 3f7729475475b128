/*
 * Links the air cleaner control screen's layout to its activity and routes the layout's taps back
 * to it, using ButterKnife's Unbinder contract. The two-argument constructor looks up each
 * required view by id from a root view, stores it in the matching activity field and, for fourteen
 * of them, installs a debouncing click listener that forwards the tapped view to the activity's
 * onClick. The clickable views are also kept in this object's own fields, which is the state
 * unbind relies on. Construct once on the UI thread after the layout is set, and call unbind at
 * most once: it clears the activity's fields, removes the listeners and then refuses further
 * calls.
 */
package com.pelralia.iotree.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.pelralia.iotree.R;

/**
 * Each binding instance serves a single activity and is spent after unbind.
 */
public class AirCleanerCOneControlNewSevenActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only while bound; unbind uses it as the flag that makes a second call fail.
   */
  private AirCleanerCOneControlNewSevenActivity target;

  /**
   * Held only so unbind can detach the listeners later, since the activity's typed fields are
   * nulled first and are not used for that.
   */
  private View topLeftRelClickable;
  private View topTitleRelClickable;
  private View topRightRelClickable;
  private View pmValueTvClickable;
  private View switchIvClickable;
  private View airVolumeIvClickable;
  private View autoIvClickable;
  private View sleepIvClickable;
  private View timerIvClickable;
  private View uvIvClickable;
  private View ionIvClickable;
  private View lockIvClickable;
  private View cancelLockIvClickable;
  private View shoppingMallIvClickable;

  /**
   * Uses the window's decor view as the search root, so every id below must be somewhere in the
   * content set on that window.
   */
  @UiThread
  public AirCleanerCOneControlNewSevenActivity_ViewBinding(AirCleanerCOneControlNewSevenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AirCleanerCOneControlNewSevenActivity_ViewBinding(final AirCleanerCOneControlNewSevenActivity target, View source) {
    this.target = target;

    // One scratch variable is reused for every clickable view. It holds the untyped view between
    // the lookup, the typed cast and the listener setup.
    View view;
    // The description string only feeds the error text thrown when the id is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.top_left_rel, "field 'topLeftRel' and method 'onClick'");
    // castView checks the found view against RelativeLayout and fails with the field description
    // if the layout uses another type.
    target.topLeftRel = Utils.castView(view, R.id.top_left_rel, "field 'topLeftRel'", RelativeLayout.class);
    topLeftRelClickable = view;
    // ButterKnife's DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap
    // reaches onClick once. Every listener here passes the tapped view, so onClick must tell them
    // apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views without a click handler are found and typed in one call, and no reference to them is
    // kept here.
    target.topTitle = Utils.findRequiredViewAsType(source, R.id.top_title, "field 'topTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.top_title_rel, "field 'topTitleRel' and method 'onClick'");
    target.topTitleRel = Utils.castView(view, R.id.top_title_rel, "field 'topTitleRel'", RelativeLayout.class);
    topTitleRelClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.topRightIv = Utils.findRequiredViewAsType(source, R.id.top_right_iv, "field 'topRightIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.top_right_rel, "field 'topRightRel' and method 'onClick'");
    target.topRightRel = Utils.castView(view, R.id.top_right_rel, "field 'topRightRel'", RelativeLayout.class);
    topRightRelClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.topAreaRel = Utils.findRequiredViewAsType(source, R.id.top_area_rel, "field 'topAreaRel'", RelativeLayout.class);
    target.isOnlineIv = Utils.findRequiredViewAsType(source, R.id.is_online_iv, "field 'isOnlineIv'", ImageView.class);
    target.airQulityOutIv = Utils.findRequiredViewAsType(source, R.id.air_qulity_out_iv, "field 'airQulityOutIv'", ImageView.class);
    target.pmQualityTv = Utils.findRequiredViewAsType(source, R.id.pm_quality_tv, "field 'pmQualityTv'", TextView.class);
    target.pmShowTv = Utils.findRequiredViewAsType(source, R.id.pm_show_tv, "field 'pmShowTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pm_value_tv, "field 'pmValueTv' and method 'onClick'");
    target.pmValueTv = Utils.castView(view, R.id.pm_value_tv, "field 'pmValueTv'", TextView.class);
    pmValueTvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The separator is bound as a plain View with no cast, so its layout element can be of any
    // type.
    target.pmLine = Utils.findRequiredView(source, R.id.pm_line, "field 'pmLine'");
    target.pmUnitTv = Utils.findRequiredViewAsType(source, R.id.pm_unit_tv, "field 'pmUnitTv'", TextView.class);
    target.filterAgeValueTv = Utils.findRequiredViewAsType(source, R.id.filter_age_value_tv, "field 'filterAgeValueTv'", TextView.class);
    target.outdoorPmValueTv = Utils.findRequiredViewAsType(source, R.id.outdoor_pm_value_tv, "field 'outdoorPmValueTv'", TextView.class);
    target.temperatureValueTv = Utils.findRequiredViewAsType(source, R.id.temperature_value_tv, "field 'temperatureValueTv'", TextView.class);
    target.humidityValueTv = Utils.findRequiredViewAsType(source, R.id.humidity_value_tv, "field 'humidityValueTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.switch_iv, "field 'switchIv' and method 'onClick'");
    target.switchIv = Utils.castView(view, R.id.switch_iv, "field 'switchIv'", ImageView.class);
    switchIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.switchTv = Utils.findRequiredViewAsType(source, R.id.switch_tv, "field 'switchTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.air_volume_iv, "field 'airVolumeIv' and method 'onClick'");
    target.airVolumeIv = Utils.castView(view, R.id.air_volume_iv, "field 'airVolumeIv'", ImageView.class);
    airVolumeIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.airVolumeTv = Utils.findRequiredViewAsType(source, R.id.air_volume_tv, "field 'airVolumeTv'", TextView.class);
    target.windSpeedTv = Utils.findRequiredViewAsType(source, R.id.wind_speed_tv, "field 'windSpeedTv'", TextView.class);
    target.windSpeedRel = Utils.findRequiredViewAsType(source, R.id.wind_speed_rel, "field 'windSpeedRel'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.auto_iv, "field 'autoIv' and method 'onClick'");
    target.autoIv = Utils.castView(view, R.id.auto_iv, "field 'autoIv'", ImageView.class);
    autoIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.autoTv = Utils.findRequiredViewAsType(source, R.id.auto_tv, "field 'autoTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sleep_iv, "field 'sleepIv' and method 'onClick'");
    target.sleepIv = Utils.castView(view, R.id.sleep_iv, "field 'sleepIv'", ImageView.class);
    sleepIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.sleepTv = Utils.findRequiredViewAsType(source, R.id.sleep_tv, "field 'sleepTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.timer_iv, "field 'timerIv' and method 'onClick'");
    target.timerIv = Utils.castView(view, R.id.timer_iv, "field 'timerIv'", ImageView.class);
    timerIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.timerTv = Utils.findRequiredViewAsType(source, R.id.timer_tv, "field 'timerTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.uv_iv, "field 'uvIv' and method 'onClick'");
    target.uvIv = Utils.castView(view, R.id.uv_iv, "field 'uvIv'", ImageView.class);
    uvIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.uvTv = Utils.findRequiredViewAsType(source, R.id.uv_tv, "field 'uvTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ion_iv, "field 'ionIv' and method 'onClick'");
    target.ionIv = Utils.castView(view, R.id.ion_iv, "field 'ionIv'", ImageView.class);
    ionIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.ionTv = Utils.findRequiredViewAsType(source, R.id.ion_tv, "field 'ionTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.lock_iv, "field 'lockIv' and method 'onClick'");
    target.lockIv = Utils.castView(view, R.id.lock_iv, "field 'lockIv'", ImageView.class);
    lockIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.lockTv = Utils.findRequiredViewAsType(source, R.id.lock_tv, "field 'lockTv'", TextView.class);
    // The locked overlay views are bound like the rest, so they must exist in the layout even
    // while the device is unlocked.
    target.lcLockedBgRel = Utils.findRequiredViewAsType(source, R.id.lc_locked_bg_rel, "field 'lcLockedBgRel'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.cancel_lock_iv, "field 'cancelLockIv' and method 'onClick'");
    target.cancelLockIv = Utils.castView(view, R.id.cancel_lock_iv, "field 'cancelLockIv'", ImageView.class);
    cancelLockIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.lcLockedRel = Utils.findRequiredViewAsType(source, R.id.lc_locked_rel, "field 'lcLockedRel'", RelativeLayout.class);
    target.temperatureHumidityLinout = Utils.findRequiredViewAsType(source, R.id.temperature_humidity_linout, "field 'temperatureHumidityLinout'", LinearLayout.class);
    target.cityTv = Utils.findRequiredViewAsType(source, R.id.city_tv, "field 'cityTv'", TextView.class);
    target.cityRel = Utils.findRequiredViewAsType(source, R.id.city_rel, "field 'cityRel'", RelativeLayout.class);
    // This is the fourteenth and last clickable view; each one has a matching field above and a
    // matching removal in unbind.
    view = Utils.findRequiredView(source, R.id.shopping_mall_iv, "field 'shoppingMallIv' and method 'onClick'");
    target.shoppingMallIv = Utils.castView(view, R.id.shopping_mall_iv, "field 'shoppingMallIv'", ImageView.class);
    shoppingMallIvClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The filter and share icons are bound without listeners, so any tap handling for them is not
    // set up here.
    target.filterSetIv = Utils.findRequiredViewAsType(source, R.id.filter_set_iv, "field 'filterSetIv'", ImageView.class);
    target.shareIv = Utils.findRequiredViewAsType(source, R.id.share_iv, "field 'shareIv'", ImageView.class);
  }

  /**
   * Subclasses that override unbind must call this version, per CallSuper, or the listeners stay
   * attached.
   */
  @Override
  @CallSuper
  public void unbind() {
    // The field is copied to a local and cleared before any other work, so a repeated call fails
    // fast at the check below.
    AirCleanerCOneControlNewSevenActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields keeps it from holding views after release. Code that reads
    // these fields after unbind gets null.
    target.topLeftRel = null;
    target.topTitle = null;
    target.topTitleRel = null;
    target.topRightIv = null;
    target.topRightRel = null;
    target.topAreaRel = null;
    target.isOnlineIv = null;
    target.airQulityOutIv = null;
    target.pmQualityTv = null;
    target.pmShowTv = null;
    target.pmValueTv = null;
    target.pmLine = null;
    target.pmUnitTv = null;
    target.filterAgeValueTv = null;
    target.outdoorPmValueTv = null;
    target.temperatureValueTv = null;
    target.humidityValueTv = null;
    target.switchIv = null;
    target.switchTv = null;
    target.airVolumeIv = null;
    target.airVolumeTv = null;
    target.windSpeedTv = null;
    target.windSpeedRel = null;
    target.autoIv = null;
    target.autoTv = null;
    target.sleepIv = null;
    target.sleepTv = null;
    target.timerIv = null;
    target.timerTv = null;
    target.uvIv = null;
    target.uvTv = null;
    target.ionIv = null;
    target.ionTv = null;
    target.lockIv = null;
    target.lockTv = null;
    target.lcLockedBgRel = null;
    target.cancelLockIv = null;
    target.lcLockedRel = null;
    target.temperatureHumidityLinout = null;
    target.cityTv = null;
    target.cityRel = null;
    target.shoppingMallIv = null;
    target.filterSetIv = null;
    target.shareIv = null;

    // Detaching each listener drops the anonymous class's reference to the activity, and the view
    // reference is then released. A view left attached would still forward clicks to the released
    // activity.
    topLeftRelClickable.setOnClickListener(null);
    topLeftRelClickable = null;
    topTitleRelClickable.setOnClickListener(null);
    topTitleRelClickable = null;
    topRightRelClickable.setOnClickListener(null);
    topRightRelClickable = null;
    pmValueTvClickable.setOnClickListener(null);
    pmValueTvClickable = null;
    switchIvClickable.setOnClickListener(null);
    switchIvClickable = null;
    airVolumeIvClickable.setOnClickListener(null);
    airVolumeIvClickable = null;
    autoIvClickable.setOnClickListener(null);
    autoIvClickable = null;
    sleepIvClickable.setOnClickListener(null);
    sleepIvClickable = null;
    timerIvClickable.setOnClickListener(null);
    timerIvClickable = null;
    uvIvClickable.setOnClickListener(null);
    uvIvClickable = null;
    ionIvClickable.setOnClickListener(null);
    ionIvClickable = null;
    lockIvClickable.setOnClickListener(null);
    lockIvClickable = null;
    cancelLockIvClickable.setOnClickListener(null);
    cancelLockIvClickable = null;
    shoppingMallIvClickable.setOnClickListener(null);
    shoppingMallIvClickable = null;
  }
}
