/*
 * Runs the home screen's main card, which shows a memory wave gauge, CPU temperature, battery
 * level, network speed and a battery-usage rank of up to three apps. A repeating UpdateDataTask
 * runs every 2000 ms and calls updateData off the UI thread. updateData stores memory and
 * temperature readings in atomic fields, then posts updateBoostView and updateTemperatureView to
 * the UI thread. The onEventMainThread handlers push battery, speed, network and drain updates
 * into the views, and some of them act only while the card is scrolled up. Visibility callbacks
 * start and stop the repeating task, and clicks open feature activities after a short UI-thread
 * delay, passing cloned lists.
 */
package wolf.turbo.maxboost.security.booster.home.clean;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import wolf.turbo.maxboost.security.booster.R;
import wolf.turbo.maxboost.security.booster.log.Logger;
import wolf.turbo.maxboost.security.booster.activity.BatteryInstantActivity;
import wolf.turbo.maxboost.security.booster.activity.BatteryRankActivity;
import wolf.turbo.maxboost.security.booster.activity.BatterySaveActivity;
import wolf.turbo.maxboost.security.booster.activity.BoostResultActivity;
import wolf.turbo.maxboost.security.booster.activity.CoolerActivity;
import wolf.turbo.maxboost.security.booster.activity.NetworkStatusActivity;
import wolf.turbo.maxboost.security.booster.ads.AdViewConfig;
import wolf.turbo.maxboost.security.booster.ads.AdViewManager;
import wolf.turbo.maxboost.security.booster.app.ApplicationEx;
import wolf.turbo.maxboost.security.booster.applock.AppPrefs;
import wolf.turbo.maxboost.security.booster.applock.BatteryInstantManager;
import wolf.turbo.maxboost.security.booster.applock.BatteryMonitor;
import wolf.turbo.maxboost.security.booster.applock.CleanListManager;
import wolf.turbo.maxboost.security.booster.applock.FontManager;
import wolf.turbo.maxboost.security.booster.applock.MemoryCleaner;
import wolf.turbo.maxboost.security.booster.applock.MonitorManager;
import wolf.turbo.maxboost.security.booster.applock.ServerConfigManager;
import wolf.turbo.maxboost.security.booster.task.TaskScheduler;
import wolf.turbo.maxboost.security.booster.broadcast.NetworkChangeReceiver;
import wolf.turbo.maxboost.security.booster.home.base.BasePage;
import wolf.turbo.maxboost.security.booster.model.holder.BatteryState;
import wolf.turbo.maxboost.security.booster.model.holder.ClientHolder;
import wolf.turbo.maxboost.security.booster.model.holder.EntryList;
import wolf.turbo.maxboost.security.booster.model.holder.NetworkState;
import wolf.turbo.maxboost.security.booster.model.pojo.AppRecord;
import wolf.turbo.maxboost.security.booster.model.pojo.ProcessItem;
import wolf.turbo.maxboost.security.booster.util.BatteryFormatUtils;
import wolf.turbo.maxboost.security.booster.util.BatteryUtils;
import wolf.turbo.maxboost.security.booster.util.DefaultLockedApps;
import wolf.turbo.maxboost.security.booster.util.FormatUtils;
import wolf.turbo.maxboost.security.booster.util.IntentUtils;
import wolf.turbo.maxboost.security.booster.util.MemoryUtil;
import wolf.turbo.maxboost.security.booster.util.NetworkTypeNames;
import wolf.turbo.maxboost.security.booster.util.NetworkUtils;
import wolf.turbo.maxboost.security.booster.util.PackageUtils;
import wolf.turbo.maxboost.security.booster.util.ResourceUtils;
import wolf.turbo.maxboost.security.booster.util.ScreenUtils;
import wolf.turbo.maxboost.security.booster.util.SpeedFormatter;
import wolf.turbo.maxboost.security.booster.util.StringUtils;
import wolf.turbo.maxboost.security.booster.util.ToastUtils;
import wolf.turbo.maxboost.security.booster.util.Analytics;
import wolf.turbo.maxboost.security.booster.view.BoostColorProgressBar;
import wolf.turbo.maxboost.security.booster.view.CircleProgressBar;
import wolf.turbo.maxboost.security.booster.view.MainPageScrollView;
import wolf.turbo.maxboost.security.booster.view.wave.WaveView;

import com.battery.manager.PowerSaveManager;
import com.battery.model.AppPowerItem;

/**
 * A page that listens to clicks on its own tiles and to snaps of its MainPageScrollView. The views
 * fetched in init are used by the update, click and event methods, so those methods check didInit
 * before touching them.
 */
public class HomePage extends BasePage implements View.OnClickListener,
		MainPageScrollView.OnScrollListener {
	private MainPageScrollView scrollView;
	private ViewGroup cardRoot;

	private WaveView waveView;

	private BoostColorProgressBar batteryProgressBar;
	private BoostColorProgressBar batteryBestProgressBar;
	private BoostColorProgressBar temperatureProgressBar;
	private BoostColorProgressBar temperatureBestProgressBar;

	private BroadcastReceiver connectivityReceiver;

	private TextView downSpeedText;
	private TextView upSpeedText;

	private TextView cpuTempDescText;
	/**
	 * Zero means the temperature description's width has not been captured yet. Once it is set,
	 * every updateTemperatureView writes it back into the view's layout params.
	 */
	private int cpuTempDescWidth;

	/**
	 * Created once in init and passed to every schedule and remove call, so removeScheduledTask
	 * receives the same Runnable that was scheduled.
	 */
	private UpdateDataTask updateTask;

	private TextView networkNameText;
	/**
	 * Replaced from a background thread in pageOnResume and cloned in startBoostActivity. Every
	 * read and replacement synchronizes on the list itself, so a clone never sees a half-filled
	 * list.
	 */
	private ArrayList<ProcessItem> canCleanList = new ArrayList<ProcessItem>();
	/**
	 * Filled by getBatteryAppCountText on a scheduler thread and cloned in the battery-save click,
	 * both under this list's own lock.
	 */
	private ArrayList<ProcessItem> batteryCleanList = new ArrayList<ProcessItem>();

	/**
	 * Written by updateData on the scheduler thread and read on the UI thread. It is displayed
	 * with a ℃ suffix and compared against 60 for the red or yellow styling.
	 */
	private AtomicInteger temperature = new AtomicInteger(0);

	/**
	 * Set only by onScroll. The speed and drain handlers and the ad reload in becomeVisible depend
	 * on it.
	 */
	private boolean scrolled = false;

	private ArrayList speedItems;
	/**
	 * While true, showAllAnim does nothing. It is reset to false only in pageOnResume when the
	 * main-animation preference is set, so the intro animation can run again.
	 */
	private AtomicBoolean animating = new AtomicBoolean(false);
	/**
	 * Becomes true on the first showAllAnim. After that, updateBoostView writes the percent text
	 * directly on each tick instead of animating it.
	 */
	private AtomicBoolean showingPercent = new AtomicBoolean(false);

	/**
	 * The percent the wave and text were last brought to, used as the start value of the next
	 * animation.
	 */
	private AtomicInteger displayedPercent = new AtomicInteger(0);

	private AtomicLong totalMemory = new AtomicLong(0);
	private AtomicLong usedMemory = new AtomicLong(0);
	/**
	 * A cap read from AppPrefs on each tick. Zero means no cap is applied to the displayed
	 * percent.
	 */
	private AtomicInteger boostPromotion = new AtomicInteger(0);

	/**
	 * Share of memory in use, from 0 to 100, derived in updateBoostView from usedMemory and
	 * totalMemory.
	 */
	private AtomicInteger boostPercent = new AtomicInteger(0);
	private long downSpeed;
	private long upSpeed;
	/**
	 * Set by MainBoostAd.onAdShow. While it is false, becomeVisible keeps trying to load and
	 * refresh the ad.
	 */
	private boolean adShown;
	private AdViewManager mainAd;

	/**
	 * Mutable and shared by all instances. A boost percent below this value colors the wave green;
	 * at or above it the wave turns red unless a recent boost marks it optimal.
	 */
	public static int boostThreshold = 60;

	public HomePage(Activity activity, int layoutId, boolean isInit) {
		super(activity, layoutId, isInit);
	}

	/**
	 * Builds the views, binds their clicks and registers the connectivity receiver. onDestroy
	 * unregisters that receiver and removes the repeating task.
	 */
	@Override
	protected void doInit() {
		init();
		setupListeners();
		registerNetWorkStateChangeReceiver();
	}

	/**
	 * The receiver is registered on the hosting activity. Keeping it in connectivityReceiver lets
	 * onDestroy unregister it once and then null it, so a second destroy does not unregister
	 * again.
	 */
	public void registerNetWorkStateChangeReceiver() {
		connectivityReceiver = new NetworkChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		activityRef.get().registerReceiver(connectivityReceiver, intentFilter);
	}

	/**
	 * Inflates the card layout, sizes its stub and hands the card to the scroll view. It then
	 * seeds every gauge once and starts the 2000 ms update task. The call order matters because
	 * the update methods below read the fields assigned above them.
	 */
	public void init() {
		scrollView = findViewById(MainPageScrollView.class,
				R.id.view_suction_card_view);
		scrollView.setListener(this);
		// The inflated view
		cardRoot = (ViewGroup) LayoutInflater
				.from(ApplicationEx.getInstance()).inflate(
						R.layout.layout_boost_card_root, null);
		// Stub height and wrapper minimum height come from static values on DefaultLockedApps.
		// They are applied before cardRoot is handed to the scroll view in prepareContent.
		LinearLayout.LayoutParams stubParams = (LinearLayout.LayoutParams) cardRoot
				.findViewById(R.id.layout_stub).getLayoutParams();
		stubParams.height = DefaultLockedApps.cardStubHeight;
		cardRoot.findViewById(R.id.layout_stub).setLayoutParams(
				stubParams);
		cardRoot.findViewById(R.id.layout_cardview_wrapper).setMinimumHeight(
				DefaultLockedApps.cardMinHeight);

		scrollView.prepareContent(activityRef.get(), cardRoot);
		scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
		// An anonymous HashMap subclass with an instance initializer. It pairs the card's wave and
		// memory-description stub ids with the page's real wave view and description view.
		scrollView.bindStubAction(new HashMap<Integer, View>() {
			{
				put(R.id.layout_wave_stub,
						HomePage.this.findViewById(R.id.view_wave));
				put(R.id.tv_memory_desc_stub,
						HomePage.this.findViewById(R.id.tv_memory_desc));
			}
		});
		scrollView.setVerticalScrollBarEnabled(false);

		waveView = findViewById(WaveView.class, R.id.view_wave);
		// The wave starts visible and the percent text starts at 0, so the first showAllAnim
		// counts up from 0 to the measured percent.
		waveView.onVisibleChanged(View.VISIBLE);
		findViewById(TextView.class, R.id.tv_memory_percent).setText(
				formatPercentText(0));

		temperatureProgressBar = (BoostColorProgressBar) cardRoot
				.findViewById(R.id.view_temperature_progressbar);
		// The first level of 60 matches the 60-degree cut in updateTemperatureView where the
		// styling turns red. Both progress colors are set to the same value here.
		temperatureProgressBar.setFirstLevel(60);
		temperatureProgressBar.setFirstProgressColor(ResourceUtils
				.getColor(R.color.color_7AFFFFFF));
		temperatureProgressBar.setSecondProgressColor(ResourceUtils
				.getColor(R.color.color_7AFFFFFF));

		temperatureBestProgressBar = (BoostColorProgressBar) cardRoot
				.findViewById(R.id.view_temperature_progressbar_best);
		temperatureBestProgressBar.setSecondProgressColor(ResourceUtils
				.getColor(R.color.color_7A00C858));

		cpuTempDescText = (TextView) cardRoot
				.findViewById(R.id.tv_cpu_temp_des);

		batteryProgressBar = (BoostColorProgressBar) cardRoot
				.findViewById(R.id.view_battery_progressbar);
		batteryProgressBar.setSecondProgressColor(ResourceUtils
				.getColor(R.color.color_7AFFFFFF));
		// Both battery bars are seeded from BatteryMonitor. Later values arrive through
		// onEventMainThread(BatteryState).
		batteryProgressBar
				.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
		batteryBestProgressBar = (BoostColorProgressBar) cardRoot
				.findViewById(R.id.view_battery_progressbar_best);
		batteryBestProgressBar.setSecondProgressColor(ResourceUtils
				.getColor(R.color.color_7A00C858));
		batteryBestProgressBar
				.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
		downSpeedText = (TextView) cardRoot
				.findViewById(R.id.down_network_speed_txt);
		upSpeedText = (TextView) cardRoot
				.findViewById(R.id.up_network_speed_txt);
		networkNameText = (TextView) cardRoot
				.findViewById(R.id.tv_network_name);

		// Fills the battery, speed and rank sections once, so they show data before the first
		// scheduled tick has run.
		updateBatteryView();
		doNothing();
		updateNetworkSpeed();
		updateTopApps();

		// The null check stops init from creating a second task. The task starts with zero delay
		// and repeats every 2000 ms.
		if (updateTask == null) {
			updateTask = new UpdateDataTask();
			TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0,
					2000, updateTask);
		}

		loadMainAd();
		// Applies the font setting to each listed text view id under the page's root view.
		FontManager.setFontTypeTransation(getView(), new int[] { R.id.tv_app_num,
				R.id.tv_cpu_temp, R.id.tv_memory_percent, R.id.tv_memory_desc,
				R.id.tv_app_des, R.id.tv_ram_des, R.id.tv_cpu_temp_des,
				R.id.down_network_speed_txt, R.id.up_network_speed_txt,
				R.id.tv_network_name, R.id.tv_instant_battery_title,
				R.id.tv_boost_power, R.id.tv_boost_drain,
				R.id.tv_boost_instant_battery_check, R.id.tv_realtime_power,
				R.id.tv_realtime_drain, R.id.tv_battery_usage_rank,
				R.id.tv_battery_rank_app_name_0,
				R.id.tv_battery_rank_app_name_1,
				R.id.tv_battery_rank_app_name_2,
				R.id.tv_battery_rank_app_percent_0,
				R.id.tv_battery_rank_app_percent_1,
				R.id.tv_battery_rank_app_percent_2,
				R.id.tv_battery_rank_view_more, R.id.tv_network_security,
				R.id.tv_network_security_more, R.id.tv_network_name_title});
	}

	/**
	 * The ids bound here are exactly the ones handled in onClick, with this page as the listener.
	 */
	private void setupListeners() {
		bindClicks(new int[] { R.id.layout_cpu_cooler,
				R.id.layout_battery_save, R.id.layout_network_security,
				R.id.view_wave, R.id.tv_memory_desc,
				R.id.layout_draining_battery,
				R.id.layout_boost_card_battery_usage_rank }, this);
	}

	/**
	 * Creates the ad manager at most once, and only when the server config enables the main ad and
	 * the page is visible. Later calls leave an existing manager alone, so becomeVisible refreshes
	 * it instead.
	 */
	private void loadMainAd() {
		if (mainAd == null && ServerConfigManager.getInstance().isMainBoostAdEnable() && visible) {
			mainAd = new AdViewManager(new MainBoostAd(getView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2,  "", false));
			mainAd.setRefreshWhenClicked(true);
			mainAd.refreshAD();
		}
	}

	/**
	 * Ad layout settings for the main card, with 8 dp side margins and 24 dp media padding
	 * converted to pixels. onAdShow also records that an ad has appeared.
	 */
	private class MainBoostAd extends AdViewConfig {

		public MainBoostAd(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean banner) {
			super(containerView, fbKey, admobKey, admobType, placement, banner);
		}

		@Override
		public int getFbViewRes() {

			return R.layout.layout_facebook_ad_big_boost_result;
		}

		@Override
		public int getAdViewMarginLeft() {
			return ScreenUtils.dp2Px(8);
		}

		@Override
		public int getAdViewMarginRight() {
			return ScreenUtils.dp2Px(8);
		}

		@Override
		public int getMediaViewPaddingLeft() {
			return ScreenUtils.dp2Px(24);
		}

		@Override
		public int getMediaViewPaddingRight() {
			return ScreenUtils.dp2Px(24);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			adShown = true;
		}
	}
	/**
	 * Real-time battery stats start on every call, even before init. The rest needs the views, so
	 * it waits for didInit. The task removed in becomeInVisible is scheduled again here with the
	 * same Runnable.
	 */
	@Override
	public void becomeVisible() {
		super.becomeVisible();
		BatteryInstantManager.getInstance().startRealTimeStats(this);
		if (didInit()) {
			// Reloads the ad when none has shown yet or when the card is scrolled up. loadMainAd
			// may still leave mainAd null if the config disables ads, hence the null check.
			if (!adShown || scrolled) {
				loadMainAd();
				if (mainAd != null) {
					mainAd.refreshAD();
				}
			}
			// When the card is scrolled up the wave stays hidden, matching onScroll.
			if (!scrolled) {
				waveView.onVisibleChanged(View.VISIBLE);
			}

			updateBatteryView();
			updateTemperatureView();
			TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0,
					2000, updateTask);
		}
	}

	@Override
	public void becomeInVisible() {
		super.becomeInVisible();
		BatteryInstantManager.getInstance().stopRealTimeStats(this);
		if (didInit()) {
			waveView.onVisibleChanged(View.GONE);
			TaskScheduler.removeScheduledTask(updateTask);
		}
	}

	/**
	 * Refreshes the list of cleanable processes off the UI thread, then redraws every section.
	 * When the main-animation preference is set, the wave is first forced to a red 100% and the
	 * animation flags are cleared. showAllAnim then sweeps down to the measured value, for example
	 * from 100 to 42 when boostPercent is 42.
	 */
	@Override
	public void pageOnResume() {
		super.pageOnResume();
		if (didInit()) {
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					// The list is built outside the lock, so canCleanList is locked only for the
					// quick clear-and-copy.
					final ArrayList<ProcessItem> dest = MemoryCleaner
							.getInstance().getCanCleanList(true, true);
					synchronized (canCleanList) {
						canCleanList.clear();
						canCleanList.addAll(dest);
					}
				}
			});
			if (didInit()) {
				boolean showAnim = AppPrefs.getBoolean(
						"boost_show_main_anim", false);

				if (showAnim) {
					// Starting from 100 makes the next animation run downward from full to the
					// current boostPercent.
					displayedPercent.set(100);
					waveView.setProgress(displayedPercent.get());
					waveView.setAboveWaveColor(ResourceUtils
							.getColor(R.color.color_FFE54646));
					waveView.setBelowWaveColor(ResourceUtils
							.getColor(R.color.color_FF4C323B));
					findViewById(TextView.class, R.id.tv_memory_desc)
							.setBackgroundResource(
									R.drawable.btn_red_selector_round100dp);
					// Clearing animating re-arms showAllAnim. Clearing showingPercent keeps
					// updateBoostView from overwriting the 100% text before the animation starts.
					animating.set(false);
					showingPercent.set(false);
					findViewById(TextView.class, R.id.tv_memory_percent)
							.setText(formatPercentText(displayedPercent.get()));
				}

				updateBatteryView();
				updateTemperatureView();
				doNothing();

				updateTopApps();
				showAllAnim();

			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Removes the repeating task and unregisters the receiver. Nulling the field makes a
		// repeated destroy skip the unregister.
		TaskScheduler.removeScheduledTask(updateTask);
		if (connectivityReceiver != null) {
			activityRef.get().unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

	/**
	 * Each tile builds an Intent with a parent_type label and starts the activity on the UI thread
	 * after a delay: 150 ms for battery save, 200 ms for the others. Lists are sent as ArrayList
	 * clones taken under their locks, so later refreshes do not change what the activity receives.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_cpu_cooler:
			startCoolerActivity();
			break;
		case R.id.layout_battery_save:
			synchronized (batteryCleanList) {

				Intent intent = IntentUtils
						.createActivityStartIntent(activityRef.get(),
								BatterySaveActivity.class);
				intent.putExtra("parent_type", "省电页面-首页按钮");
				intent.putExtra("app_list",
						(ArrayList) batteryCleanList.clone());
				// The Intent is filled inside the lock, but startActivity runs later on the UI
				// thread, after the lock has been released.
				TaskScheduler.scheduleTaskOnUiThread(150, new Runnable() {
					@Override
					public void run() {
						activityRef.get().startActivity(intent);
					}
				});
			}
			break;
		case R.id.layout_network_security:
			startNetworkStatusActivity();
			break;
		case R.id.view_wave:
			startBoostActivity();
			break;
		case R.id.tv_memory_desc:
			startBoostActivity();
			break;
		case R.id.layout_draining_battery: {
			final Intent intent = IntentUtils.createActivityStartIntent(
					activityRef.get(), BatteryInstantActivity.class);
			intent.putExtra("parent_type", "实时耗电-主页");

			TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
				@Override
				public void run() {
					activityRef.get().startActivity(intent);
				}
			});

			break;
		}
		case R.id.layout_boost_card_battery_usage_rank: {
			final Intent intent = IntentUtils.createActivityStartIntent(
					activityRef.get(), BatteryRankActivity.class);
			intent.putExtra("parent_type", "耗电排行-主页");

			TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
				@Override
				public void run() {
					activityRef.get().startActivity(intent);
				}
			});
			break;
		}
		}

	}

	/**
	 * Without a connection it only shows a long toast. Otherwise it opens the network status
	 * screen with the currently displayed network name and a flag asking it to return to the main
	 * page.
	 */
	private void startNetworkStatusActivity() {
		if (!NetworkUtils.isConnected(activityRef.get())) {
			ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
		} else {
			final Intent intent = IntentUtils.createActivityStartIntent(
					activityRef.get(), NetworkStatusActivity.class);
			intent.putExtra("network_currnet_status",
					networkNameText.getText());
			intent.putExtra("parent_type", "实时网速-从主页卡片进入");
			intent.putExtra("back_to_main", true);

			TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
				@Override
				public void run() {
					activityRef.get().startActivity(intent);
				}
			});
		}
	}

	/**
	 * Runs on the scheduler thread every 2000 ms. It stores readings in atomics and then posts the
	 * view updates to the UI thread. Used memory is total minus available, so a total of 4000 with
	 * 1000 available gives 3000 used.
	 */
	public void updateData() {
		totalMemory.set(MemoryUtil.total());
		long availableMemory = MemoryUtil.available();
		usedMemory.set(totalMemory.get() - availableMemory);

		// Read on every tick, so a change to the stored promotion cap takes effect at the next
		// update.
		boostPromotion.set(AppPrefs.getKeepBoostPromotion());

		int realTemperature = BatteryUtils
				.getDeviceTemperature(activityRef.get());
		int minTemperature = AppPrefs.getKeepTemperature();
		// With a kept temperature, show at most that value plus a small jitter
		int keptTemperature = minTemperature == 0 ? realTemperature : Math
				.min(realTemperature, minTemperature)
				+ ((int) (Math.random() * 3));
		// With a real reading of 48 and a kept value of 40, the stored temperature is 40, 41 or
		// 42. With a kept value of 0, the real reading is used unchanged.
		temperature.set(keptTemperature);

		// Views are touched only from this posted Runnable, never from the scheduler thread.
		TaskScheduler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateBoostView();
				updateTemperatureView();
			}
		});
	}

	/**
	 * A boost within the last 30 minutes (1800000 ms) counts as optimal. In that case the gauge is
	 * green and the label reads optimal, whatever the memory percent.
	 */
	public void updateBoostView() {
		long lastBoostTime = AppPrefs.getLong("last_boost_time", 0);
		boolean isOptimal = System.currentTimeMillis() - lastBoostTime < 1800000L;

		// Skipped until updateData has stored a nonzero total, which also avoids dividing by zero.
		// The labels below are still set.
		if (totalMemory.get() != 0) {
			// The product is computed in long before the cast, so large byte counts do not
			// overflow. For example, 3000 used of 4000 total gives 75.
			boostPercent.set((int) (usedMemory.get() * 100 / totalMemory.get()));
			if (boostPromotion.get() != 0) {
				// With a cap of 50, a measured 75 becomes 50 or 51. With a cap of 90 it becomes 75
				// or 76.
				boostPercent.set(Math.min(boostPercent.get(),
						boostPromotion.get())
						+ ((int) (Math.random() * 2)));
			}

			waveView.setProgress(boostPercent.get());

			// Green when below boostThreshold or recently boosted, otherwise red. For example, 59
			// is green and 60 is red unless the last boost was under 30 minutes ago.
			if (boostPercent.get() < boostThreshold || isOptimal) {

				waveView.setAboveWaveColor(ResourceUtils
						.getColor(R.color.color_FF17E269));
				waveView.setBelowWaveColor(ResourceUtils
						.getColor(R.color.color_3217E269));
				findViewById(TextView.class, R.id.tv_memory_desc)
						.setBackgroundResource(
								R.drawable.btn_green_selector_round100dp);
			} else {
				waveView.setAboveWaveColor(ResourceUtils
						.getColor(R.color.color_FFE54646));
				waveView.setBelowWaveColor(ResourceUtils
						.getColor(R.color.color_FF4C323B));
				findViewById(TextView.class, R.id.tv_memory_desc)
						.setBackgroundResource(
								R.drawable.btn_red_selector_round100dp);
			}

			// Only the first call after arming animates. After that, showingPercent is true and
			// the text and displayedPercent are set directly below.
			showAllAnim();
			if (showingPercent.get()) {
				findViewById(TextView.class, R.id.tv_memory_percent).setText(
						formatPercentText(boostPercent.get()));
			}

			if (showingPercent.get()) {
				displayedPercent.set(boostPercent.get());
			}
		}
		// The description and its stub in the card always show the same label.
		findViewById(TextView.class, R.id.tv_memory_desc).setText(
				isOptimal ? ResourceUtils.getString(R.string.optimal)
						: ResourceUtils.getString(R.string.boost_do_boost));
		findViewById(TextView.class, R.id.tv_memory_desc_stub).setText(
				isOptimal ? ResourceUtils.getString(R.string.optimal)
						: ResourceUtils.getString(R.string.boost_do_boost));

	}

	/**
	 * Reads the app list off the UI thread, then sums and displays on the UI thread, so downSpeed
	 * and upSpeed are written only there. An empty list shows 0 for both directions.
	 */
	private void updateNetworkSpeed() {
		TaskScheduler.run(new Runnable() {
			@Override
			public void run() {
				final ArrayList<AppRecord> appList = MonitorManager.instance()
						.getShowList();
				TaskScheduler.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The totals are reset before summing, so each call replaces the previous
						// values rather than adding to them.
						downSpeed = 0;
						upSpeed = 0;
						for (AppRecord appRecord : appList) {
							downSpeed += appRecord.downSpeed;
							upSpeed += appRecord.upSpeed;
						}

						downSpeedText
								.setText(" "
										+ SpeedFormatter
												.speedToStringForColor(
														downSpeed,
														R.color.color_7A00C858));
						upSpeedText
								.setText(" "
										+ SpeedFormatter
												.speedToStringForColor(
														upSpeed,
														R.color.color_7A00C858));
					}
				});
			}
		});
	}

	/**
	 * Runs once per arming, guarded by animating. It animates the percent text and the wave from
	 * displayedPercent to boostPercent over 1000 ms. When the main-animation preference is set, it
	 * also plays the button transition and the color sweep.
	 */
	public void showAllAnim() {
		if (!animating.get()) {
			animating.set(true);
			showingPercent.set(true);

			animatePercentText(displayedPercent.get(), boostPercent.get());
			animateWaveProgress(displayedPercent.get(), boostPercent.get());

			final boolean showAnim = AppPrefs.getBoolean(
					"boost_show_main_anim", false);
			if (showAnim) {
				// The preference is cleared before playing, so later calls and resumes do not
				// replay the transitions.
				AppPrefs.setBoolean("boost_show_main_anim", false);
				playButtonTransition();
				playColorAnimation();
			}
		}
	}

	/**
	 * Writes the temperature as a plain number and with ℃, updates both temperature bars, and then
	 * picks a layout. If the last cooler run was more than 30 minutes ago, or never happened, it
	 * shows the normal layout styled red above 60 or yellow otherwise. A more recent run shows the
	 * best layout.
	 */
	public void updateTemperatureView() {
		findViewById(TextView.class, R.id.tv_cpu_temp).setText(
				FormatUtils.formatLocaleInteger(temperature.get()));
		findViewById(TextView.class, R.id.tv_cpu_temp_des).setText(
				FormatUtils.formatLocaleInteger(temperature.get()) + "℃");

		TextView tv = findViewById(TextView.class, R.id.tv_cpu_temp_des);
		// Once the description has been laid out wider than 24 dp, its width is recorded a single
		// time. From then on that width is written back into its layout params on every update.
		if (cpuTempDescWidth == 0
				&& tv.getWidth() > ScreenUtils.dp2Px(24)) {
			tv.measure(
					View.MeasureSpec.makeMeasureSpec(tv.getWidth(),
							View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.EXACTLY));
			cpuTempDescWidth = tv.getWidth();
		}
		if (cpuTempDescWidth != 0) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cpuTempDescText
					.getLayoutParams();
			layoutParams.width = cpuTempDescWidth;
			cpuTempDescText.setLayoutParams(layoutParams);
		}

		temperatureProgressBar.setProgress(temperature.get());
		temperatureBestProgressBar.setProgress(temperature.get());

		long lastCoolerTime = AppPrefs.getLong("last_cooler_time", 0);
		// A stored time of 0 gives a huge elapsed time, so a device that has never run the cooler
		// is treated like an overdue one.
		boolean cooled = System.currentTimeMillis() - lastCoolerTime > 1800000L;

		if (cooled) {
			cardRoot.findViewById(R.id.layout_boost_temperature_best)
					.setVisibility(View.GONE);
			cardRoot.findViewById(R.id.layout_boost_temperature_normal)
					.setVisibility(View.VISIBLE);

			// The cut is strict, so 61 turns red and 60 stays yellow.
			if (temperature.get() > 60) {
				findViewById(TextView.class, R.id.tv_cpu_temp)
						.setTextColor(
								ResourceUtils.getColor(R.color.color_FFE54646));
				findViewById(ImageView.class, R.id.img_boost_temp_front_bg)
						.setBackgroundResource(R.drawable.ico_boost_temp_red);
				findViewById(ImageView.class, R.id.iv_boost_temperature_bg)
						.setBackgroundResource(R.drawable.ico_boost_red_dot);
				findViewById(TextView.class, R.id.tv_temperature_des)
						.setTextColor(
								ResourceUtils.getColor(R.color.color_FFE54646));
			} else {
				findViewById(TextView.class, R.id.tv_cpu_temp)
						.setTextColor(
								ResourceUtils.getColor(R.color.color_E0FFB446));
				findViewById(ImageView.class, R.id.img_boost_temp_front_bg)
						.setBackgroundResource(R.drawable.ico_boost_temp_yellow);
				findViewById(ImageView.class, R.id.iv_boost_temperature_bg)
						.setBackgroundResource(R.drawable.ico_boost_yellow_dot);
				findViewById(TextView.class, R.id.tv_temperature_des)
						.setTextColor(
								ResourceUtils.getColor(R.color.color_E0FFB446));
			}

		} else {
			cardRoot.findViewById(R.id.layout_boost_temperature_best)
					.setVisibility(View.VISIBLE);
			cardRoot.findViewById(R.id.layout_boost_temperature_normal)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * True within 30 minutes of the last battery save, boundary included. This is the exact
	 * complement of the saved flag in updateBatteryView.
	 */
	public static boolean isOptimalForBatterySave() {
		long lastBatterySaveTime = AppPrefs.getLong("last_battery_save", 0);
		return System.currentTimeMillis() - lastBatterySaveTime <= 1800000L;
	}

	/**
	 * True within 30 minutes of the last cooler run, boundary included. This is the exact
	 * complement of the cooled flag in updateTemperatureView.
	 */
	public static boolean isOptimalForCpuCooler() {
		long lastCoolerTime = AppPrefs.getLong("last_cooler_time", 0);
		return System.currentTimeMillis() - lastCoolerTime <= 1800000L;
	}

	/**
	 * If the last battery save was more than 30 minutes ago, it shows the normal layout and
	 * computes the app count off the UI thread, then posts the text back. Otherwise it shows the
	 * best layout and leaves the count alone.
	 */
	private void updateBatteryView() {

		long lastBatterySaveTime = AppPrefs.getLong("last_battery_save", 0);
		boolean saved = System.currentTimeMillis() - lastBatterySaveTime > 1800000L;

		if (saved) {
			cardRoot.findViewById(R.id.layout_boost_battery_best)
					.setVisibility(View.GONE);
			cardRoot.findViewById(R.id.layout_boost_battery_normal)
					.setVisibility(View.VISIBLE);

			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					final String text = getBatteryAppCountText();
					TaskScheduler.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(TextView.class, R.id.tv_app_num)
									.setText(text);
						}
					});
				}
			});
		} else {
			cardRoot.findViewById(R.id.layout_boost_battery_best)
					.setVisibility(View.VISIBLE);
			cardRoot.findViewById(R.id.layout_boost_battery_normal)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on a scheduler thread. With no ignored apps and an overdue save, it refreshes
	 * batteryCleanList from CleanListManager and counts it. With ignored apps present, it counts
	 * those instead. Otherwise the count stays 0. The result is always a locale-formatted integer.
	 */
	private String getBatteryAppCountText() {
		int count = 0;
		if (CleanListManager.ignoredApps.size() == 0
				&& System.currentTimeMillis() - AppPrefs.getLong("last_battery_save", 0) > 1800000L) {
			final List<ProcessItem> dest = CleanListManager.getInstance()
					.getCleanList();

			// The list is swapped under its own lock, because the battery-save click clones it
			// from the UI thread.
			synchronized (batteryCleanList) {
				batteryCleanList.clear();
				batteryCleanList.addAll(dest);
			}

			count = batteryCleanList.size();

		} else if (CleanListManager.ignoredApps.size() != 0) {
			count = CleanListManager.ignoredApps.size();
		}
		return count > 0 ? FormatUtils.formatLocaleInteger(count)
				: FormatUtils.formatLocaleInteger(0);
	}

	/**
	 * Both branches open the boost result screen with a clone of canCleanList after 200 ms. The
	 * over-30-minutes branch also clears installedAppCache when a boost was recorded more than an
	 * hour ago.
	 */
	public void startBoostActivity() {
		long lastBoostTime = AppPrefs.getLong("last_boost_time", 0);
		long elapsed = System.currentTimeMillis() - lastBoostTime;
		boolean boosted = elapsed > 1800000L;

		if (boosted) {
			final Intent intent = IntentUtils.createActivityStartIntent(
					activityRef.get(), BoostResultActivity.class);
			intent.putExtra("parent_type", "加速页面-主页");
			synchronized (canCleanList) {
				intent.putExtra("intent_data", (ArrayList) canCleanList.clone());
			}

			TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
				@Override
				public void run() {
					activityRef.get().startActivity(intent);
				}
			});

			// A stored time of 0 means no boost has been recorded, so the cache is kept even
			// though the elapsed time is huge.
			if (lastBoostTime != 0) {
				if (elapsed > 3600000L) {
					AppPrefs.installedAppCache.clear();
				}
			}

		} else {
			final Intent intent = IntentUtils.createActivityStartIntent(
					activityRef.get(), BoostResultActivity.class);
			intent.putExtra("parent_type", "加速页面-主页");
			synchronized (canCleanList) {
				intent.putExtra("intent_data",
						(ArrayList) canCleanList.clone());
			}

			TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
				@Override
				public void run() {
					activityRef.get().startActivity(intent);
				}
			});
		}

	}

	/**
	 * Opens the cooler with the currently displayed temperature in org_temperature after 200 ms.
	 * When the last cooler run is more than an hour old, it also clears cachedAppCache, but never
	 * when no run has been recorded.
	 */
	public void startCoolerActivity() {
		long lastCoolerTime = AppPrefs.getLong("last_cooler_time", 0);
		long elapsed = System.currentTimeMillis() - lastCoolerTime;
		boolean cooled = elapsed > 1800000L;

		if (cooled) {
			final Intent intent = IntentUtils.createActivityStartIntent(
					activityRef.get(), CoolerActivity.class);
			intent.putExtra("parent_type", "降温页面-主页");
			intent.putExtra("org_temperature", temperature.get());

			TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
				@Override
				public void run() {
					activityRef.get().startActivity(intent);
				}
			});

			if (lastCoolerTime != 0) {
				if (elapsed > 3600000L) {
					AppPrefs.cachedAppCache.clear();
				}
			}
		} else {
			final Intent intent = IntentUtils.createActivityStartIntent(
					activityRef.get(), CoolerActivity.class);
			intent.putExtra("parent_type", "降温页面-主页");
			intent.putExtra("org_temperature", temperature.get());

			TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
				@Override
				public void run() {
					activityRef.get().startActivity(intent);
				}
			});
		}

	}

	/**
	 * Fades only the upper wave color from red to green over 3000 ms. The lower wave color keeps
	 * whatever was last set.
	 */
	private void playColorAnimation() {
		int fromColor = ResourceUtils.getColor(R.color.color_FFE54646);
		int toColor = ResourceUtils.getColor(R.color.color_FF17E269);
		ArgbEvaluator evaluator = new ArgbEvaluator();
		ValueAnimator animator = ValueAnimator.ofObject(evaluator, fromColor,
				toColor);
		animator.setDuration(3000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				waveView.setAboveWaveColor((Integer) animation
						.getAnimatedValue());
			}
		});
		animator.start();

	}

	/**
	 * FloatEvaluator accepts the boxed int endpoints as Numbers and yields Floats, which are
	 * truncated to int before reaching the wave.
	 */
	private void animateWaveProgress(int fromProgress, int toProgress) {
		FloatEvaluator evaluator = new FloatEvaluator();
		ValueAnimator animator = ValueAnimator.ofObject(evaluator, fromProgress,
				toProgress);
		animator.setDuration(1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				waveView.setProgress(((Float) animation.getAnimatedValue())
						.intValue());
			}
		});
		animator.start();
	}

	/**
	 * Redraws the percent text with each intermediate integer over 1000 ms. For example, 0 to 75
	 * passes through every value on the way.
	 */
	private void animatePercentText(int fromPercent, int toPercent) {
		ValueAnimator animator = ValueAnimator.ofInt(fromPercent, toPercent);
		animator.setDuration(1000);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				findViewById(TextView.class, R.id.tv_memory_percent).setText(
						formatPercentText((Integer) animation
								.getAnimatedValue()));
			}
		});
		animator.start();
	}

	/**
	 * Before API 16 only setBackgroundDrawable exists, so the version check picks the available
	 * setter. The transition then runs over 3000 ms.
	 */
	private void playButtonTransition() {
		TransitionDrawable d = (TransitionDrawable) ResourceUtils.getDrawable(R.transition.boost_btn_bg_transition);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundDrawable(d);
		} else {
			findViewById(TextView.class, R.id.tv_memory_desc).setBackground(d);
		}
		d.startTransition(3000);
	}

	/**
	 * Fills the percent format resource with a locale-formatted integer.
	 */
	private String formatPercentText(int percent) {
		return String.format(ResourceUtils.getString(R.string.format_percent),
				FormatUtils.formatLocaleInteger(percent));
	}

	private void doNothing() {
		return;
	}

	/**
	 * Updates both battery bars whenever battery state arrives. Events before init are ignored.
	 */
	public void onEventMainThread(BatteryState batteryState) {
		int percent = batteryState.batteryPercent();
		if (didInit()) {
			batteryProgressBar.setProgress(percent);
			batteryBestProgressBar.setProgress(percent);
		}
	}

	/**
	 * Acts only when the page is initialized, visible and scrolled up. The totals from the event
	 * replace the sums computed in updateNetworkSpeed.
	 */
	public void onEventMainThread(EntryList networkSpeed) {
		if (didInit() && visible && scrolled) {
			Logger.debug(
					"Speedxx",
					"OnNetworkSpeedDataUpdated: " + networkSpeed.totalUpSpeed
							+ " " + networkSpeed.totalDownSpeed);
			speedItems = (ArrayList) networkSpeed.entries.clone();
			downSpeed = networkSpeed.totalDownSpeed;
			upSpeed = networkSpeed.totalUpSpeed;

			downSpeedText
					.setText(" "
							+ SpeedFormatter.speedToStringForColor(downSpeed,
									R.color.color_7A00C858));
			upSpeedText
					.setText(" "
							+ SpeedFormatter.speedToStringForColor(upSpeed,
									R.color.color_7A00C858));
		}
	}

	/**
	 * Maps the connect-type string to the network label. Connected Wi-Fi shows the state's title,
	 * other connected types show a type name, and a connected state whose info is not connected
	 * shows a failure text. Any string not listed leaves the label unchanged.
	 */
	public void onEventMainThread(NetworkState networkState) {
		if (didInit()) {
			switch (networkState.getNetworkConnectType()) {
			case "connected": {
				if (networkState.getInfo().isConnected()) {
					if (networkState.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
						networkNameText.setText(networkState.getTitle());
					} else {
						networkNameText.setText(NetworkUtils
								.getNetWorkTypeName(activityRef.get(),
										networkState.getNetworkType()));
					}
				} else {
					networkNameText.setText(ResourceUtils
							.getString(R.string.connect_fail_network));
				}
				break;

			}
			case "connecting":
				networkNameText.setText(ResourceUtils
						.getString(R.string.connect_network));
				break;
			case "scaning":
				networkNameText.setText(ResourceUtils
						.getString(R.string.scanning));
				break;
			// Uses the shared type-name map when it knows the type, otherwise falls back to the
			// disconnected text.
			case "default": {
				if (NetworkTypeNames.typeNames.containsKey(networkState
						.getNetworkType())) {
					networkNameText.setText(NetworkTypeNames.typeNames
							.get(networkState.getNetworkType()));
				} else {
					networkNameText.setText(R.string.network_disconnect);
				}
				break;
			}

			}

		}
	}

	/**
	 * Acts only when the page is initialized, visible and scrolled up. A fast-draining package
	 * older than 30 minutes is forgotten first. The title then shows the harmful-app tip with a
	 * count of 1 when a package is stored, or the default title when none is.
	 */
	public void onEventMainThread(ClientHolder state) {
		if (didInit() && visible && scrolled) {
			if (System.currentTimeMillis()
					- AppPrefs.getLong("last_drain_fast_time", 0) >= 1800000L) {

				// Both keys are reset together, so the title check below sees an empty package
				// name.
				AppPrefs.setString("draining_fast_package_name", "");
				AppPrefs.setLong("last_drain_fast_time", 0L);
			}

			String packageName = AppPrefs.getString(
					"draining_fast_package_name", "");

			scrollView.findViewById(TextView.class, R.id.tv_instant_battery_title)
					.setText(
							StringUtils.isEmpty(packageName) ? ResourceUtils
									.getString(R.string.page_battery_instant)
									: Html.fromHtml(String
											.format(ResourceUtils
													.getString(R.string.battery_harmful_app_tips),
													FormatUtils
															.formatLocaleInteger(1))));

			// Total power and total drain come from the event's client and are formatted for the
			// two real-time fields.
			double powerValue = state.client.totalPower;
			double drainValue = state.client.totalDrain;
			scrollView.findViewById(TextView.class, R.id.tv_realtime_power).setText(
					BatteryFormatUtils.powerFormat(powerValue));
			scrollView.findViewById(TextView.class, R.id.tv_realtime_drain).setText(
					BatteryFormatUtils.drainFormat(drainValue));
		}
	}

	/**
	 * The repeating body scheduled every 2000 ms. It only delegates to updateData.
	 */
	public class UpdateDataTask implements Runnable {
		@Override
		public void run() {
			updateData();
		}
	}

	/**
	 * Copies the stats app list and fills up to three rank rows, hiding any rows that have no app.
	 * The percent field is a fraction: 0.237 sets the circle to 23, and the text is formatted with
	 * 0 decimals.
	 */
	private void updateTopApps() {
		ArrayList<AppPowerItem> topAppsList = new ArrayList<AppPowerItem>();
		topAppsList.addAll(PowerSaveManager
				.getInstance(
						ApplicationEx.getInstance().getApplicationContext())
				.getStatsData().appList);

		// An empty list shows the no-data tip and hides the view-more link and all three rows.
		if (topAppsList.size() > 0) {
			cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata)
					.setVisibility(View.GONE);
			cardRoot.findViewById(R.id.tv_battery_rank_view_more)
					.setVisibility(View.VISIBLE);

			cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(
					View.VISIBLE);
			AppPowerItem appInfo = topAppsList.get(0);
			((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_0))
					.setImageDrawable(PackageUtils.getPackageIcon(appInfo.packageName));
			((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_0))
					.setText(PackageUtils.getNameByPackage(appInfo.packageName));
			((CircleProgressBar) cardRoot
					.findViewById(R.id.view_battery_consume_circle_bar0))
					.setProgress((int) (appInfo.percent * 100));
			((TextView) cardRoot
					.findViewById(R.id.tv_battery_rank_app_percent_0))
					.setText(BatteryFormatUtils.percentFormatPrecise(appInfo.percent,
							0));

			// With one app, rows 1 and 2 are hidden. With two apps, only row 2 is hidden.
			if (topAppsList.size() > 1) {
				cardRoot.findViewById(R.id.img_battery_rank_app_1)
						.setVisibility(View.VISIBLE);
				appInfo = topAppsList.get(1);
				((ImageView) cardRoot
						.findViewById(R.id.img_battery_rank_app_icon_1))
						.setImageDrawable(PackageUtils
								.getPackageIcon(appInfo.packageName));
				((TextView) cardRoot
						.findViewById(R.id.tv_battery_rank_app_name_1))
						.setText(PackageUtils.getNameByPackage(appInfo.packageName));
				((CircleProgressBar) cardRoot
						.findViewById(R.id.view_battery_consume_circle_bar1))
						.setProgress((int) (appInfo.percent * 100));
				((TextView) cardRoot
						.findViewById(R.id.tv_battery_rank_app_percent_1))
						.setText(BatteryFormatUtils.percentFormatPrecise(
								appInfo.percent, 0));

				if (topAppsList.size() > 2) {
					cardRoot.findViewById(R.id.img_battery_rank_app_2)
							.setVisibility(View.VISIBLE);
					appInfo = topAppsList.get(2);
					((ImageView) cardRoot
							.findViewById(R.id.img_battery_rank_app_icon_2))
							.setImageDrawable(PackageUtils
									.getPackageIcon(appInfo.packageName));
					((TextView) cardRoot
							.findViewById(R.id.tv_battery_rank_app_name_2))
							.setText(PackageUtils.getNameByPackage(appInfo.packageName));
					((CircleProgressBar) cardRoot
							.findViewById(R.id.view_battery_consume_circle_bar2))
							.setProgress((int) (appInfo.percent * 100));
					((TextView) cardRoot
							.findViewById(R.id.tv_battery_rank_app_percent_2))
							.setText(BatteryFormatUtils.percentFormatPrecise(
									appInfo.percent, 0));

				} else {
					cardRoot.findViewById(R.id.img_battery_rank_app_2)
							.setVisibility(View.GONE);
				}

			} else {
				cardRoot.findViewById(R.id.img_battery_rank_app_1)
						.setVisibility(View.GONE);
				cardRoot.findViewById(R.id.img_battery_rank_app_2)
						.setVisibility(View.GONE);
			}

		} else {
			cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata)
					.setVisibility(View.VISIBLE);
			cardRoot.findViewById(R.id.tv_battery_rank_view_more)
					.setVisibility(View.GONE);

			cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(
					View.GONE);
			cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(
					View.GONE);
			cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(
					View.GONE);
		}

	}

	@Override
	public void onScroll(int scrollY, int suctionType, boolean snapping) {
		// The first snap after an upward drag (4) logs the event once. scrolled stays true until a
		// snap after a downward drag (3). While it is true the wave is hidden, the speed and
		// battery events apply, and becomeVisible reloads the ad.
		if ((4 == suctionType)
				&& snapping) {
			// Logs only on the transition from not scrolled to scrolled, so repeated upward snaps
			// are counted once.
			if (!scrolled) {
				Analytics.logEvent("加速主页上滑");
			}

			scrolled = true;
			waveView.onVisibleChanged(View.GONE);
		} else if ((3 == suctionType)
				&& snapping) {
			// Clearing scrolled re-enables the wave and makes the speed and drain handlers ignore
			// events again.
			scrolled = false;
			waveView.onVisibleChanged(View.VISIBLE);
		}
	}
}
