package com.valsalor.netoptimizer.fragments.MainFragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.PingAdapter;
import app.support2.AppUtils;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.BaseFragment;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.services.VPNService;
import com.valsalor.netoptimizer.utils.alertdialog.AlertDialogs;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ping.PingTask;

import v4.Prefs;

import ui.Toasts;

import model.PingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Detailed scan page: pings the configured addresses, lists the results sorted by ping, and talks
 * to the other pages through local broadcasts.
 */
public class Tab2 extends BaseFragment
		implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Type of the network
	 */
	public enum NetworkType {
		/**
		 * Each type carries the string resource shown as the network text.
		 */
		UNKNOWN(R.string.unknown), NOT_CONNECTED(R.string.unknown_sentence), MOBILE(
				R.string.mobile), WIFI(R.string.wifi), MOBILE_AND_WIFI(
				R.string.mobile_and_wifi);

		private int messageResId;

		private NetworkType(int messageResId) {
			this.messageResId = messageResId;
		}

		public int getMessageResId() {
			return messageResId;
		}

	}

	private Context context;
	private LinearLayout loadingLayout;
	private LinearLayout resultsLayout;
	private TextView titleText;
	private TextView statusText;
	private TextView subtitleText;
	private TextView networkText;
	private TextView messageText;
	private RecyclerView listView;
	private FloatingActionButton fab;
	private CardView cardView;
	private ProgressBar progressBar;
	private Button scanButton;
	private ImageView statusIcon;
	private ImageView helpButton;
	private SwipeRefreshLayout swipeRefresh;
	private PingTask scanTask;
	/**
	 * Null after a failed or empty scan; refreshView relies on null to pick the error layout.
	 */
	private List<PingItem> results = new ArrayList<>();
	/**
	 * Counts progress broadcasts for the current scan; reset to 0 when results arrive.
	 */
	private int progressCount = 0;
	/**
	 * Stays true until the first scan request hides the intro card; refreshView shows the card
	 * while it is true.
	 */
	private boolean showCard = true;
	private boolean scanning = false;
	private String tag = "tab2";
	private long lastUpdate = -1;
	private String pendingAction = null;
	private boolean pendingRefresh = false;
	private boolean viewCreated = false;

	/**
	 * Hides the fab while scrolling down and shows it again while scrolling up.
	 */
	private void setupListView() {
		if (!isAdded())
			return;

		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The visibility checks keep repeated scroll events from replaying the hide or
				// show animation.
				if (dy > 0 && fab.getVisibility() == View.VISIBLE) {
					if (isAdded())
						fab.hide();
				} else if (dy < 0 && fab.getVisibility() != View.VISIBLE && isAdded()) {
					fab.show();
				}
			}
		});
	}

	/**
	 * Set up fab.
	 */
	private void setupFab() {
		if (!isAdded())
			return;

		fab.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BgnAnalytics.newEventForKey(v.getContext(), "AfterDetailedScan_refreshfab_click").send();
						// This does not start a scan; a scan starts only when showResultsReceiver
						// gets its broadcast.
						sendAnimatingBroadcast();
					}
				}
		);
	}

	/**
	 * Sets up scan button.
	 */
	private void setupButton() {
		if (!isAdded())
			return;

		scanButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BgnAnalytics.newEventForKey(v.getContext(), "DetailedScanTab_scan_click").send();
						sendAnimatingBroadcast();
					}
				});
	}

	/**
	 * Sets up help button.
	 */
	private void setupHelpButton() {
		if (!isAdded())
			return;

		helpButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isAdded() || getActivity() == null || getActivity()
								.isFinishing())
							return;
						BgnAnalytics.newEventForKey(getActivity(), "DetailedScanTab_help_click").send();
						AlertDialogs.createOkFragmentDialog(Tab2.this).setTitle(R.string.detailedScan)
								.setMessage(R.string.detailedScanExplanation)
								.setPositiveText(R.string.ok)
								.show();
					}
				}
		);
	}

	/**
	 * Updates the network status text and image.
	 */
	@SuppressLint("SetTextI18n")
	private void updateNetworkStatus() {
		if (!isAdded())
			return;

		//Get the current network type
		NetworkType networkType = getNetworkType();

		//Set network text
		networkText.setText(networkType.messageResId);
		//If Net Optimizer is running, make the status text and icon say it
		if (isVpnRunning()) {
			//Set status text color
			statusText.setTextColor(
					ResourcesCompat.getColor(context.getResources(), R.color.mainColorDark,
							context.getTheme()));
			//Set status text
			statusText.setText(context.getString(R.string.onSentence));
			//Set status icon
			statusIcon.setImageResource(R.drawable.circle_on);
			//Set DNS address under the network text
			networkText.setText(
					networkText.getText().toString().split(" {3}\\[")[0] + "   [" + Prefs
							.getString("lastDns", "8.8.8.8") + "]");

		}
		//If net optimizer is not running, make the status text and icon say it
		else {
			//Set status text color
			statusText.setTextColor(
					ResourcesCompat.getColor(context.getResources(),
							R.color.colorAccent,
							context.getTheme()));
			//Set status text
			statusText.setText(context.getString(R.string.offSentence));
			//Remove DNS address under the network text
			networkText.setText(networkText.getText().toString().split(" {3}\\[")[0]);
			//Set status icon
			statusIcon.setImageResource(R.drawable.circle_off);
		}
	}

	/**
	 * Decides which view to show when view is refreshed.
	 */
	private void refreshView() {
		//Show card
		if (showCard)
			showCard();
		else if (!isAdded())
			return;
			//Decide what to show based on scanning and results
		else {
			//Hide the initial card and show progress circle
			cardView.setVisibility(View.GONE);
			// Priority: the card first, then a running scan, then results; null results mean the
			// last scan failed, since showError sets them to null.
			swipeRefresh.setVisibility(View.VISIBLE);
			if (scanning) {
				swipeRefresh.setRefreshing(true);
				showScanning();
			} else if (results != null) {
				//Data exists, so show the results
				showResultList(results);
				showResults();
			} else
				//Data does not exist, so scanning must have been failed.
				//Show error.
				showError();
		}
	}

	/**
	 * Sends a net booster is animating broadcast
	 */
	private void sendAnimatingBroadcast() {
		Intent intent = new Intent("net_booster_page_is_animating");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Shows the initial card.
	 */
	private void showCard() {
		if (!isAdded())
			return;

		//Show the card, hide the other two items
		cardView.setVisibility(View.VISIBLE);
		swipeRefresh.setVisibility(View.GONE);
		fab.setVisibility(View.GONE);
	}

	/**
	 * Stops the VPN service if it is running, otherwise asks for VPN permission and starts it.
	 */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		// Marks an ad as pending on every Tab1 found in the activity's fragment manager.
		private static void notifyTab1(@NonNull BgnBaseActivity activity) {
			AppUtils.forEachInstanceSafe(activity.getSupportFragmentManager().getFragments(), Tab1.class, Tab1::markAdPending);
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (!isAdded())
				return;

			AppUtils.ifNotNull(getBaseActivity(), activity -> notifyTab1(activity));

			// Without an active network this only shows a toast; the VPN state is left unchanged.
			if (!isNetworkConnected()) {
				if (isAdded()) {
					if (getActivity() == null || getActivity().isFinishing())
						return;
					Toasts.show(getActivity(), R.string.loggedOut);
				}
				return;
			}

			if (isVpnRunning()) {
				if (isAdded()) {
					// FragmentPagerAdapter tags its pages "android:switcher:<pager
					// id>:<position>", so this looks up page 0.
					Fragment f = getParentFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
					if (f instanceof Tab1)
						((Tab1) f).setAnimatingAndChanging(false);
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stop_service_for_change"));
				}
				return;
			}

			// prepare returns null when VPN permission is already granted; onActivityResult is
			// then called directly with RESULT_OK, so both paths start the service in one place.
			// 1234 must match the check in onActivityResult.
			Intent intentPrepare = VpnService.prepare(Tab2.this.context);
			if (intentPrepare != null) {
				try {
					startActivityForResult(intentPrepare, 1234);
				} catch (ActivityNotFoundException e) {
					Toasts.show(getActivity(), R.string.error_vpn_permission);
				}
			} else onActivityResult(1234, Activity.RESULT_OK, null);
		}
	};


	/**
	 * Increases progressbar by one with each ping result
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isAdded())
				return;
			// One step per answered address; the bar's maximum is the number of ping addresses.
			progressCount++;
			progressBar.setProgress(progressCount);
		}
	};

	/**
	 * Stops the refresh animation and shows a message while net booster is animating
	 */
	private BroadcastReceiver refreshDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isAdded() || getActivity() == null || getActivity().isFinishing())
				return;

			if (swipeRefresh.isRefreshing())
				swipeRefresh.setRefreshing(false);
			Toasts.show(getActivity(), R.string.cache_refresh_done);
		}
	};

	/**
	 * Hides the first time card and starts a scan
	 */
	private BroadcastReceiver showResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				if (cardView.getVisibility() == View.VISIBLE) {
					// Clearing showCard keeps refreshView from bringing the intro card back.
					showCard = false;
					cardView.setVisibility(View.GONE);
					swipeRefresh.setVisibility(View.VISIBLE);
				}
			}
			startScan();
		}
	};

	/**
	 * Tells net booster whether the detailed scan is searching or not.
	 */
	private BroadcastReceiver scanStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Answers the state query with one of two broadcasts, depending on whether a scan is
			// running.
			if (scanning)
				LocalBroadcastManager.getInstance(Tab2.this.context).sendBroadcast(new Intent("net_booster_if_detailed_scan_searching"));
			else
				LocalBroadcastManager.getInstance(Tab2.this.context).sendBroadcast(new Intent("net_booster_if_detailed_scan_not_searching"));
		}
	};

	/**
	 * Updates the network status shortly after the dashboard asks for it
	 */
	private BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isAdded())
				return;

			// Updates 100 ms after the request; new Handler() binds to the looper of the thread
			// that received the broadcast.
			new Handler().postDelayed(
					new Runnable() {
						@Override
						public void run() {
							updateNetworkStatus();
						}
					}, 100L);
		}
	};

	/**
	 * Returns the type of the current connection.
	 *
	 * @return The connection type.
	 */
	private NetworkType getNetworkType() {
		//If the fragment is not attached to an activity, return unknown
		if (getActivity() == null)
			return NetworkType.UNKNOWN;

		//Get connectivity manager from the activity
		ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		//Return unknown if connectivity manager is null
		if (manager == null)
			return NetworkType.UNKNOWN;

		//If API >= 23, use the newer methods, else use the deprecated ones
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23+, a cellular-only network falls through to the legacy NetworkInfo type
			// check below; from API 26, Wi-Fi Aware also counts as Wi-Fi.
			Network activeNetwork = manager.getActiveNetwork();
			//If active network is null, there is no active network. Return not connected
			if (activeNetwork != null) {
				//Get network capabilities
				NetworkCapabilities capabilities = manager.getNetworkCapabilities(activeNetwork);
				//If network capabilities is null, return not connected
				if (capabilities == null)
					return NetworkType.NOT_CONNECTED;

				//Set booleans if the network capabilities hold mobile or wifi transports
				boolean hasMobile = capabilities.hasTransport(
						NetworkCapabilities.TRANSPORT_CELLULAR);
				boolean hasWifi = capabilities.hasTransport(
						NetworkCapabilities.TRANSPORT_WIFI)
						|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						&& capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE));

				//Check which transports the network capabilities hold, and return it accordingly
				if (hasMobile && hasWifi)
					return NetworkType.MOBILE_AND_WIFI;
				if (hasWifi)
					return NetworkType.WIFI;

				//Otherwise fall back to the active network info
				NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				if (networkInfo == null)
					return NetworkType.NOT_CONNECTED;

				switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
						return NetworkType.MOBILE;
					case ConnectivityManager.TYPE_WIFI:
						return NetworkType.WIFI;
					default:
						return NetworkType.UNKNOWN;
				}
			} else
				return NetworkType.NOT_CONNECTED;
		} else {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo == null)
				return NetworkType.NOT_CONNECTED;

			switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					return NetworkType.MOBILE;
				case ConnectivityManager.TYPE_WIFI:
					return NetworkType.WIFI;
				default:
					return NetworkType.UNKNOWN;
			}
		}
	}

	/**
	 * Checks if the network is connected.
	 *
	 * @return True if network is connected, false otherwise.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Counts as connected whenever any active network exists, even without working internet
		// access.
		return cm.getActiveNetworkInfo() != null;
	}

	/**
	 * Start scanning
	 */
	private void startScan() {
		// If scanTask is still null (no scan yet), getStatus below throws and the catch block
		// starts the first scan. If a scan is still running while connected, neither branch runs
		// and the spinner stays until that scan's results arrive.
		if (isAdded())
			swipeRefresh.setRefreshing(true);
		//Start a scan task
		try {
			//Simple check to see if the scanTask is null or not
			scanTask.getStatus();

			//If network is connected and scanTask is finished, start scanning, etc.
			if (isNetworkConnected() && scanTask.getStatus() == AsyncTask.Status.FINISHED) {
				// Clears the old results from the list while the new scan runs.
				listView.setAdapter(null);
				scanTask = new PingTask(context,
						context.getResources().getStringArray(R.array.pingAddresses), true);
				scanTask.execute("2");

				// LoadResultsTask reads the scanTask field when it runs, so it must start only
				// after the new PingTask has been assigned.
				new LoadResultsTask().execute();

				showScanning();
			} else if (!isNetworkConnected()) {
				swipeRefresh.setRefreshing(false);
				showError();
			}

		} catch (Exception e) {

			//If network is connected, and scanTask is null (scanning never started before), start a scan task
			if (isNetworkConnected()) {
				scanTask = new PingTask(context,
						context.getResources().getStringArray(R.array.pingAddresses), true);
				scanTask.execute("2");

				new LoadResultsTask().execute();

				showScanning();
			}

			//If network is not connected, show error and stop refresh animation
			else {
				showError();
				if (isAdded())
					swipeRefresh.setRefreshing(false);
			}
		}
	}

	/**
	 * Registers the local broadcast receivers of this page.
	 */
	private void registerReceivers() {
		// Register for intents on each of the tabs
		LocalBroadcastManager.getInstance(context).registerReceiver(dashboardReceiver,
				new IntentFilter("detailed_scan_page_check_dashboard"));

		// Every receiver registered here must also be unregistered in unregisterReceivers.
		LocalBroadcastManager.getInstance(context).registerReceiver(serviceReceiver,
				new IntentFilter("detailed_scan_page_start_service"));

		// Register receiver for progress
		LocalBroadcastManager.getInstance(context).registerReceiver(progressReceiver,
				new IntentFilter("detailed_scan_page_increase_progressbar"));

		//Register receiver for refresh done
		LocalBroadcastManager.getInstance(context).registerReceiver(refreshDoneReceiver,
				new IntentFilter("detailed_scan_page_check_net_booster_animating"));

		//Register receiver for show result initializer
		LocalBroadcastManager.getInstance(context).registerReceiver(showResultsReceiver,
				new IntentFilter("detailed_scan_page_check_net_booster_not_animating"));

		LocalBroadcastManager.getInstance(context).registerReceiver(scanStateReceiver,
				new IntentFilter("detailed_scan_page_is_searching"));
	}

	/**
	 * Shows the progressbar, swipe refresher and hides others
	 */
	private void showScanning() {
		if (!isAdded())
			return;

		cardView.setVisibility(View.GONE);
		swipeRefresh.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		resultsLayout.setVisibility(View.GONE);
		fab.setVisibility(View.GONE);
		messageText.setText(context.getString(R.string.loadingDetailedPing));
	}

	/**
	 * Sets up progressbar max as ping addresses.
	 */
	private void setupProgressBar() {
		// Maximum equals the number of ping addresses, e.g. 20 addresses make each progress
		// broadcast 1/20 of the bar.
		if (!isAdded())
			return;

		// Set the maximum progress as the number of ping addresses
		progressBar.setMax(
				context.getResources().getStringArray(R.array.pingAddresses).length);
		// Set starting progress to 0
		progressBar.setProgress(0);
		//Set progress bar color as colorAccent
		progressBar.getProgressDrawable()
				.setColorFilter(
						ResourcesCompat.getColor(context.getResources(),
								R.color.colorAccent,
								context.getTheme()),
						PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Shows the list of ping items in the list view
	 *
	 * @param results The list of ping items
	 */
	private void showResultList(List<PingItem> results) {
		if (!isAdded())
			return;

		listView.setLayoutManager(new LinearLayoutManager(context));
		listView.setAdapter(new PingAdapter(results, context));
	}

	/**
	 * Sets up swipe refresh.
	 */
	private void setupSwipeRefresh() {
		if (isAdded()) {
			swipeRefresh.setOnRefreshListener(this);
			// Set the background of the refresh layout to card color
			swipeRefresh.setProgressBackgroundColorSchemeColor(
					ResourcesCompat.getColor(getResources(), R.color.card_background,
							context.getTheme()));
			// Set the color scheme of the refresh layout to colorAccent
			swipeRefresh.setColorSchemeColors(
					ResourcesCompat.getColor(getResources(), R.color.colorAccent,
							context.getTheme()));
		}
	}

	/**
	 * Sets the error textview's color as colorAccent
	 */
	private void setErrorTextColor() {
		try {
			// getResources() throws when the fragment is detached; the text then keeps its current
			// color.
			messageText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent,
					context.getTheme()));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Sorts the results with selection sort, from smallest to largest.
	 *
	 * @param results The list of results
	 * @return Returns sorted list of ping items.
	 */
	private List<PingItem> sortResults(List<PingItem> results) {
		if (results.size() == 0)
			return results;
		for (int i = 0; i < results.size(); i++) {
			float smallestValue;
			// Every ping other than the failed or unknown strings must parse as a float, or
			// sorting throws NumberFormatException.
			if (results.get(i).getLatency()
					.equals(context.getString(R.string.ping_error)) || results.get(i)
					.getLatency()
					.equals(context.getString(R.string.no_answer))) {
				// The failed entry is removed, so the next item moves into position i; MAX_VALUE
				// lets any valid ping from i onward replace it.
				smallestValue = Float.MAX_VALUE;
				results.remove(i);
			} else
				smallestValue = Float.parseFloat(results.get(i).getLatency());
			for (int j = i; j < results.size(); j++)
				if (!results.get(j).getLatency().equals(context.getString(R.string.ping_error)) && !results
						.get(j)
						.getLatency()
						.equals(context.getString(R.string.no_answer)))
					if (Float.parseFloat(results.get(j).getLatency()) < smallestValue) {
						smallestValue = Float.parseFloat(results.get(j).getLatency());
						// swapItems works on this.results; this only sorts the passed list because
						// LoadResultsTask returns that same field.
						swapItems(i, j);
					}
		}
		return results;
	}

	/**
	 * Swaps pingItems at positions i and j
	 *
	 * @param i Location of PingItem to be swapped
	 * @param j Location of PingItem to be swapped
	 */
	private void swapItems(int i, int j) {
		PingItem temp = this.results.get(i);
		this.results.set(i, this.results.get(j));
		this.results.set(j, temp);
	}

	/**
	 * Clears receivers
	 */
	private void unregisterReceivers() {
		// Mirrors registerReceivers; the two lists must stay in sync.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(dashboardReceiver);

		LocalBroadcastManager.getInstance(context).unregisterReceiver(serviceReceiver);

		LocalBroadcastManager.getInstance(context).unregisterReceiver(progressReceiver);

		LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshDoneReceiver);

		LocalBroadcastManager.getInstance(context).unregisterReceiver(showResultsReceiver);

		LocalBroadcastManager.getInstance(context).unregisterReceiver(scanStateReceiver);
	}

	/**
	 * Sets up views on activity created
	 *
	 * @param savedInstanceState The bundle.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views must already be bound in onCreateView; refreshView runs after the listeners and
		// colors are set up.
		setupListView();
		setupFab();
		setupButton();
		setErrorTextColor();
		setupSwipeRefresh();
		updateNetworkStatus();
		setupHelpButton();
		refreshView();
		setupProgressBar();
	}

	/**
	 * Forwards the result to MainActivity and starts the VPN service once VPN permission is granted.
	 *
	 * @param requestCode The request code of the source.
	 * @param resultCode  The result code for the request code
	 * @param data        The data of the request code
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to MainActivity first, including ones unrelated to the VPN request.
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).handleActivityResult(requestCode, resultCode, data);
		if (requestCode == 1234) {
			if (resultCode == Activity.RESULT_OK) {
				context.startService(new Intent(context, VPNService.class));
			}
		}
	}

	/**
	 * Sets context on attach
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Stored for the receivers and helpers; it stays null until the fragment is attached.
		this.context = context;
	}

	/**
	 * Create views
	 *
	 * @param inflater           The inflater
	 * @param container          The view group
	 * @param savedInstanceState The bundle
	 * @return Returns the view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab2, container, false);

		loadingLayout = view.findViewById(R.id.loadingLayout);
		resultsLayout = view.findViewById(R.id.resultsLayout);
		titleText = view.findViewById(R.id.titleText);
		statusText = view.findViewById(R.id.statusText);
		subtitleText = view.findViewById(R.id.subtitleText);
		networkText = view.findViewById(R.id.networkText);
		messageText = view.findViewById(R.id.messageText);
		fab = view.findViewById(R.id.fab);
		helpButton = view.findViewById(R.id.helpButton);
		scanButton = view.findViewById(R.id.scanButton);
		cardView = view.findViewById(R.id.cardView);
		statusIcon = view.findViewById(R.id.statusIcon);
		swipeRefresh = view.findViewById(R.id.swiperefresh);
		listView = view.findViewById(R.id.listView);
		progressBar = view.findViewById(R.id.progressBar);

		viewCreated = true;

		return view;
	}

	/**
	 * Sets text and icons on resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateNetworkStatus();
		BgnAnalytics.newEventForKey(context, "DetailedScanTab_view").send();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Receivers are live only between onStart and onStop, so broadcasts sent while stopped are
		// missed.
		registerReceivers();
	}

	@Override
	public void onStop() {
		// Unregistered before super.onStop so no broadcast reaches a stopping fragment.
		unregisterReceivers();

		super.onStop();
	}

	/**
	 * When refresh is triggered, swipeRefresh sets its own animation and then executes this void
	 */
	@Override
	public void onRefresh() {
		if (getContext() != null)
			BgnAnalytics.eventFor(getContext(), this, "AfterDetailedScan_swipetorefresh").send();
		if (isAdded())
			messageText.setVisibility(View.VISIBLE);
		// The spinner is stopped later by refreshDoneReceiver or when the scan results arrive.
		sendAnimatingBroadcast();
	}

	/**
	 * Checks if Tab2 is scanning
	 *
	 * @return the scanning state
	 */
	public boolean isScanning() {
		return scanning;
	}

	public boolean isVpnRunning() {
		// Reads the stored flag, not the service itself; it is false when the flag was never
		// written.
		return Prefs.getBoolean(context, "vpnServiceStatus", false);
	}

	/**
	 * The async task that loads the PingItem results after scanning is complete
	 */
	private class LoadResultsTask extends AsyncTask<List<PingItem>, List<PingItem>, List<PingItem>> {
		@Override
		protected List<PingItem> doInBackground(List<PingItem>... voids) {
			try {
				// get() blocks this background thread until the ping task finishes; any failure,
				// including cancellation, returns null and leads to the error layout.
				results = scanTask.get();
			} catch (Exception ignored) {
				return null;
			}
			return results;
		}

		@Override
		protected void onPostExecute(List<PingItem> pingItems) {
			scanning = false;
			if (isAdded())
				swipeRefresh.setRefreshing(false);

			// A detached fragment is handled as an error, so results are still cleared.
			if (pingItems == null || !isAdded()) {
				if (isAdded() && getActivity() != null && !getActivity().isFinishing())
					Toasts.show(getActivity(), R.string.loggedOut);
				showError();
			} else {
				showResultList(sortResults(pingItems));
				showResults();
			}
			progressCount = 0;
			if (isAdded())
				progressBar.setProgress(progressCount);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the background work starts, so scan-state queries see
			// true at once.
			scanning = true;
		}
	}

	/**
	 * Shows the result list view and hides others
	 */
	private void showResults() {
		if (!isAdded())
			return;

		cardView.setVisibility(View.GONE);
		swipeRefresh.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		resultsLayout.setVisibility(View.VISIBLE);
		// The refresh fab appears only when results are shown.
		fab.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows error layout, hides others and clears the results
	 */
	private void showError() {
		if (isAdded()) {
			cardView.setVisibility(View.GONE);
			swipeRefresh.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			resultsLayout.setVisibility(View.GONE);
			fab.setVisibility(View.GONE);
			messageText.setText(context.getString(R.string.loggedOut));
		}
		// Cleared even while detached, so the next refreshView shows the error layout.
		results = null;
	}
}
