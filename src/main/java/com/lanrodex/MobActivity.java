/*
 * Lets the user link a Bluetooth device for the "mob" feature through a switch and keeps the
 * chosen device in the shared "pref" preferences. Turning the switch on opens DeviceList for a
 * result; onActivityResult stores the device or resets state, saves, then starts the feature.
 * Starting and stopping go through START_MOB/STOP_MOB broadcasts when ServiceLoc is running, or
 * through AppUtils.launchService and Utils.cancelarMob when it is not. mobReceiver, registered
 * between onStart and onStop, toasts those broadcasts.
 */
package com.lanrodex;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.bluetooth.Constants;
import util.AppUtils;

public class MobActivity extends Activity implements OnClickListener{
	/**
	 * mobAuto, deviceName, deviceMac and deviceType mirror the mobauto, deviceNameMob,
	 * deviceMacMob and deviceTypeMob preferences, and savePreferences writes all four back.
	 */
	private boolean mobAuto;
	private TextView deviceNameView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Switch linkSwitch;

    private String deviceName;
    private String deviceMac;
    private int deviceType=BluetoothDevice.DEVICE_TYPE_CLASSIC;

	Context appContext;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case 384:
                    if (resultCode == RESULT_OK) {
                        deviceName = data.getExtras().getString("name", "");
                        deviceMac = data.getExtras().getString(Constants.deviceAddressKey, "");
                        deviceNameView.setText(deviceName);
                        deviceType = data.getExtras().getInt("type", BluetoothDevice.DEVICE_TYPE_CLASSIC);
                        mobAuto = true;
                        // Request 384 checks the switch explicitly; for 385 the switch has already
                        // toggled itself on when the user touched it.
                        linkSwitch.setChecked(true);
                    } else {
                        resetDeviceState();
                    }
                    break;
                case 385:
                    if (resultCode == RESULT_OK) {
                        deviceName = data.getExtras().getString("name", "");
                        deviceType = data.getExtras().getInt("type", BluetoothDevice.DEVICE_TYPE_CLASSIC);
                        deviceMac = data.getExtras().getString(Constants.deviceAddressKey, "");
                        deviceNameView.setText(deviceName);
                        mobAuto = true;
                    } else {
                        // resetDeviceState unchecks the switch, which runs the checked-change
                        // listener and so also stops the feature.
                        Toast.makeText(getApplicationContext(), getString(R.string.deshabilitadoBT), Toast.LENGTH_SHORT).show();
                        resetDeviceState();
                    }
                    break;
                default:
                    resetDeviceState();
                    break;
            }
        } catch (Exception e) {
            resetDeviceState();
        }
		// Saving happens on every path, so the preferences match the state just set, including a
		// reset.
		savePreferences();

		// The feature starts only after saving. A running ServiceLoc gets the START_MOB broadcast,
		// which only holders of com.lanrodex.PRIVATE receive; otherwise the service is launched.
		if (mobAuto) {
			if(ServiceLoc.serviceRunning) {
                Intent broadcastIntent = new Intent("com.lanrodex.START_MOB");
                sendBroadcast(broadcastIntent, "com.lanrodex.PRIVATE");
            } else {
                AppUtils.launchService(getApplicationContext(), "");
            }
        }
	}
	
	@Override
	public void onClick(View v) {// Configuración del Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.atencion);
		builder.setMessage(R.string.MobNowSiNo);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Utils.salvar(getApplicationContext());
			}
		});
		builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private final BroadcastReceiver mobReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any action other than START_MOB is treated as STOP_MOB, the only other action in the
			// filter registered in onStart.
			if (action.equals("com.lanrodex.START_MOB")) {
				Toast.makeText(context, getString(R.string.mobActivado)+" "+ deviceName, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.desMob) + " " + deviceName, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mob);

        appContext = getApplicationContext();

        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.barMob);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(appContext, R.color.FondoNegro)));

		// Setup the button's onClick listener
		findViewById(R.id.sendNowButton).setOnClickListener(this);
		
		deviceNameView = findViewById(R.id.tv_dev);

		findViewById(R.id.sendNowButton).setOnClickListener(this);

		// The same "pref" file the install referrer receiver and NotificationsActivity write to;
		// the editor is kept for savePreferences.
		prefs = super.getSharedPreferences("pref", MODE_PRIVATE);
		prefsEditor = prefs.edit();

		linkSwitch = findViewById(R.id.swLinkDev);

		linkSwitch.setOnTouchListener(new OnTouchListener() {
            @Override
			public boolean onTouch(View v, MotionEvent e) {
				// Returning false lets the Switch still handle the touch, so at ACTION_UP it is
				// still unchecked and turns on right after. DeviceList is launched with request
				// 385 to pick the device.
				if (e.getAction() == MotionEvent.ACTION_UP && !linkSwitch.isChecked()) {
					Intent i = new Intent(appContext, DeviceList.class);
					startActivityForResult(i, 385);
				}
				return false;
			}
		});
		linkSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Only the off transition acts here, because turning on goes through the touch
				// listener and onActivityResult. This also fires when resetDeviceState unchecks a
				// checked switch.
				if (!isChecked) {
                    Intent i;
                    if(ServiceLoc.serviceRunning) {
                        i = new Intent("com.lanrodex.STOP_MOB");
                        sendBroadcast(i, "com.lanrodex.PRIVATE");
                    } else {
                        Utils.cancelarMob(getApplicationContext());
                    }
				}
			}
		});
		
		// Runs after the listeners are attached, so restoring or resetting the switch already goes
		// through them.
		loadPreferences();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	NavUtils.navigateUpFromSameTask(this);
            	return true; 
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter mobFilter;
		mobFilter = new IntentFilter("com.lanrodex.START_MOB");
		mobFilter.addAction("com.lanrodex.STOP_MOB");
		// Registered only while the activity is started; onStop unregisters this same instance, so
		// the two calls must stay paired.
		registerReceiver(mobReceiver, mobFilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
		unregisterReceiver(mobReceiver);
	}
	
	final void savePreferences(){// Guarda en preferencias el estado del Activity
		prefsEditor.putBoolean("mobauto",mobAuto);
		prefsEditor.putString("deviceNameMob", deviceName);
		prefsEditor.putString("deviceMacMob", deviceMac);
		prefsEditor.putInt("deviceTypeMob", deviceType);
		prefsEditor.commit();
	}
	
	/**
	 * When mobauto is false, resetDeviceState clears the stored name and address and
	 * savePreferences writes that back. A half-saved device therefore never survives the next
	 * start.
	 */
	final void loadPreferences(){// Carga Preferencias
		mobAuto=prefs.getBoolean("mobauto",false);
		if(mobAuto){
	    	  linkSwitch.setChecked(true);
	    	  deviceMac=prefs.getString("deviceMacMob", "");
	    	  deviceName=prefs.getString("deviceNameMob", "");
	    	  deviceType=prefs.getInt("deviceTypeMob",BluetoothDevice.DEVICE_TYPE_CLASSIC);
	    	  deviceNameView.setText(deviceName);
		}
        else
        {
            resetDeviceState();
        }
		savePreferences();
	}
	
	/**
	 * Does not save by itself; both callers follow it with savePreferences. deviceType keeps its
	 * previous value.
	 */
	final void resetDeviceState(){
		linkSwitch.setChecked(false);
		deviceName="";
		deviceMac="";
		deviceNameView.setText("");
		mobAuto=false;
	}
}
// *Fin declaración clase MobActivity
