/*
 * Settings screen that chooses how position data travels: to a picked Bluetooth device or over IP,
 * by UDP (unicast or broadcast) or TCP, with a port, an external GPS flag and an automatic mode.
 * At creation, loadSettings fills the widgets from the "pref" SharedPreferences. The
 * segmented-group listeners then call showTcpSettings or showUdpSettings, which decide whether the
 * IP field can be edited and what address it shows. saveSettings checks the IP and port, writes
 * every key back, and sets restartNeeded when a stored value changed; the test and Up actions then
 * broadcast a restart to a running ServiceLoc.
 */
package com.lanrodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import util.AppUtils;
import app.bluetooth.Constants;
import info.hoang8f.android.segmented.SegmentedGroup;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Set from the device picker's result or from prefs, and compared with the stored "deviceType"
	 * when saving.
	 */
	private int deviceType = BluetoothDevice.DEVICE_TYPE_CLASSIC;
	private Context activityContext;

	// indica si algún ajuste cambió y el servicio debe reiniciarse
	private boolean restartNeeded = false;

	private TextView ioText;
	private EditText ipField;
	private EditText portField;

	private RadioButton btRadio;
	private RadioButton ipRadio;
	private RadioButton broadcastRadio;
	private RadioButton udpRadio;
	private RadioButton tcpRadio;

	/**
	 * An empty string means no Bluetooth device. Both must stay non-null, because saveSettings
	 * passes them to compareTo.
	 */
	private String deviceName;
	private String deviceMac;

	private TextView deviceNameText;
	private SwitchCompat gpsExtSwitch;
	private SwitchCompat autoSwitch;

	private SharedPreferences prefs;

	/**
	 * Used when location services or location permission are missing after the user asked for
	 * automatic mode, so the switch does not stay on without them.
	 */
	private void showGpsNotFound() {
		autoSwitch.setChecked(false);
		Toast.makeText(getApplicationContext(), getString(R.string.gps_not_found_title), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 44 only rechecks that location is enabled. If it is not, automatic mode is
		// switched back off.
		if  (requestCode == 44) {
			if (!AppUtils.isLocationEnabled(activityContext))
				showGpsNotFound();
			return;
		}

		// Request code 1 is the MonitorActivity started by startTest. Its result changes nothing
		// here.
		if (requestCode == 1){
			return;
		}

		try {
			// Request code 384 is the device list from openDeviceList. The name is taken only on
			// RESULT_OK, but the type and MAC are read for any result code. A null intent or
			// missing extras throws, and the catch falls back to IP mode.
			if (requestCode == 384) {
				if (resultCode == Activity.RESULT_OK) {
					deviceName = data.getExtras().getString("name", "");
				}
				deviceType = data.getExtras().getInt("type", BluetoothDevice.DEVICE_TYPE_CLASSIC);
				deviceMac = data.getExtras().getString(Constants.deviceAddressKey,"");
				deviceNameText.setText(deviceName);
			} else if (requestCode == 385){
				if (resultCode == Activity.RESULT_OK) {
					deviceName = data.getExtras().getString("name", "");
					deviceType = data.getExtras().getInt("type", BluetoothDevice.DEVICE_TYPE_CLASSIC);
					deviceMac = data.getExtras().getString(Constants.deviceAddressKey,"");

				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.deshabilitadoBT), Toast.LENGTH_SHORT).show();
					ipRadio.setChecked(true);
				}
			} else {
				ipRadio.setChecked(true);
				deviceName = "";
				deviceMac = "";
			}
		} catch (Exception e){
			ipRadio.setChecked(true);
			deviceName = "";
			deviceMac = "";
		}
		// The UDP layout is used only when the stored protocol is UDP and IP mode is selected.
		// Every Bluetooth outcome goes to showTcpSettings, which also checks tcpRadio.
		if (prefs.getString(  "proto","" ).equals("UDP") && ipRadio.isChecked())
			showUdpSettings();
		else
			showTcpSettings();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request code 55 rechecks the location permission. If it was refused, automatic mode is
		// switched off.
		if (requestCode == 55) {
			if (!AppUtils.hasLocationPermission(activityContext))
				showGpsNotFound();
		}
	}

	private void showInvalidIp() {
		Toast.makeText(getApplicationContext(), getString(R.string.IPinvalida), Toast.LENGTH_SHORT).show();
	}

	private void showTcpSettings(){
		tcpRadio.setChecked(true);
		if (btRadio.isChecked()) {
			ipField.setEnabled(false);
			InetAddress addr = getLocalAddress();
			if (addr != null)
				ipField.setText(addr.getHostAddress());
			else
				ipField.setText("127.0.0.1");
		} else {
			ipField.setEnabled(true);
			ipField.setText(prefs.getString( "ip","" ));
		}
		portField.setEnabled(true);
	}

	/**
	 * updateIpField then sets the field's final text and enabled state in each of its branches.
	 */
	private void showUdpSettings(){
		if (btRadio.isChecked())
			ipField.setEnabled(true);
		else
			ipField.setEnabled(false);
		portField.setEnabled(true);
		updateIpField();
	}

	private static boolean isValidIpv4(final String ip) {
		try {
			final InetAddress inetAddress = InetAddress.getByName(ip);
			return inetAddress.getHostAddress().equals(ip) && inetAddress instanceof Inet4Address;
		} catch (UnknownHostException ex) {
			return false;
		}
	}

	public static InetAddress getBroadcastAddress(InetAddress inetAddress) {
		if (inetAddress == null) return null;
		try {
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
			for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
				InetAddress ba = interfaceAddress.getBroadcast();
				if (ba != null) {
					return ba;
				}
			}
			return null;
		} catch (SocketException e) {
			return null;
		}
	}

	/**
	 * Scans every interface whose display name contains wlan0 or eth0 and keeps a non-loopback
	 * IPv4 address. It returns null when nothing matches or when any exception occurs.
	 */
	public static InetAddress getLocalAddress(){
		try {
			InetAddress local = null;
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while(interfaces.hasMoreElements()){
				NetworkInterface current = interfaces.nextElement();
				Enumeration<InetAddress> addresses = current.getInetAddresses();
				while(addresses.hasMoreElements()){
					InetAddress nextAddress = addresses.nextElement();
					// A later match overwrites an earlier one, so the result is the last match in
					// enumeration order, not the first.
					if (!nextAddress.isLoopbackAddress() && (current.getDisplayName().contains("wlan0") || current.getDisplayName().contains("eth0")))
						if (nextAddress instanceof Inet4Address)
							local = nextAddress;
				}
			}
			return local;
		} catch (Exception e) {
			return null;
		}
	}

	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Saves first and goes on only when the input is valid. The restart broadcast needs both a
	 * running service and a changed value, and it reaches only receivers holding the private
	 * permission. With no service running, the monitor opens with the "soloTest" flag. Request
	 * code 1 matches the early return in onActivityResult.
	 */
	private void startTest(View button){
		if (saveSettings()) {
			if (ServiceLoc.serviceRunning && restartNeeded) {
				Intent intent = new Intent("com.lanrodex.REINICIA_SERVICIO");
				sendBroadcast(intent, "com.lanrodex.PRIVATE");
			}
			Intent i = new Intent(this, MonitorActivity.class);
			if (!ServiceLoc.serviceRunning){
				i.putExtra("soloTest", true);
			}
			startActivityForResult(i,1);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		// Entry animation; onPause sets the reverse animation for leaving.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		activityContext = this;

		// Botón de test
		Button testButton = findViewById(R.id.testButton);
		testButton.setOnClickListener(this::startTest);

		// diseño, titulo y toolbar
		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.FondoNegro)));
		setTitle(R.string.ajustes_nmea);

		// Si es una pantalla grande
		// muevo hacia abajo los elementos
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int displayHeight = dm.heightPixels;
		if (displayHeight > 600) {
			LinearLayout ll1 = findViewById(R.id.ll1);
			LinearLayout ll2 = findViewById(R.id.ll2);
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) ll1.getLayoutParams();
			p.setMargins(0, 80, 0, 0);
			ll1.setLayoutParams(p);
			p = (LinearLayout.LayoutParams) ll2.getLayoutParams();
			p.setMargins(0, 80, 0, 0);
			ll2.setLayoutParams(p);
		} else{
			TableRow tr = findViewById(R.id.tableRow2);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, -15, 0, 0);
			tr.setLayoutParams(lp);

		}
		// configuración segmentedgroup de bluetooth o ip
		deviceNameText = findViewById(R.id.tvDevBT);
		btRadio = findViewById(R.id.radBt);
		ipRadio = findViewById(R.id.radIp);
		udpRadio = findViewById(R.id.radUdp);
		broadcastRadio = findViewById(R.id.radUdpBroad);
		tcpRadio = findViewById(R.id.radTcp);

		SegmentedGroup sg = findViewById(R.id.segIpBt);
		ioText = findViewById(R.id.ioText);
		// Choosing IP clears the selected device and forces unicast UDP. Choosing Bluetooth only
		// swaps the data-direction label. Both paths end by refreshing the UDP layout.
		sg.setOnCheckedChangeListener((segmentedButtonsGroup, checkedId) -> {
			if (checkedId == R.id.radBt) {
				ioText.setText(R.string.datosOut);
			} else {
				// restablecer datos de dispositivo
				btRadio.setChecked(false);
				deviceName = "";
				deviceMac = "";
				deviceNameText.setText("");
				ioText.setText(R.string.datosIn);
				udpRadio.setChecked(true);
			}
			showUdpSettings();
		});

		// oculto el indicador de los radio buttons
		StateListDrawable stateListDrawable = new StateListDrawable();
		btRadio.setButtonDrawable(stateListDrawable);

		stateListDrawable = new StateListDrawable();
		ipRadio.setButtonDrawable(stateListDrawable);

		stateListDrawable = new StateListDrawable();
		udpRadio.setButtonDrawable(stateListDrawable);

		stateListDrawable = new StateListDrawable();
		broadcastRadio.setButtonDrawable(stateListDrawable);

		stateListDrawable = new StateListDrawable();
		tcpRadio.setButtonDrawable(stateListDrawable);

		// al pulsar bluetooth se abre la lista de dispositivos
		btRadio.setOnClickListener(this::openDeviceList);

		// cuando elijo udp o tcp preparo pantalla
		// para ya ajustar tipo de emisión
		SegmentedGroup sgip = findViewById(R.id.segProto);
		// Any choice other than TCP (plain UDP or broadcast) goes to the UDP layout, which reads
		// broadcastRadio to pick the address.
		sgip.setOnCheckedChangeListener((segmentedButtonsGroup, checkedId) -> {
			if (checkedId == R.id.radTcp) {
				showTcpSettings();
			} else {
				showUdpSettings();
			}
		});

		gpsExtSwitch = findViewById(R.id.swGpsE);
		autoSwitch = findViewById(R.id.swUnat);
		autoSwitch.setOnClickListener(this::onAutoSwitchClick);
		// The touch handler returns false, so the switch still toggles as usual, and the dialog
		// buttons then set its final state.
		autoSwitch.setOnTouchListener(this::onAutoSwitchTouch);

		ipField = findViewById(R.id.ed_IP);
		portField = findViewById(R.id.ed_port);
		ipField.setOnFocusChangeListener(this::onIpFocusChanged);
		portField.setOnFocusChangeListener(this::onPortFocusChanged);

		// prefs must be assigned before loadSettings. Because the listeners are attached first,
		// the setChecked calls inside loadSettings can fire them.
		prefs = super.getSharedPreferences("pref", Context.MODE_PRIVATE);
		loadSettings();
		AppUtils.initApp(this);

	}

	/**
	 * Request code 384 is handled in onActivityResult, which stores the chosen device's name, type
	 * and MAC.
	 */
	private void openDeviceList(View view){
		Intent intent = new Intent(this, DeviceList.class);
		startActivityForResult(intent,384);
	}

	private void onAutoSwitchClick(View view) {
		if (autoSwitch.isChecked()) {
		}
	}
	/**
	 * Does one step per OK: it opens location settings if location is off, or else asks for
	 * permission if that is missing. Only when both are in place does it start the service in
	 * "txManual" mode, and only if "race" is stored and the service is not already running. It
	 * logs the change in that case only.
	 */
	private void enableAutoMode(DialogInterface dialog, int which) {
		autoSwitch.setChecked(true);  // checked so keep it ON
		if (!AppUtils.isLocationEnabled(activityContext)) {
			AppUtils.openLocationSettings(activityContext);
		} else {
			if (!AppUtils.hasLocationPermission(activityContext)) {
				AppUtils.requestLocationPermission(activityContext);
			} else {
				if (!prefs.getString("race", "").isEmpty() && !ServiceLoc.serviceRunning)
					AppUtils.launchService(getApplicationContext(), "txManual");
				AppUtils.logEvent(activityContext, "Automode_ON", AppUtils.getSessionId());
			}
		}
	}
	private void disableAutoMode(DialogInterface dialog, int which) {
		autoSwitch.setChecked(false);
		AppUtils.logEvent(activityContext, "Automode_OFF", AppUtils.getSessionId());
	}
	/**
	 * The dialog appears only on a press on an unchecked switch. Turning the switch off gives no
	 * dialog and no log. The dialog cannot be cancelled, so one of its two buttons always settles
	 * the state.
	 */
	private boolean onAutoSwitchTouch(View view, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN &&
				autoSwitch.isChecked() == false) { // got check ON, lets warn
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.checkAuto);
			builder.setMessage(R.string.textoAuto);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, this::enableAutoMode);
			builder.setNegativeButton(R.string.cancel, this::disableAutoMode);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return false;
	}
	/**
	 * Hides the soft keyboard whenever the IP field loses focus; the port field below does the
	 * same.
	 */
	private void onIpFocusChanged(View view, boolean hasFocus) {
		if (!hasFocus) {
			hideKeyboard(view);
		}
	}
	private void onPortFocusChanged(View view, boolean hasFocus) {
		if (!hasFocus) {
			hideKeyboard(view);
		}
	}


	private void updateIpField() {
		InetAddress addr = getLocalAddress();
		if (broadcastRadio.isChecked()) {
			InetAddress broadcast = getBroadcastAddress(addr);
			if (broadcast != null) {
				ipField.setText(broadcast.getHostAddress());
				if (!btRadio.isChecked())
					Toast.makeText(getApplicationContext(), getString(R.string.warningBroadcast), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.deshabilitadoWIFI), Toast.LENGTH_SHORT).show();
				ipField.setText("255.255.255.255");
			}
			ipField.setEnabled(false);
		} else {
			if (btRadio.isChecked()) {
				ipField.setText(prefs.getString("ip", "127.0.0.1"));
				ipField.setEnabled(true);
			} else {
				if (addr != null)
					ipField.setText(addr.getHostAddress());
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.deshabilitadoWIFI), Toast.LENGTH_SHORT).show();
					ipField.setText(prefs.getString("ip", "127.0.0.1"));
				}
				ipField.setEnabled(false);
			}
		}
	}

	/**
	 * Flags are stored as the strings "S" and "N". A missing "bt" key means IP mode, and a missing
	 * "proto" key means TCP. The port is filled last, after the layout methods have run.
	 */
	private void loadSettings() {
		String s = prefs.getString("bt","");
		if (s.equals("S")) {
			btRadio.setChecked(true);
			ioText.setText(R.string.datosOut);
			deviceMac = prefs.getString("deviceMac","");
			deviceName = prefs.getString("deviceName","");
			deviceType = prefs.getInt("deviceType",BluetoothDevice.DEVICE_TYPE_CLASSIC);
			deviceNameText.setText(deviceName);

		} else {
			ipRadio.setChecked(true);
			deviceName = "";
			deviceMac = "";
			deviceNameText.setText("");
			ioText.setText(R.string.datosIn);
		}

		s = prefs.getString( "gpsext","" );
		if (s.equals("S"))
			gpsExtSwitch.setChecked(true);
		else
			gpsExtSwitch.setChecked(false);

		boolean b = prefs.getBoolean( "auto",false );
		if (b)
			autoSwitch.setChecked(true);
		else
			autoSwitch.setChecked(false);

		s = prefs.getString("proto","");
		if (s.equals("UDP")){
			// Any value except "N", including a missing key, selects broadcast.
			s = prefs.getString("broad","");
			if (s.equals("N"))
				udpRadio.setChecked(true);
			else
				broadcastRadio.setChecked(true);
			showUdpSettings();
		} else {
			showTcpSettings();
		}

		portField.setText(prefs.getString( "port","" ));

	}

	/**
	 * Both checks must pass before anything is written. For example, port "0" or "70000" is
	 * rejected, and "abc" throws NumberFormatException, which leads to the same invalid-IP toast.
	 * Each key is compared with its stored value before it is overwritten. "auto" and "instwear"
	 * are never compared, so changing only automatic mode does not ask for a restart.
	 */
	private boolean saveSettings() {

		String s;
		int i;

		// Cleared on each call so that the callers, which read it right after, see only this
		// save's changes.
		restartNeeded = false;

		try {
			i = Integer.parseInt(portField.getText().toString());
			if (isValidIpv4(ipField.getText().toString()) && i<=65535 && i>0){
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean( "instwear",true);
				if (tcpRadio.isChecked()){
					s = prefs.getString("proto","");
					if (!s.equals("TCP"))
						restartNeeded = true;
					e.putString("proto","TCP");
					s = ipField.getText().toString();
					// compareTo is used only as an equality test: any nonzero result means the
					// value changed.
					i = prefs.getString( "ip","" ).compareTo(s);
					if (i!=0)
						restartNeeded = true;
					e.putString( "ip",s );
				} else {
					s = prefs.getString("proto","");
					if (!s.equals("UDP"))
						restartNeeded = true;
					e.putString("proto","UDP");
					// In UDP with IP mode the field shows a derived address, so the stored "ip" is
					// kept rather than overwritten.
					if (btRadio.isChecked()){
						s = ipField.getText().toString();
						i = prefs.getString( "ip","" ).compareTo(s);
						if (i!=0)
							restartNeeded = true;
						e.putString("ip",s);
					}
					if (broadcastRadio.isChecked())
						s = "S";
					else
						s = "N";
					i = prefs.getString( "broad","" ).compareTo(s);
					if (i!=0)
						restartNeeded = true;
					e.putString("broad",s);
				}
				if (btRadio.isChecked())
					s = "S";
				else
					s = "N";
				i = prefs.getString( "bt","" ).compareTo(s);
				if (i!=0)
					restartNeeded = true;
				e.putString("bt",s);

				if (gpsExtSwitch.isChecked())
					s = "S";
				else
					s = "N";
				i = prefs.getString( "gpsext","" ).compareTo(s);
				if (i!=0)
					restartNeeded = true;
				e.putString("gpsext",s);

				e.putBoolean("auto",autoSwitch.isChecked());

				i = prefs.getString( "port","" ).compareTo(portField.getText().toString());
				if (i!=0)
					restartNeeded = true;
				e.putString("port",portField.getText().toString());

				i = prefs.getString( "deviceName","" ).compareTo(deviceName);
				if (i!=0)
					restartNeeded = true;
				e.putString( "deviceName",deviceName );
				i = prefs.getString( "deviceMac","" ).compareTo(deviceMac);
				if (i!=0)
					restartNeeded = true;
				e.putString( "deviceMac",deviceMac );
				// The default of DEVICE_TYPE_CLASSIC means that a missing key matches a classic
				// device without asking for a restart.
				i = prefs.getInt( "deviceType",BluetoothDevice.DEVICE_TYPE_CLASSIC );
				if (i!=deviceType)
					restartNeeded = true;
				e.putInt( "deviceType",deviceType);
				// apply writes in the background, but the new values are visible to prefs reads at
				// once.
				e.apply();
				return true;
			} else {
				showInvalidIp();
				return false;
			}
		} catch (Exception e){
			AppUtils.logError(e);
			showInvalidIp();
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nmea,menu);
		// Both items are made visible whatever the menu resource sets.
		menu.findItem(R.id.help_nmea).setVisible(true);
		menu.findItem(R.id.cal_nmea).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.help_nmea:
				// Opens the in-app web view with a help page, a title and the name of this class
				// as its parent source.
				Intent i1 = new Intent(activityContext, WebViewActivity.class);
				i1.putExtra("ParentClassSource", "com.lanrodex.SettingsActivity");
				i1.putExtra("url","https://www.nmea-help.example/webapp/nmea");
				i1.putExtra("title",getString(R.string.Help));
				startActivity(i1);
				return true;
			case R.id.cal_nmea:

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.correcciones);

				View dv = getLayoutInflater().inflate(R.layout.calibration_dialog, null);
				builder.setView(dv);

				TextView offsetW = dv.findViewById(R.id.offsetW);
				TextView offsetH = dv.findViewById(R.id.offsetH);
				TextView factorW = dv.findViewById(R.id.factorW);

				// Missing keys show the defaults of 0, 0 and 1.0.
				offsetH.setText(Integer.toString(prefs.getInt("hoffset",0)));
				offsetW.setText(Integer.toString(prefs.getInt("woffset",0)));
				factorW.setText(Float.toString(prefs.getFloat("wfactor",1.0F)));

				// Empty fields reset to 0, 0 and 1. A factor of 0 is replaced by 1. A running
				// service is restarted on every OK, because no change check is made here.
				// A value that is not a number saves nothing and says so.
				builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
					try {
						SharedPreferences.Editor e = prefs.edit();
						String s;
						// The offsets must be integers. A value such as "2.5" fails parseInt, so
						// the catch skips apply and none of the three values is saved.
						s = offsetH.getText().toString();
						if (!s.isEmpty())
							e.putInt("hoffset", Integer.parseInt(offsetH.getText().toString()));
						else
							e.putInt("hoffset", 0);
						s = offsetW.getText().toString();
						if (!s.isEmpty())
							e.putInt("woffset", Integer.parseInt(offsetW.getText().toString()));
						else
							e.putInt("woffset", 0);
						s = factorW.getText().toString();
						float f;
						if (!s.isEmpty())
							f = Float.parseFloat(factorW.getText().toString());
						else
							f = 1;
						if (f == 0f)
							f = 1;
						e.putFloat("wfactor", f);
						e.apply();
						if (ServiceLoc.serviceRunning) {
							Intent intent = new Intent("com.lanrodex.REINICIA_SERVICIO");
							sendBroadcast(intent, "com.lanrodex.PRIVATE");
						}
					} catch (NumberFormatException ex) {
						Toast.makeText(getApplicationContext(), getString(R.string.valorInvalido), Toast.LENGTH_SHORT).show();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

				// Unlike the other cases, this one falls through to the superclass handler after
				// showing the dialog.
				break;

			case android.R.id.home:
				// Invalid input returns false and keeps the user on this screen. The restart
				// broadcast goes out only when the service is running and something changed.
				if (saveSettings()) {
					if (ServiceLoc.serviceRunning) {
						if (restartNeeded)
							sendBroadcast(new Intent("com.lanrodex.REINICIA_SERVICIO"), "com.lanrodex.PRIVATE");
					}
					NavUtils.navigateUpFromSameTask( this);
					return true;
				} else
					return false;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Exit animation, the reverse of the one set in onCreate.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
}
