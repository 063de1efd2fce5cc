/*
 * Runs the screen that adds this phone as a user of a door lock over Bluetooth LE and then saves
 * the lock locally. onCreate reads the known lock IDs from the database on a background thread,
 * then builds the scan handler and shows the first setup screen. Binding to BluetoothLeService
 * starts a scan, and a GATT connection leads to service discovery and a delayed W01 write. After
 * that, each lock notification is routed by NOTIFY_DO_THING_STATUS, a state value that every write
 * method sets before it sends. The flow ends by writing the lock and geofence rows, exchanging
 * W11/N33, and handing the device to MainActivity.
 */
package tw.com.lordelia.smartdoorlock.activities;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import tw.com.lordelia.smartdoorlock.R;
import tw.com.lordelia.smartdoorlock.blecore.BleConstants;
import tw.com.lordelia.smartdoorlock.blecore.BleScanHandler;
import tw.com.lordelia.smartdoorlock.blecore.CharacteristicHelper;
import tw.com.lordelia.smartdoorlock.blecore.Encryptor;
import tw.com.lordelia.smartdoorlock.blecore.RandomData;
import tw.com.lordelia.smartdoorlock.blecore.services.BluetoothLeService;
import tw.com.lordelia.smartdoorlock.contracts.ActivityContract;
import tw.com.lordelia.smartdoorlock.data.database.LockDatabase;
import tw.com.lordelia.smartdoorlock.data.entities.GeoFence;
import tw.com.lordelia.smartdoorlock.data.entities.UserLock;
import tw.com.lordelia.smartdoorlock.dialog.OneButtonDialog;
import tw.com.lordelia.smartdoorlock.dialog.TwoButtonsDialog;
import tw.com.lordelia.smartdoorlock.enumerations.Caller;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFeaturesFragment;
import tw.com.lordelia.smartdoorlock.fragments.AutoUnlockFragment;
import tw.com.lordelia.smartdoorlock.fragments.BaseFragment;
import tw.com.lordelia.smartdoorlock.fragments.FragmentFactory;
import tw.com.lordelia.smartdoorlock.fragments.LockListFragment;
import tw.com.lordelia.smartdoorlock.fragments.PasscodeFragment;
import tw.com.lordelia.smartdoorlock.fragments.SettingStartFragment;
import tw.com.lordelia.smartdoorlock.interfaces.TaskResult;
import tw.com.lordelia.smartdoorlock.presenter.ActivityPresenter;
import tw.com.lordelia.smartdoorlock.receivers.GattUpdateReceiver;
import tw.com.lordelia.smartdoorlock.utils.BlePacketHelper;
import tw.com.lordelia.smartdoorlock.utils.GeofencingHelper;
import tw.com.lordelia.smartdoorlock.utinities.FragmentHelper;
import tw.com.lordelia.smartdoorlock.utinities.LogWrapper;
import tw.com.lordelia.smartdoorlock.utinities.Tools;
import tw.com.lordelia.smartdoorlock.viewmodels.LockViewModel;
import tw.com.lordelia.smartdoorlock.viewmodels.SingleLockViewModel;

/**
 * Also serves as the View for ActivityPresenter, so fragments created through FragmentFactory
 * drive navigation and BLE steps through the ActivityContract methods below.
 */
public final class NewUserActivity extends BaseAppCompatActivity implements ActivityContract.View
{
	private final String TAG = NewUserActivity.class.getSimpleName();
	
	
	/**
	 * Wraps the support FragmentManager, and its back-stack count decides what Back and Close do;
	 * it is created before setContentView so it exists when onContentChanged wires the banner
	 * buttons.
	 */
	private FragmentHelper fragmentHelper;
	
	// UI
	private ImageView imgBack;
	private ImageView imgClose;
	/**
	 * Full-screen overlay shown while a step runs; its touch listener swallows input while
	 * isLoading is true.
	 */
	private ConstraintLayout loadingLayout;
	
	/**
	 * Set only when the TAG_LOCK_LIST fragment is created, and used to report failed connection
	 * attempts to that screen.
	 */
	private LockListFragment lockListFragment;
	private PasscodeFragment passcodeFragment;
	private ActivityPresenter activityPresenter;
	
	// ViewModels
	private LockViewModel locksViewModel;
	/**
	 * Holds the values collected across the setup screens (ID, nickname, device name, auto-unlock
	 * options), which are read back when the database rows are built.
	 */
	private SingleLockViewModel singleLockViewModel;
	
	// Use to bind and unbind to service.
	private ServiceConnectionImpl serviceConnectionCallback = new ServiceConnectionImpl();
	/**
	 * isBound and mBluetoothLeService are set together in ServiceConnectionImpl and cleared
	 * together on unbind or when the service disconnects.
	 */
	public boolean isBound = false;  // 是否已綁定
	public BluetoothLeService mBluetoothLeService = null;  // Service 類本身
	public boolean mConnected = false;  // 是否已連線
	private Context mContext;
	/**
	 * Initialised after service discovery with the discovered characteristics, then wrapped by
	 * blePacketHelper for all packet writes.
	 */
	private CharacteristicHelper characteristicHelper = new CharacteristicHelper(this);
	private BlePacketHelper blePacketHelper;  // 封包
	/**
	 * Null until the first notification of the handshake (state 1) arrives; from then on every
	 * notification is decrypted with it.
	 */
	private byte[] aesKey = null;
	/**
	 * Handshake state: 1 and 2 for the key exchange, 14 for the passcode reply, 10 for the N10 ID
	 * reply, 15 for the N15 index reply and 33 for the N33 reply; 999 matches no case, so later
	 * notifications are ignored after an N10 mismatch.
	 */
	private int NOTIFY_DO_THING_STATUS = 0;  // 通知Cursor
	/**
	 * Keeps showLoading and stopShowLoading idempotent, and makes onTouch consume touches while
	 * the overlay is up.
	 */
	private boolean isLoading = false;
	/**
	 * True between doConnectToGattServer and the connected broadcast, so a disconnect in that
	 * window counts as a failed attempt rather than a dropped session.
	 */
	public boolean isTryToConnecting = false;
	/**
	 * Set just before a disconnect the app makes itself, so the next disconnected broadcast only
	 * hides the overlay instead of popping screens and showing a dialog; that handler resets it.
	 */
	private boolean doNotShowDisconnect = false;
	
	/**
	 * Null until the background lock-ID query in onCreate completes, and installed as the
	 * service's event callback when a scan starts.
	 */
	private BleScanHandler scanHandler;
	/**
	 * Passes GATT broadcasts to gattUpdateHandler; it is registered for the whole life of the
	 * activity.
	 */
	private BroadcastReceiver mGattUpdateReceiver;
	// 資料庫中的車鎖ID列表
	private List<byte[]> masterLockIdList;
	/**
	 * Lock IDs already stored as master and user locks, passed to BleScanHandler together with
	 * Caller.NEW_USER.
	 */
	private List<byte[]> userLockIdList;
	
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		// The presenter and fragment helper are built first because the fragments created later by
		// replaceFragment call back through them.
		super.onCreate(savedInstanceState);
		activityPresenter = new ActivityPresenter(this);
		fragmentHelper = new FragmentHelper(getSupportFragmentManager());
		setContentView(R.layout.activity_new_user);
		// Base context kept for later use; database access below uses the application context
		// instead.
		mContext = getBaseContext();
		
		locksViewModel = ViewModelProviders.of(this).get(LockViewModel.class);
		singleLockViewModel = ViewModelProviders.of(this).get(SingleLockViewModel.class);
		// The overlay's touch listener returns isLoading, so touches reach the views underneath
		// only when nothing is loading.
		loadingLayout = findViewById(R.id.loadings_new_user);
		loadingLayout.setOnTouchListener(this::onTouch);
		// Registers this instance globally; onDestroy clears it again to null.
		MainApplication.setNewUserActivity(this);
		
		// 停止不必要的掃描
		MainApplication.getMainActivity().doStopScan();
		
		// The handler object is a field initialiser, so it already exists here before the receiver
		// wraps it.
		mGattUpdateReceiver = new GattUpdateReceiver(gattUpdateHandler);
		// Registered once here and unregistered in onDestroy, so a return to the screen does not
		// register it again.
		registerReceiver(mGattUpdateReceiver, Tools.makeGattUpdateIntentFilter());
		LogWrapper.showLog(Log.DEBUG, TAG, "註冊GattUpdateReceiver");
		
		// 取得所有的車鎖ID
		final NewUserActivity activity = NewUserActivity.this;
		// Room queries must not run on the main thread, so both ID lists are read on a background
		// thread; the scan handler and the first fragment wait for the results.
		AsyncTask.execute(()->{
			List<byte[]> masterLocks;
			List<byte[]> userLocks;
			// 查詢
			LockDatabase database = LockDatabase.getDatabase(activity.getApplicationContext());
			masterLocks = database.masterLockDao().getAll_LockId();
			userLocks = database.userLockDao().getAll_LockId();
			
			activity.masterLockIdList = masterLocks;
			activity.userLockIdList = userLocks;
			
			// BleScanHandler is built and the fragment transaction is committed on the UI thread,
			// only after both lists are assigned, so the handler never sees null lists.
			runOnUiThread(()->{
				activity.scanHandler = new BleScanHandler(activity, Caller.NEW_USER, masterLockIdList, userLockIdList);
				// The first screen is not added to the back stack, so Back on it finishes the
				// activity.
				activity.replaceFragment("TAG_SETTING_START", false);
			});
		});
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cleared before teardown so other components stop reaching this instance once it is being
		// destroyed.
		MainApplication.setNewUserActivity(null);
		unregisterReceiver(mGattUpdateReceiver);
		LogWrapper.showLog(Log.DEBUG, TAG, "註銷GattUpdateReceiver");
		// Does nothing if the service was never bound, because unbindBluetoothLeService checks
		// isBound.
		unbindBluetoothLeService();
		// mLocationManager is only set by startGetLocation, so this removes location updates only
		// if they were started.
		if (mLocationManager != null) mLocationManager.removeUpdates(locationListener);
	}
	
	
	/**
	 * Returning true consumes the event, so while loading every touch on the overlay stops there.
	 */
	public boolean onTouch(View view, MotionEvent event)
	{
		// 載入中時攔截點擊事件
		return this.isLoading;
	}
	
	
	/**
	 * Runs after setContentView inflates the layout, which is the earliest point where the banner
	 * image views can be found.
	 */
	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		imgBack = findViewById(R.id.imgBack);
		imgBack.setOnClickListener(clickListenerLambda);
		imgClose = findViewById(R.id.imgClose);
		imgClose.setOnClickListener(clickListenerLambda);
	}
	
	
	/**
	 * Shared by the Back and Close banner buttons and dispatched by view ID.
	 */
	private View.OnClickListener clickListenerLambda = (view -> {
		final NewUserActivity activity = NewUserActivity.this;
		// The button is disabled while the handler runs and re-enabled at the end, so a second tap
		// cannot start the same action again.
		view.setEnabled(false);
		switch (view.getId())
		{
			// Back pops one screen when there is history; on the first screen it closes the
			// activity.
			case R.id.imgBack:
				if (activity.fragmentHelper.getBackStackEntryCount() > 0)
				{
					activity.popBackStack();
				}
				else
				{
					activity.finish();
				}
				break;
			// Close always asks for confirmation first, and nothing changes unless the user
			// confirms.
			case R.id.imgClose:
				TwoButtonsDialog dialog = TwoButtonsDialog.newInstance(activity.getSupportFragmentManager());
				// On confirm the lock connection is closed first; doNotShowDisconnect is set in
				// the same main-thread callback, so it is already true when the disconnected
				// broadcast arrives later.
				dialog.init(activity, R.array.dialog_cancel_login_in, R.string.confirm, R.string.cancel, view1 -> {
					// 新增車鎖or新用戶，這邊按下叉號要先斷線
					activity.doDisconnectGattServer();
					dialog.dismiss();
					// 設定不顯示斷線提示訊息，並Finish
					activity.doNotShowDisconnect = true;
					activity.finish();
				}, null);
				dialog.setCancelable(false);
				dialog.show();
				break;
		}
		view.setEnabled(true);
	});
	
	
	/**
	 * Hardware Back follows the same rule as the banner Back button, including the disconnect in
	 * popBackStack when leaving the first pushed screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (this.fragmentHelper.getBackStackEntryCount() > 0)
		{
			this.popBackStack();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	
	@Override
	public void finishActivity()
	{
		this.finish();
	}
	
	
	@Override
	public void setBannerButtonVisibility(boolean showBack, boolean showClose)
	{
		// INVISIBLE rather than GONE, so the banner layout does not shift when a button is hidden.
		imgBack.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
		imgClose.setVisibility(showClose ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	/**
	 * The activity picks the next screen itself; the only mapped case is the end of the key
	 * exchange, where the lock list step leads to the passcode screen. Any other tag only hides
	 * the loading overlay.
	 */
	@Override
	public void replaceFragmentDecidedByActivity(@NonNull String tag)
	{
		stopShowLoading();
		switch (tag)
		{
			case "TAG_LOCK_LIST":
				replaceFragment("TAG_PASSCODE", true);
				break;
		}
	}
	
	
	@Override
	public void replaceFragment(@NonNull String tag, boolean addToBackStack)
	{
		// The fragment is always created first; an unknown tag reaches default and the new
		// instance is dropped without a transaction.
		BaseFragment newFragment = FragmentFactory.newInstance(tag, activityPresenter);
		switch (tag)
		{
			// The start screen uses no animation and hides Back; the lock list animates but also
			// hides Back; every later screen animates and shows both buttons.
			case "TAG_SETTING_START":
				((SettingStartFragment) newFragment).setCaller(Caller.NEW_USER);
				replaceFragment(newFragment, addToBackStack, false, false, true);
				break;
			
			case "TAG_LOCK_LIST":
				this.lockListFragment = (LockListFragment) newFragment;
				this.lockListFragment.setCaller(Caller.NEW_USER);
				replaceFragment(newFragment, addToBackStack, true, false, true);
				break;
			
			case "TAG_PASSCODE":
				// Calls init on the shared SingleLockViewModel each time the passcode screen
				// opens, before the later screens fill it in.
				ViewModelProviders.of(this).get(SingleLockViewModel.class).init();
				replaceFragment(newFragment, addToBackStack, true, true, true);
				break;
			
			case "TAG_LOCK_NICKNAME":
				replaceFragment(newFragment, addToBackStack, true, true, true);
				break;
			
			case "TAG_AUTO_UNLOCK":
				((AutoUnlockFragment) newFragment).setCaller(Caller.NEW_USER);
				replaceFragment(newFragment, addToBackStack, true, true, true);
				break;
			
			case "TAG_WIFI":
				replaceFragment(newFragment, addToBackStack, true, true, true);
				break;
			
			case "TAG_ASSISTANT":
				replaceFragment(newFragment, addToBackStack, true, true, true);
				break;
			
			case "TAG_NOTIFICATION":
				replaceFragment(newFragment, addToBackStack, true, true, true);
				break;
			
			case "TAG_AUTO_UNLOCK_FEATURES":
				((AutoUnlockFeaturesFragment) newFragment).setCaller(Caller.NEW_USER);
				replaceFragment(newFragment, addToBackStack, true, true, true);
				break;
			
			default:
				break;
		}
	}
	
	
	private void replaceFragment(@NonNull BaseFragment newFragment, boolean addToBackStack, boolean useAnim, boolean showBack, boolean showClose)
	{
		// Maps the boolean to one of the two FragmentHelper animation constants, then replaces the
		// content of fragmentContainer and updates the banner in the same call.
		int anim = useAnim ? FragmentHelper.HORIZONTAL_SLIDE_IN_AND_OUT : FragmentHelper.NO_ANIMATION;
		this.fragmentHelper.replace(R.id.fragmentContainer, newFragment, addToBackStack, anim);
		setBannerButtonVisibility(showBack, showClose);
	}
	
	
	private void popBackStack()
	{
		// With one entry left, this pop returns to the start screen, so the connection is closed
		// and the resulting disconnect is marked as manual.
		if (fragmentHelper.getBackStackEntryCount() == 1)
		{
			// 退回到第一層時順便斷線
			doDisconnectGattServer();
			doNotShowDisconnect = true;  // 不提示，因為手動斷線
		}
		fragmentHelper.popBackStackImmediate();
		// 回到第一層時，隱藏back按鈕
		if (fragmentHelper.getBackStackEntryCount() == 0)
		{
			// At the root only Close remains visible; this mirrors the start screen's flags in
			// replaceFragment.
			setBannerButtonVisibility(false, true);
		}
	}
	
	
	private void goToLockList()
	{
		// Pops every back-stack entry and counts them; for example, starting from the nickname
		// screen with three entries, popCount ends at 3 and the dialog shows, while at the root it
		// stays 0 and no dialog appears.
		showLoading();
		int popCount = 0;
		while (fragmentHelper.getBackStackEntryCount() > 0)
		{
			fragmentHelper.popBackStackImmediate();
			popCount += 1;
		}
		// 有退回到首頁時，彈窗告知使用中途斷線，請重新連接
		OneButtonDialog dialog = OneButtonDialog.newInstance(NewUserActivity.this.getSupportFragmentManager());
		dialog.init(NewUserActivity.this, R.array.dialog_disconnected_from_the_lock, R.string.confirm, view -> {
			dialog.dismiss();
		});
		if (popCount > 0)
		{
			dialog.show();
		}
		stopShowLoading();
	}
	
	
	public void doStartScan()
	{
		// Leaves without action when the service is not bound yet, or when a scan is already
		// running.
		if (mBluetoothLeService == null) return;
		if (this.mBluetoothLeService.isScanning()) return;
		// Routes scan results to scanHandler, then scans with empty filters and a zero value, so
		// no lock-ID filtering is applied.
		this.mBluetoothLeService.setBluetoothEventCallback(this.scanHandler);
		// new User 不需依車鎖ID做篩選
		this.mBluetoothLeService.startScan("", "", 0L);
	}
	
	
	public void doStopScan()
	{
		if (mBluetoothLeService == null) return;
		this.mBluetoothLeService.stopScan();
	}
	
	
	private void showTryConnectFailUI()
	{
		// May be called off the UI thread, so only the overlay change is posted to it; the flags
		// are reset on the caller's thread.
		runOnUiThread(() -> {
			stopShowLoading();
		});
		isTryToConnecting = false;
		mConnected = false;
		// The lock list is told about the failure only while it is visible.
		if (lockListFragment.isFragmentCanSee)
		{
			lockListFragment.onGattConnectFailed();
		}
	}
	
	
	public void doConnectToGattServer(@NonNull final String mac)
	{
		// Loading is posted to the UI thread, and isTryToConnecting is set before connecting, so
		// the disconnect handler can tell a failed attempt from a lost session.
		runOnUiThread(()->{showLoading();});
		isTryToConnecting = true;
		BluetoothDevice device;
		if (mBluetoothLeService == null)
		{
			LogWrapper.showLog(Log.ERROR, "NewUser連線失敗", "BLE Service is null!");
			showTryConnectFailUI();
			return;
		}
		
		BluetoothAdapter adapter = this.mBluetoothLeService.getBluetoothAdapter();
		// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a string that is
		// not a valid MAC address; the result of the connection arrives later through the GATT
		// broadcasts.
		device = adapter.getRemoteDevice(mac);
		this.mBluetoothLeService.connectGattServer(device, this);
	}
	
	
	@Override
	public void doDisconnectGattServer()
	{
		if (this.mBluetoothLeService != null)
		{
			// mConnected is cleared whether or not the service reports success; the two branches
			// differ only in what they log.
			if (this.mBluetoothLeService.disconnectGattServer())
			{
				LogWrapper.showLog(Log.VERBOSE, TAG, "Disconnect to GattServer success!");
			}
			else
			{
				LogWrapper.showLog(Log.ERROR, TAG, "Disconnect to GattServer fail!");
			}
			this.mConnected = false;
		}
		else
		{
			LogWrapper.showLog(Log.ERROR, TAG, "BLE Service is null!");
		}
	}
	
	
	public void bindBluetoothLeService()
	{
		LogWrapper.showLog(Log.INFO, getLogTag(), "bindBluetoothLeService");
		// BIND_AUTO_CREATE creates the service if needed; the binding completes asynchronously in
		// onServiceConnected.
		bindService(new Intent(this, BluetoothLeService.class), this.serviceConnectionCallback, Context.BIND_AUTO_CREATE);
	}
	
	
	public void unbindBluetoothLeService()
	{
		// Guarding on isBound stops unbindService from being called without a binding, which would
		// throw IllegalArgumentException.
		if (!this.isBound) return;
		LogWrapper.showLog(Log.ERROR, getLogTag(), "unbindBluetoothLeService");
		unbindService(this.serviceConnectionCallback);
		mBluetoothLeService = null;
		isBound = false;
	}
	
	
	private class ServiceConnectionImpl implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			LogWrapper.showLog(Log.INFO, getLogTag(), "onServiceConnected - ComponentName: " + name);
			// The binder is cast to the service's LocalBinder, so the service is expected to run
			// in this process.
			BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
			mBluetoothLeService = binder.getService();
			isBound = true;
			// Scanning starts as soon as the binding is ready.
			doStartScan();
		}
		
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			LogWrapper.showLog(Log.INFO, getLogTag(), "onServiceDisconnected - ComponentName: " + name);
			// Called by the system when the service's process is lost, not on a normal unbind;
			// later calls that check for a null service then return early.
			mBluetoothLeService = null;
			isBound = false;
		}
	}
	
	
	@Override
	public LockViewModel getLocksViewModel()
	{
		// Lazily fetches the activity-scoped ViewModel, in case a fragment asks for it before
		// onCreate has assigned it.
		if (locksViewModel != null) return locksViewModel;
		locksViewModel = ViewModelProviders.of(this).get(LockViewModel.class);
		return locksViewModel;
	}
	
	
	public void showLoading()
	{
		// Both methods check isLoading first, so repeated calls from several paths change nothing.
		if (isLoading) return;
		loadingLayout.setVisibility(View.VISIBLE);
		isLoading = true;
	}
	
	
	public void stopShowLoading()
	{
		if (!isLoading) return;
		loadingLayout.setVisibility(View.INVISIBLE);
		isLoading = false;
	}
	
	
	/**
	 * Receives the GATT broadcasts; receivers registered with registerReceiver without a handler
	 * run on the main thread, so these callbacks do too.
	 */
	private GattUpdateReceiver.GattUpdateHandler gattUpdateHandler = new GattUpdateReceiver.GattUpdateHandler()
	{
		@Override
		public void onGattConnected()
		{
			mConnected = true;
			isTryToConnecting = false;
		}
		
		
		@Override
		public void onGattDisconnected()
		{
			mConnected = false;
			// Three outcomes: a failed connection attempt, a disconnect the app made itself (hide
			// the overlay and clear the flag), or an unexpected drop, which unwinds to the start
			// screen with a dialog.
			if (isTryToConnecting)
			{
				showTryConnectFailUI();
			}
			else
			{
				// 手動斷線時不提示
				if (NewUserActivity.this.doNotShowDisconnect)
				{
					NewUserActivity.this.doNotShowDisconnect = false;
					stopShowLoading();
					return;
				}
				
				// 非手動斷線，退回首頁並提示
				LogWrapper.showLog(Log.INFO, "Gatt Disconnected", "已斷線，前往列表");
				goToLockList();
			}
		}
		
		
		@Override
		public void onServicesDiscovered()
		{
			// Characteristics are only set up while the service is bound; once set up, the
			// handshake begins.
			if (mBluetoothLeService == null) return;
			initCharacteristic(mBluetoothLeService);
		}
		
		
		@Override
		public void onDataAvailable(byte[] value)       // 車鎖通知
		{
			handleEvents(value);
		}
		
		
		@Override
		public void onKeepLiferCalled()
		{
			LogWrapper.showLog(Log.WARN, TAG, "onKeepLiferCalled: Called!!! do not kill me!!!");
		}
	};
	
	
	private void initCharacteristic(@NonNull BluetoothLeService service)
	{
		// Returns early if either the service list or the characteristic lists are null, so no
		// packet helper is created and W01 is never sent.
		List<BluetoothGattService> gattServices = this.mBluetoothLeService.getSupportedGattServices();
		if (gattServices == null) return;
		ArrayList<ArrayList<BluetoothGattCharacteristic>> gattCharacteristics = this.mBluetoothLeService.getGattCharacteristics(gattServices);
		// 取得成功，執行發送w01
		if (gattCharacteristics == null) return;
		characteristicHelper.init(gattCharacteristics, this.mBluetoothLeService);
		blePacketHelper = new BlePacketHelper(characteristicHelper);
		doW01();  // 開始Auth
	}
	
	
	private void doW01()
	{
		final NewUserActivity activity = this;
		// 延遲一秒後發送W01
		new Handler().postDelayed(() -> {
			// The state is set inside the delayed runnable, just before W01 with 16 random bytes
			// is written, so the reply lands in case 1; the Handler posts to the looper of the
			// thread that creates it.
			NOTIFY_DO_THING_STATUS = 1;
			activity.blePacketHelper.w_01(RandomData.random(16));
		}, BleConstants.ONE_SECOND);
	}
	
	
	private void handleEvents(@NonNull byte[] value)
	{
		// Every notification is first decrypted with the current key, and any whose first
		// decrypted byte equals BleConstants.N40 is dropped before state dispatch.
		byte[] decryptedData = Encryptor.aesDecrypt(this.aesKey, value, "解密");
		if (decryptedData[0] == BleConstants.N40)  // 0xC2 封包不處理
		{
			return;
		}
		switch (NOTIFY_DO_THING_STATUS)
		{
			// Case 1 keeps the raw notification bytes as the key and echoes them in W02; case 2
			// checks the decrypted N02 and, on a pass, moves to the passcode screen.
			case 1:
				aesKey = value;
				NOTIFY_DO_THING_STATUS = 2;
				blePacketHelper.w_02(value);
				break;
			case 2:
				byte[] n02Data = Encryptor.aesDecrypt(this.aesKey, value, "N02");
				if (blePacketHelper.isN02Pass(n02Data))
				{
					LogWrapper.showLog(Log.DEBUG, TAG, "aesKey pass!");
					this.replaceFragmentDecidedByActivity("TAG_LOCK_LIST");
				}
				else
				{
					LogWrapper.showLog(Log.ERROR, TAG, "aesKey failed!");
					blePacketHelper.showAesKeyFailedErrorDialog(getSupportFragmentManager(), NewUserActivity.this);
				}
				break;
			// The decrypted N10 must start with 0xE1; otherwise the state goes to 999 and the flow
			// stops. On a match, bytes 2 to 15 become the 14-byte ID, which is sent back in W10.
			case 10:
				byte[] n10Data = Encryptor.aesDecrypt(this.aesKey, value, "N10");
				if (n10Data[0] != (byte) 0xE1)
				{
					blePacketHelper.showPacketNumberNotMatchDialog(getSupportFragmentManager(), NewUserActivity.this);
					stopShowLoading();
					NOTIFY_DO_THING_STATUS = 999;
					return;
				}
				
				// 取得識別ID
				byte[] id = new byte[14];
				System.arraycopy(n10Data, 2, id, 0, id.length);
				this.singleLockViewModel.setId(id);
				
				LogWrapper.showLog(Log.DEBUG, TAG, "取得識別ID：" + Encryptor.bytesToString(id));
				w_10(id);
				break;
			// A reply whose first byte is not 0xA8 is ignored; byte 15 is passed both as the raw
			// result and as a flag, which is true for any non-zero value.
			case 14:
				byte[] n14Data = Encryptor.aesDecrypt(this.aesKey, value, "N14");
				if (n14Data[0] != (byte) 0xA8) return;
				passcodeFragment = (PasscodeFragment) fragmentHelper.findFragmentByTag("TAG_PASSCODE");
				passcodeFragment.onPasscodeVerificationOver((n14Data[15] != 0), n14Data[15]);
				break;
			// Byte 15 of N15 is the user index; zero only hides the overlay and saves nothing.
			// Otherwise the target device's MAC string becomes the lock ID as bytes, so a
			// 17-character address gives a 17-byte ID.
			case 15:
				byte[] n15Data = Encryptor.aesDecrypt(this.aesKey, value, "N15");
				if (n15Data[0] != (byte) 0xA9) return;
				if (n15Data[15] == 0)
				{
					stopShowLoading();
					break;
				}
				byte lockIndex = n15Data[15];
				// 以目標裝置位址作為車鎖ID
				String address = mBluetoothLeService.getTargetDevice().getAddress();
				// 將車鎖與地理圍欄設定寫入DB
				addLockToDb(address.getBytes(), lockIndex);
				break;
			// Both N33 checks, on the first byte and on byte 7, end in onRtcOver; only when byte 7
			// equals 2 is a dialog shown first, with onRtcOver as its follow-up task.
			case 33:
				byte[] n33Data = Encryptor.aesDecrypt(this.aesKey, value, "N33");
				if (n33Data[0] != BleConstants.N33)
				{
					onRtcOver();
					break;
				}
				if (n33Data[7] != 2)
				{
					onRtcOver();
					break;
				}
				NewUserActivity activity = this;
				BlePacketHelper.RtcTasks tasks = () -> {
					activity.onRtcOver();
				};
				blePacketHelper.showRtcErrorDialog(getSupportFragmentManager(), NewUserActivity.this, tasks);
				break;
		}
	}
	
	
	private void onRtcOver()
	{
		// The target device is read before disconnectGattAndClose, which closes the connection it
		// came from; the disconnect is marked as manual so no dialog appears.
		BluetoothDevice newLockDevice = mBluetoothLeService.getTargetDevice();
		doNotShowDisconnect = true;
		mBluetoothLeService.disconnectGattAndClose();
		// 將新車鎖交給MainActivity
		MainApplication.getMainActivity().isAfterNewLockOrNewUser = true;
		// MainActivity gets the flag and the new device through MainApplication, and this activity
		// then finishes.
		MainApplication.getInstance().setNewLock(newLockDevice);
		finishActivity();
	}
	
	
	/**
	 * Each write method sets the state the expected reply needs before sending, so a fast reply
	 * cannot be handled by the previous case: W14 expects N14, W15 expects N10, W10 expects N15,
	 * and W11 expects N33.
	 */
	public void w_14(@NonNull byte[] data)
	{
		NOTIFY_DO_THING_STATUS = 14;
		blePacketHelper.w_14(data);
	}
	
	
	public void w_15(byte index)
	{
		NOTIFY_DO_THING_STATUS = 10;
		blePacketHelper.w_15(index);
	}
	
	
	public void w_10(@NonNull byte[] id)
	{
		NOTIFY_DO_THING_STATUS = 15;
		blePacketHelper.w_10(id);
	}
	
	
	public void w_11()
	{
		NOTIFY_DO_THING_STATUS = 33;
		// Called from the background thread in addLockToDb, after the database writes.
		blePacketHelper.w_11(false);
	}
	
	
	private LocationManager mLocationManager;
	/**
	 * Latest fix from whichever provider reported last; it stays null until the first update and
	 * is read when the geofence row is built.
	 */
	public Location currentLocation = null;
	private LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location current)
		{
			currentLocation = current;
			LogWrapper.showLog(Log.INFO, "onLocationChanged", "" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
		}
		
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		
		}
		
		
		@Override
		public void onProviderEnabled(String provider)
		{
			LogWrapper.showLog(Log.INFO, "onProviderEnabled", "onProviderEnabled");
		}
		
		
		@Override
		public void onProviderDisabled(String provider)
		{
			LogWrapper.showLog(Log.INFO, "onProviderDisabled", "onProviderDisabled");
		}
	};
	
	
	@SuppressLint("MissingPermission")
	public void startGetLocation()
	{
		LogWrapper.showLog(Log.INFO, "startGetLocation", "嘗試取得地理位置！");
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Zero minimum time and distance for both GPS and network providers, feeding the same
		// listener, so every fix from either provider replaces currentLocation.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);          // 最小更新距離為0時，呼叫時間應是最短
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);     // 最小更新距離為0時，呼叫時間應是最短
	}
	
	
	private void addLockToDb(@NonNull byte[] lockId, byte lockIndex)
	{
		// Both entities are built on the calling thread from ViewModel values; only the inserts
		// and read-backs run in the background.
		final GeoFence geoFence = getGeoFenceForInsert(lockId);
		final UserLock userLock = getUserLockForInsert(lockId, lockIndex);
		final NewUserActivity activity = NewUserActivity.this;
		AsyncTask.execute(() -> {
			// 查詢
			LockDatabase database = LockDatabase.getDatabase(activity.getApplicationContext());
			database.geoFenceDao().insert(geoFence);
			database.userLockDao().insert(userLock);
			try
			{
				// Pauses the background thread for two seconds after the inserts, before the
				// read-back checks.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// The user-lock read-back is keyed by the user ID from the N10 step and only logs a
			// missing row; it does not stop the flow.
			if (database.userLockDao().getByUserID(activity.singleLockViewModel.getLiveDataId().getValue()) == null)
			{
				LogWrapper.showLog(Log.INFO, activity.TAG, "db 沒UserLock資料！ insert failed！");
			}
			// 重新查詢剛寫入的地理圍欄
			GeoFence dbGeoFence = database.geoFenceDao().getByLockID(lockId);
			// The geofence is read back by lock ID to get its generated uid, and it is registered
			// only when enabled. W11 is sent in every case, even after a failed read-back.
			if (dbGeoFence == null)
			{
				LogWrapper.showLog(Log.ERROR, activity.TAG, "db 沒GeoFence資料！ insert failed！");
			}
			else
			{
				// 加入裝置監控
				if (dbGeoFence.isEnabled())
				{
					activity.loginGeoFence(dbGeoFence);
				}
			}
			// 發送W11
			activity.w_11();
		});
	}
	
	
	private GeoFence getGeoFenceForInsert(@NonNull byte[] lockId)
	{
		// 依自動解鎖設定決定是否啟用地理圍欄
		boolean isEnableAutoUnlock = singleLockViewModel.getLiveDataAutoUnlock().getValue()==null?false:singleLockViewModel.getLiveDataAutoUnlock().getValue();
		// A null LiveData value counts as false for every switch here; when auto-unlock is off,
		// only the lock ID and the disabled flag are set.
		GeoFence geoFence = new GeoFence();
		geoFence.setLock_id(lockId);  // 此時未 insert 所以是沒有 uid
		
		geoFence.setEnabled(isEnableAutoUnlock);
		if (isEnableAutoUnlock)
		{
			// Needs currentLocation to be non-null when auto-unlock is on, so location updates
			// must have produced a fix before N15 arrives.
			geoFence.setLock_lat(currentLocation.getLatitude());
			geoFence.setLock_lon(currentLocation.getLongitude());
			// Radius is the first entry of the default_multi_feet string array, parsed as an
			// integer; Integer.parseInt throws NumberFormatException if that entry is not an
			// integer.
			geoFence.setRadius(Integer.parseInt(this.getResources().getStringArray(R.array.default_multi_feet)[0]));
			
			boolean wifiSwtich = singleLockViewModel.getLiveDataWiFiSupport().getValue()==null?false:singleLockViewModel.getLiveDataWiFiSupport().getValue();
			geoFence.setWifi_assistant(wifiSwtich);
			if (wifiSwtich)
			{
				String ssid = singleLockViewModel.getLiveDataWiFiSSID().getValue();
				if (ssid != null)
				{
					geoFence.setWifi_ssid(ssid);  // 不作bad check
				}
			}
			
			boolean assistantSwitch = singleLockViewModel.getLiveDataAssistantSupport().getValue()==null?false:singleLockViewModel.getLiveDataAssistantSupport().getValue();
			geoFence.setUnlock_via_launch_app(assistantSwitch);
			
			boolean notificationSwtich = singleLockViewModel.getLiveDataNotificationSupport().getValue()==null?false:singleLockViewModel.getLiveDataNotificationSupport().getValue();
			geoFence.setUnlock_via_notification(notificationSwtich);
			
			geoFence.setWait_first_event(true);
		}
		return geoFence;
	}
	
	
	private UserLock getUserLockForInsert(@NonNull byte[] lockId, byte lockIndex)
	{
		// The user ID comes from the N10 step and the index from N15; the nickname's getValue
		// result is dereferenced, so the nickname must be set before this runs.
		UserLock userLock = new UserLock();
		userLock.setLock_id(lockId);
		userLock.setName(singleLockViewModel.getLiveDataNickname().getValue().getBytes());
		userLock.setUser_index(lockIndex);
		userLock.setUser_id(singleLockViewModel.getLiveDataId().getValue());
		userLock.setLock_device_name(singleLockViewModel.getLiveDataName().getValue());
		return userLock;
	}
	
	
	private void loginGeoFence(@NonNull GeoFence dbGeoFence)
	{
		LogWrapper.showLog(Log.INFO, "loginGeoFence", "GeoFence資料insert success...\n執行註冊geoFence：uid=" + dbGeoFence.getUid());
		// The geofence request ID is the database uid as a string, and the stored feet are
		// converted to metres, so a radius of 100 becomes 30.48 m. The helper receives the
		// application context, not this activity.
		Context context = MainApplication.getInstance().getApplicationContext();
		// 半徑由英尺換算為公尺
		Geofence geofence = GeofencingHelper.buildGeoFence("" + dbGeoFence.getUid(), dbGeoFence.getLock_lat(), dbGeoFence.getLock_lon(), (float) (dbGeoFence.getRadius() * 0.3048));
		// Completion of the geofence registration is only logged; neither outcome changes the
		// setup flow.
		TaskResult result = new TaskResult()
		{
			@Override
			public void onComplete()
			{
				LogWrapper.showLog(Log.INFO, "註冊geofence", "success!");
			}
			
			
			@Override
			public void onFailure()
			{
				LogWrapper.showLog(Log.ERROR, "註冊geofence", "failed!");
			}
		};
		GeofencingHelper.getInstance(context).addGeofence(context, geofence, result);
	}
	
}
