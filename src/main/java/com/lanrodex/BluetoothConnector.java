/*
 * Wraps a MobConnector with a main-looper Handler that turns its messages into callbacks on three
 * optional listeners, and keeps connected, connecting and reconnecting flags from them.
 * createConnection must run before connect or connectDevice, because service stays null until
 * then. Status messages may raise onConnectionLost, onConnected or onConnecting, data messages
 * reach the data listener, and a device-name message reports the device and sets connected.
 * disconnect and reconnect stop the service but keep the instance for later connects.
 */
package com.lanrodex;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import util.AppUtils;
import util.MobConnector;

public class BluetoothConnector {

	/**
	 * Taken once in the constructor. Most methods here use it without a null check;
	 * hasAdapterAddress is the exception.
	 */
	private final BluetoothAdapter adapter;
	/**
	 * Null until createConnection is called, and connectDevice uses it without checking.
	 */
	private MobConnector service;

	public BluetoothConnector(Context context) {
		adapter = AppUtils.getBluetoothAdapter(context);
	}

	private StateListener stateListener = null;
	private DataListener dataListener = null;
	private ConnectionListener connectionListener = null;

	private boolean connecting = false;
	private boolean connected = false;
	private boolean reconnecting = false;
	/**
	 * Holds the value last handed to the service by setAutoReconnect.
	 */
	private boolean autoReconnect = true;


	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	// state change
				if (stateListener!=null) {
					stateListener.onStateChanged(msg.arg1);
				}

				// After a device was reported, any status other than 3 fires onConnectionLost once
				// and clears both flags. Later statuses skip this block because connected is then
				// false.
				if (connected && (msg.arg1 != 3)) {
                    if (connectionListener!=null) {
                    	connectionListener.onConnectionLost();
                    }
                    if (connecting) {
	    		        connecting = false;
                    }
                    connected = false;
                }

				// The first status 2 sets reconnecting and fires onConnected. While reconnecting,
				// the next status fires onConnecting unless it is 3, and clears the flag. Example:
				// 2 then 1 gives onConnected, then onConnecting.
				if (!reconnecting && (msg.arg1 == 2)) {
					reconnecting = true;
					if (connectionListener!=null) {
						connectionListener.onConnected();
					}
				} else {
					if (reconnecting) {
						if (msg.arg1 != 3) {
							if (connectionListener!=null) {
								connectionListener.onConnecting();
							}
						}
						reconnecting = false;
					}
				}
				break;
			case 2:	// read
				byte[] readBuf = (byte[])msg.obj;
				// construct a string from the valid bytes in the buffer
				String chunk = new String(readBuf, 0, msg.arg1);
				// The listener receives the whole buffer, not only its first arg1 bytes. The text
				// is decoded in the platform default charset.
				if (readBuf.length > 0) {
					if (dataListener!=null) {
						dataListener.onDataReceived(readBuf, chunk);
					}
				}
				break;
			case 4:	// device name
				String deviceName = msg.getData().getString("device_name");
				String deviceAddress = msg.getData().getString("device_address");
				if (connectionListener!=null) {
					connectionListener.onDeviceConnected(deviceName, deviceAddress);
				}
				connected = true;
				break;
			case 5:	// toast
				if (connectionListener!=null) {
					connectionListener.onToast(msg.getData().getString("toast"));
				}
				break;
			}
		}
	};

	public interface ConnectionListener {
		void onConnected();
		void onDeviceConnected(String name, String address);
        void onToast(String msg);
        void onConnecting();
        void onConnectionLost();
    }
	public interface DataListener {
		void onDataReceived(byte[] data, String message);
	}
	public interface StateListener {
	    void onStateChanged(int state);
	}

	private void stopConnectionInternal() {		
		if (service!=null) {
		    service.stop();
		}
	}
	/**
	 * Any failure is swallowed and the caller gets no signal. Examples are an address that
	 * getRemoteDevice rejects, or a service that is still null.
	 */
	public void connect(String address) {
		try {
			connectDevice(adapter.getRemoteDevice(address));
		} catch (Exception e) {   }
	}
	public void disconnect() {
		if (service!=null) {
		    service.stop();
		}
	}
	/**
	 * Later calls keep the first instance, so their context is ignored.
	 */
	public void createConnection(Context context) {
		if (service==null) {
		    service = new MobConnector(handler, context);
		}
	}
	public void setAutoReconnect(boolean reconnect) {
		if (service!=null) {
			// The setting only takes effect while the service reports state 0. Otherwise both the
			// service and autoReconnect keep their old values.
			if (service.getState() == 0) {
				service.setReconnect(reconnect);
				autoReconnect = reconnect;
			}
		}
	}
	/**
	 * Stops the service now and again after 500 ms on the main thread. No new connection is
	 * started here.
	 */
	public void reconnect() {
		if (service!=null) {
			service.stop();
		}
		Handler myHandler = new Handler(Looper.getMainLooper());
		myHandler.postDelayed(() -> stopConnectionInternal(), 500);
	}
	public void connectDevice(BluetoothDevice device) {
	    service.connect(device);
	}
	public void enableAdapter() {
		adapter.enable();
	}

	@SuppressLint("HardwareIds")
	public boolean hasAdapterAddress(){
		boolean res = false;
		// A null pointer raised inside the adapter call becomes false instead of propagating.
		try{
			if(adapter != null && adapter.getAddress() != null) {
				res = true;
			}
		} catch (NullPointerException e){}

		return res;
	}

	public boolean isAdapterEnabled() {
		return adapter.isEnabled();
	}
	public boolean isConnectionCreated() {
		return service!=null;
	}
	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener=connectionListener;
	}
	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}
	public void setDataListener(DataListener dataListener) {
		this.dataListener = dataListener;
	}
}
