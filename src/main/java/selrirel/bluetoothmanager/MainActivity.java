/*
 * Lists bonded and discovered Bluetooth devices whose major class is uncategorized and whose name
 * starts with device_prefix, and connects to one when tapped through the shared static
 * BluetoothService.mService. setup() builds both lists and their DeviceAdapters, creates the
 * service and hooks its callbacks, and onCreate then registers mReceiver, which keeps both lists
 * in step with adapter state, discovery and bond changes. On connect, two fixed commands are
 * written; a version reply below HEX_VERSION goes through mHandler to UpdateHexManage, whose
 * upload chunks are written back to the service. The radio buttons pick the mode passed to
 * DeviceDetail.
 */
package selrirel.bluetoothmanager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Command bytes are kept as hex text and converted by FileUtils.hexStringToBytes before every
	 * write.
	 */
	private static final String GET_VERSION = "a5 04 0d 5a";
	private static final String BT_ACTIVE = "a5 04 ff 5a";
	private static final int UPLOADHEX = 1;
	/**
	 * Passed to requestPermissions in setup(); onRequestPermissionsResult only forwards to super,
	 * so the result is not checked here.
	 */
	private static final int REQUEST_COARSE_LOCATION = 0;
	/**
	 * A reported version lower than this value makes onDataReceived send UPLOADHEX.
	 */
	private static final int HEX_VERSION = 12;
	/**
	 * Backing lists of mBondAdapter and mUnBondAdapter; each change to them is followed by
	 * notifyDataSetChanged so the list views redraw.
	 */
	private List<BluetoothDevice> mListBond;
	private List<BluetoothDevice> mListUnBond;
	private ListView lvBond;
	private ListView lvUnBond;
	private Button btnScan;
	private Button btnLook;
	private RadioButton rbtnCodeMode;
	private RadioButton rbtnControlMode;

	private DeviceAdapter mBondAdapter;
	private DeviceAdapter mUnBondAdapter;

	private BluetoothAdapter mBtAdapter;

	private UpdateHexManage updateHexManage;

	/**
	 * One listener serves both list views and tells them apart by the tapped row's parent.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Any running scan is stopped before connecting, since discovery competes with
			// connections for the radio.
			mBtAdapter.cancelDiscovery();
			setProgressBarIndeterminateVisibility(false);
			if (v.getParent() == lvBond) {
				// if is bonded,connect
				BluetoothDevice btDevice = (BluetoothDevice) lvBond
						.getItemAtPosition(position);
				// A bonded device that is already the current one is not reconnected; a different
				// one first stops the old connection. The detail screen opens in every bonded
				// case.
				if (BluetoothService.mService.mCurBluetoothDevice != null) {
					if (!BluetoothService.mService.mCurBluetoothDevice.getAddress().equals(
							btDevice.getAddress())) {
						BluetoothService.mService.stop();
						BluetoothService.mService.connect(btDevice);
					}
				} else {
					BluetoothService.mService.connect(btDevice);
				}
				Intent intent = new Intent(getApplicationContext(),
						DeviceDetail.class);
				intent.putExtra("IsCodeMode", rbtnCodeMode.isChecked());
				startActivity(intent);
			} else {
				// unbonded,bond
				BluetoothDevice btDevice = (BluetoothDevice) lvUnBond
						.getItemAtPosition(position);
				// Any current connection is stopped before connecting; exceptions are only
				// printed, so a failed attempt leaves the list unchanged.
				try {
					if (BluetoothService.mService.mCurBluetoothDevice != null) {
						BluetoothService.mService.stop();
					}
					BluetoothService.mService.connect(btDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Runs on the main thread for each action registered in onCreate and rebuilds or patches the
	 * two lists by device address.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice btDevice = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Adapter on/off rebuilds the bonded list and, if the adapter is now on, calls
			// doDiscovery, which starts a scan unless one already runs.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				mListBond.clear();
				for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
					// Filter: major device class UNCATEGORIZED and a name starting with
					// device_prefix. A device with a null class or null name is excluded. This must
					// stay in step with the checks in ACTION_FOUND and onResume.
					if (device.getBluetoothClass() != null
							&& device.getBluetoothClass()
									.getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED
							&& device.getName() != null
							&& device.getName().indexOf(
									getString(R.string.device_prefix)) == 0) {
						mListBond.add(device);
					}
				}
				mBondAdapter.notifyDataSetChanged();
				if (mBtAdapter.isEnabled()) {
					doDiscovery();
				}
			}
			// A separate if rather than part of the chain below; the actions differ, so at most
			// one branch runs per broadcast.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A matching device that is already bonded is dropped, as is any device failing
				// the filter, so only unbonded matches reach mListUnBond.
				if (btDevice.getBluetoothClass() != null
						&& btDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED
						&& btDevice.getName() != null
						&& btDevice.getName().indexOf(
								getString(R.string.device_prefix)) == 0) {
					if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED)
						return;
				} else
					return;
				// A device reported more than once in a scan keeps one row, matched by address.
				boolean isExist = false;
				for (int i = 0; i < mListUnBond.size(); i++) {
					if (mListUnBond.get(i).getAddress()
							.equals(btDevice.getAddress())) {
						isExist = true;
						break;
					}
				}
				if (isExist == false) {
					mListUnBond.add(btDevice);
					mUnBondAdapter.notifyDataSetChanged();
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// On BOND_BONDED the device replaces any bonded entry with the same address,
				// leaves the unbonded list and becomes the service's current device.
				if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					for (int i = 0; i < mListBond.size(); i++) {
						if (mListBond.get(i).getAddress()
								.equals(btDevice.getAddress())) {
							mListBond.remove(i);
							break;
						}
					}
					mListBond.add(btDevice);
					mBondAdapter.notifyDataSetChanged();

					for (int i = 0; i < mListUnBond.size(); i++) {
						if (mListUnBond.get(i).getAddress()
								.equals(btDevice.getAddress())) {
							mListUnBond.remove(i);
							mUnBondAdapter.notifyDataSetChanged();
							break;
						}
					}
					BluetoothService.mService.mCurBluetoothDevice = btDevice;
				} else if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
					for (int i = 0; i < mListBond.size(); i++) {
						if (mListBond.get(i).getAddress()
								.equals(btDevice.getAddress())) {
							mListBond.remove(i);
							mBondAdapter.notifyDataSetChanged();
							break;
						}
					}
					if (BluetoothService.mService.mCurBluetoothDevice != null) {
						if (BluetoothService.mService.mCurBluetoothDevice.getAddress().equals(
								btDevice.getAddress())) {
							BluetoothService.mService.mCurBluetoothDevice = null;
						}
					}
				}
			}
		}
	};

	/**
	 * Created on the main thread, so posted runnables and the UPLOADHEX message run there, where
	 * UpdateHexManage can show dialogs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOADHEX:
				updateHexManage.checkUpdate();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setContentView(R.layout.activity_main);
		setup();

		// Registered here and unregistered in onDestroy, so broadcasts arrive for the activity's
		// whole life, paused or not.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
		registerReceiver(mReceiver, filter);
		filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
	}

	private void setup() {
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes and every view, list and listener field stays
		// null.
		if (mBtAdapter == null) {
			Toast.makeText(this, R.string.unsuport_bluetooth,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// From Android 6 discovery results need location permission, so it is requested at
			// runtime; the views are set up without waiting for the answer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
							new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
							REQUEST_COARSE_LOCATION);
				}
			}
			lvBond = findViewById(R.id.lvBond);
			lvUnBond = findViewById(R.id.lvUnbond);
			btnScan = findViewById(R.id.btnScan);
			btnScan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doDiscovery();
				}
			});
			mListBond = new ArrayList<BluetoothDevice>();
			mBondAdapter = new DeviceAdapter(this, R.layout.list_item, mListBond);
			// Only bonded rows get a cancel action; once the bond is gone, the BOND_NONE branch of
			// mReceiver removes the row.
			mBondAdapter.setOnCancelBondListener(new DeviceAdapter.OnCancelBondListener() {
				@Override
				public void onCancelBond(BluetoothDevice btDevice) {
					try {
						BluetoothUtils.removeBond(BluetoothDevice.class, btDevice);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			lvBond.setAdapter(mBondAdapter);
			lvBond.setOnItemClickListener(mDeviceClickListener);

			mListUnBond = new ArrayList<BluetoothDevice>();
			mUnBondAdapter = new DeviceAdapter(this, R.layout.list_item,
					mListUnBond);
			lvUnBond.setAdapter(mUnBondAdapter);
			lvUnBond.setOnItemClickListener(mDeviceClickListener);
			// The service is kept in a static field so DeviceDetail and this activity share one
			// connection.
			BluetoothService.mService = new BluetoothService(MainActivity.this);
			BluetoothService.mService.setOnConnectedListener(new BluetoothService.OnConnectedListener() {
				@Override
				public void onConnected() {
					// The writes are posted to mHandler: BT_ACTIVE, a 10 ms pause that blocks that
					// handler's thread, then GET_VERSION, whose reply the data listener reads.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							BluetoothService.mService.write(FileUtils.hexStringToBytes(BT_ACTIVE));
							try {
								Thread.sleep(10);
							} catch (Exception e) {
								e.printStackTrace();
							}
							BluetoothService.mService.write(FileUtils.hexStringToBytes(GET_VERSION));
						}
					});
				}
			});
			BluetoothService.mService.setOnDataReceivedListener(new BluetoothService.OnDataReceivedListener() {
				@Override
				public void onDataReceived(final byte[] data, String message) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							String str = FileUtils.bytesToHexString(data);
							// Only a 5-character reply starting with 79 is taken as a version; for
							// a reply such as 79x10, substring(3) gives 10, which is below 12, so
							// the upload check starts.
							if (str.length() == 5 && str.indexOf("79") == 0) {
								int version = Integer.parseInt(str
										.substring(3));
								if (HEX_VERSION > version)
									mHandler.sendEmptyMessage(UPLOADHEX);
							}
						}
					});
				}
			});
			updateHexManage = new UpdateHexManage(MainActivity.this);
			updateHexManage.setOnUploadListener(new UpdateHexManage.OnUploadListener() {
				@Override
				public void onUpload(String message) {
					// Each chunk of upload text is converted from hex and written to the current
					// connection.
					BluetoothService.mService.write(FileUtils.hexStringToBytes(message));
				}
			});
			rbtnCodeMode = findViewById(R.id.rbtnCodeMode);
			rbtnControlMode = findViewById(R.id.rbtnControlMode);
			rbtnCodeMode.setOnCheckedChangeListener(this);
			rbtnControlMode.setOnCheckedChangeListener(this);
			// This fires onCheckedChanged, which unchecks control mode, so code mode is the
			// default.
			rbtnCodeMode.setChecked(true);
			btnLook = findViewById(R.id.btnLook);
			btnLook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							DeviceDetail.class);
					intent.putExtra("IsCodeMode", rbtnCodeMode.isChecked());
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Acts as a toggle: a running scan is stopped, otherwise the unbonded list is cleared so it
	 * holds only results of the new scan.
	 */
	private void doDiscovery() {
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
			setProgressBarIndeterminateVisibility(false);
		} else {
			setProgressBarIndeterminateVisibility(true);
			mListUnBond.clear();
			mUnBondAdapter.notifyDataSetChanged();
			mBtAdapter.startDiscovery();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps the two buttons exclusive: checking one unchecks the other and unchecking one
		// checks the other. The nested call ends because setChecked does not notify when the state
		// is unchanged.
		switch (buttonView.getId()) {
		case R.id.rbtnCodeMode:
			rbtnControlMode.setChecked(isChecked ? false : true);
			break;
		case R.id.rbtnControlMode:
			rbtnCodeMode.setChecked(isChecked ? false : true);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 385 is the request code used in onResume; declining to enable Bluetooth closes the
		// activity.
		if (requestCode == 385 && resultCode != Activity.RESULT_OK)
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.itemCodeMode)
			return true;
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bonded list is refreshed here because bonds may change while the activity is in the
		// background.
		if (!mBtAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 385);
		} else {
			mListBond.clear();
			for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
				if (device.getBluetoothClass() != null
						&& device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED
						&& device.getName() != null
						&& device.getName().indexOf(
								getString(R.string.device_prefix)) == 0) {
					mListBond.add(device);
				}
			}
			mBondAdapter.notifyDataSetChanged();
			// doDiscovery toggles, so a scan that already runs, e.g. one started when Bluetooth
			// turned on, is left running.
			if (!mBtAdapter.isDiscovering())
				doDiscovery();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}
		unregisterReceiver(mReceiver);
		// setup() leaves these unset when the device has no Bluetooth
		if (updateHexManage != null) {
			updateHexManage.stop();
		}
		if (BluetoothService.mService != null) {
			BluetoothService.mService.setOnDataReceivedListener(null);
			BluetoothService.mService.setOnConnectedListener(null);
			BluetoothService.mService.stop();
		}
		// After cleanup the whole process is ended, so static state such as
		// BluetoothService.mService is discarded too.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
