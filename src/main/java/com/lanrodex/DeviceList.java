/*
 * Activity that lets the user pick a Bluetooth device and returns its address, name and type to
 * the caller, or RESULT_CANCELED if no row is chosen. onCreate registers a receiver for discovery
 * events, then either requests the Android 12 scan and connect permissions or goes straight to
 * ensureBluetoothEnabled, which asks the user to turn Bluetooth on when needed. Every path that
 * succeeds ends in initDeviceList, which lists bonded devices and starts discovery when AppUtils
 * allows scanning; each unbonded device found is appended once. Rows in deviceAdapter and entries
 * in deviceTypes are added together, so a row's position indexes its type. The placeholder row for
 * an empty list has no type entry and cannot be selected.
 */
package com.lanrodex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

import app.bluetooth.Constants;
import util.AppUtils;

@SuppressLint("NewApi")
public class DeviceList extends AppCompatActivity
{
      /*
         Permisos Bluetooth que se solicitan a partir de Android 12
       */
      private static final String [] REQUIRED_PERMISSIONS={
              Manifest.permission.BLUETOOTH_SCAN,
              Manifest.permission.BLUETOOTH_CONNECT
      };
      // Member fields
      private BluetoothAdapter bluetoothAdapter;
      // Member fields
      private ArrayAdapter<String> deviceAdapter;

      private Button scanButton;
      private Context appContext;
      /**
       * One entry per device row, in the same order as deviceAdapter. Both are cleared together in
       * startScan and appended together, and onDeviceSelected reads it by row position.
       */
      private final ArrayList<Integer> deviceTypes=new ArrayList<>();
      /**
       * Snapshot of the paired devices taken in initDeviceList and reused by each startScan to
       * refill the list.
       */
      private Set<BluetoothDevice> bondedDevices;
      /**
       * Stays false through the first onPause, so only later pauses apply the right-slide
       * transition.
       */
      private boolean hasPaused;
      /**
       * Action-bar progress indicator created in onCreateOptionsMenu. It is null until the menu
       * exists, and it is shown while discovery runs.
       */
      private MenuItem scanMenuItem;

      private final Context activityContext=this;

      @Override
      protected void onCreate(Bundle savedInstanceState)
      {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.device_list);
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

            appContext=getApplicationContext();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activityContext, R.color.FondoNegro)));
            setTitle(getString(R.string.btDev));
            // Default result, so leaving by back or up returns RESULT_CANCELED with no data.
            setResult(Activity.RESULT_CANCELED);
            scanButton=findViewById(R.id.button_scan);
            scanButton.setOnClickListener(v -> onScanClicked(v));
            // Stays hidden until the discovery-finished broadcast reveals it for a manual rescan.
            scanButton.setVisibility(View.INVISIBLE);

            // Callers may pass their own row layout in layout_text. Its root must be a TextView,
            // because ArrayAdapter binds text into it and onDeviceSelected casts the clicked row
            // to TextView.
            int layout=getIntent().getIntExtra("layout_text", R.layout.device_name);
            deviceAdapter=new ArrayAdapter<>(this, layout);

            ListView deviceListView=findViewById(R.id.list_devices);
            deviceListView.setAdapter(deviceAdapter);
            deviceListView.setOnItemClickListener(itemClickListener);

            // Register for broadcasts when a device is discovered and when discovery finishes
            IntentFilter filter=new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            // Registered before any scan starts, so no ACTION_FOUND broadcast is missed; onDestroy
            // unregisters it.
            this.registerReceiver(discoveryReceiver, filter);
            AppUtils.initApp(this);
            bluetoothAdapter=AppUtils.getBluetoothAdapter(appContext);

            // These permissions exist only from Android 12, so the check is skipped on older
            // releases. Request code 2 returns through onRequestPermissionsResult.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S
                    && (ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED))
                  requestPermissions( REQUIRED_PERMISSIONS, 2);
            else
                  ensureBluetoothEnabled();
      }

      /*
            Si el Bluetooth está habilitado carga los dispositivos,
            si no, solicita habilitarlo
      */
      private void ensureBluetoothEnabled()
      {
            if( bluetoothAdapter!=null && bluetoothAdapter.isEnabled())
                  initDeviceList();
            else
            {
                  // Request permission to enable bluetooth
                  Intent i=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                  // Request code 1 returns through onActivityResult, which retries initDeviceList
                  // whether or not the user turned Bluetooth on.
                  startActivityForResult(i, 1);
            }
      }

      private void startScan()
      {
            // Scanning needs an enabled adapter; otherwise the list is left as it is.
            if( bluetoothAdapter==null || !bluetoothAdapter.isEnabled())
                  return;

            // Both lists are cleared together so they stay aligned by index before the bonded
            // devices are added again.
            deviceAdapter.clear();
            deviceTypes.clear();
            populateBondedDevices();

            setTitle(getString(R.string.buscandoBT));
            // Start discover devices
            if( bluetoothAdapter.isDiscovering())
                  bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter.startDiscovery();

            if( scanMenuItem!=null)
                  scanMenuItem.setVisible(true);
      }

      private void populateBondedDevices()
      {
            // A null or empty set shows only the placeholder row, with no type entry.
            if( bondedDevices!=null && bondedDevices.size()>0)
            {
                  for(BluetoothDevice device : bondedDevices)
                  {
                        // Row text is the name, a newline and the address, and onDeviceSelected
                        // relies on the address being the last 17 characters. A null name is
                        // concatenated as the text null.
                        String s=device.getName()+"\n"+device.getAddress();
                        deviceAdapter.add(s);
                        // getType exists only from API 18, so devices on older releases are
                        // recorded as classic.
                        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
                              deviceTypes.add(device.getType());
                        else
                              deviceTypes.add(BluetoothDevice.DEVICE_TYPE_CLASSIC);
                  }
            }
            else
                  deviceAdapter.add(getString(R.string.noSeEncuentra));
      }

      protected void initDeviceList()
      {
            // Reached again from onActivityResult when the user declines to enable Bluetooth; the
            // message is shown and the spinner hidden.
            if( bluetoothAdapter==null || !bluetoothAdapter.isEnabled())
            {
                  Toast.makeText(getApplicationContext(), getString(R.string.deshabilitadoBT), Toast.LENGTH_LONG).show();
                  scanMenuItem.setVisible(false);
                  return;
            }

            // Any exception while reading bonded devices is swallowed, and the list keeps whatever
            // it held before.
            try
            {
                  // Get currently paired devices
                  bondedDevices=bluetoothAdapter.getBondedDevices();
                  populateBondedDevices();
            } catch( Exception e)
            {
            }

            // When AppUtils.canScan reports false, requestScanAccess is called and no discovery
            // starts here, so only bonded devices are listed.
            if( !AppUtils.canScan(appContext))
                  AppUtils.requestScanAccess(activityContext);
            else
                  startScan();
      }

      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
            super.onActivityResult(requestCode, resultCode, data);
            if( requestCode==1)
            {
                  // When the request to enable Bluetooth returns
                  bluetoothAdapter=AppUtils.getBluetoothAdapter(appContext);
                  // Runs whatever resultCode is; initDeviceList itself handles a still-disabled
                  // adapter.
                  initDeviceList();
            }
      }

      @Override
      public void onRequestPermissionsResult(int requestCode, String[] permissions, int [] grantResults)
      {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Every permission asked must be granted. An interrupted request, with no results,
            // counts as denied.
            int result=grantResults.length>0 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            for(int grant : grantResults)
                  if( grant!=PackageManager.PERMISSION_GRANTED)
                        result=grant;
            // For example, grantResults of GRANTED then DENIED leaves result at DENIED, and an
            // empty array starts and stays at DENIED.
            switch( result)
            {
                  case PackageManager.PERMISSION_DENIED:
                        Toast.makeText(getApplicationContext(), getString(R.string.deshabilitadoBT), Toast.LENGTH_LONG).show();
                        scanMenuItem.setVisible(false);
                        break;
                  case PackageManager.PERMISSION_GRANTED:
                        ensureBluetoothEnabled();
            }
      }

      // The method called when a button was clicked
      private void onScanClicked(View view)
      {
         // Taps do nothing while scanning is not allowed. Hiding the button stops a second tap
         // until the next discovery-finished broadcast shows it again.
         if( AppUtils.canScan(appContext))
         {
            scanButton.setVisibility(View.INVISIBLE);
            startScan();
         }
      }

      // The on-click listener for all devices in the ListViews
      private final AdapterView.OnItemClickListener itemClickListener=(parent, view, position, id) -> onDeviceSelected(parent, view, position, id);

      // The BroadcastReceiver that listens for discovered devices and changes the title when
      // discovery is finished
      final private BroadcastReceiver discoveryReceiver=new BroadcastReceiver()
      {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                  String action=intent.getAction();
                  // When discovery finds a device
                  if( BluetoothDevice.ACTION_FOUND.equals(action))
                  {
                        // The found device travels as a parcelable extra, and a missing one is
                        // ignored.
                        BluetoothDevice device=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if( device==null)
                              return;
                        // If it's already paired, skip it because it's been listed already
                        if( device.getBondState()!=BluetoothDevice.BOND_BONDED)
                        {
                              String textNoDevice=getString(R.string.noSeEncuentra);
                              // Only position 0 is checked for the placeholder, which is removed
                              // before the first discovered device is appended, so it never shares
                              // the list with real rows.
                              if( deviceAdapter.getCount()>0 && deviceAdapter.getItem(0).equals(textNoDevice))
                              {
                                    // Remove the "No device found message"
                                    deviceAdapter.remove(textNoDevice);
                              }
                              // Add the name and address to an array adapter to show in a ListView
                              boolean found=false;
                              String textDevice=device.getName()+"\n"+device.getAddress();
                              // Duplicates are found by comparing the full name-plus-address text.
                              // Repeated ACTION_FOUND broadcasts for one device add one row, but a
                              // device whose reported name changes gets a second row.
                              for(int i=0; i < deviceAdapter.getCount(); i++)
                              {
                                    String item=deviceAdapter.getItem(i);
                                    if( item.equals(textDevice))
                                    {
                                          found=true;
                                          break;
                                    }
                              }
                              if( !found)
                              {
                                    // The row and its type are appended in the same step, keeping
                                    // position-based lookup aligned.
                                    deviceAdapter.add(textDevice);
                                    if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
                                          deviceTypes.add(device.getType());
                                    else
                                          deviceTypes.add(BluetoothDevice.DEVICE_TYPE_CLASSIC);
                              }
                        }
                  }
                  // When discovery is finished, change the activity title
                  else if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                  {
                        // Title, spinner and scan button change only once the menu exists.
                        if( scanMenuItem!=null)
                        {
                              scanMenuItem.setVisible(false);
                              setTitle(getString(R.string.selecBT));
                              scanButton.setVisibility(View.VISIBLE);
                        }
                  }
            }
      };

      private void onDeviceSelected(AdapterView<?> parent, View view, int position, long id)
      {
            String s=getString(R.string.noSeEncuentra);
            // The clicked row view is the TextView from the row layout, so its text is the whole
            // name-and-address string.
            TextView tv=((TextView) view);
            // El elemento es el mensaje de que no se encuentran dispositivos
            if( tv.getText().toString().equals(s))
                  return;

            s=tv.getText().toString();
            // Get the device MAC address, which is the last 17 chars in the View
            String address=s.substring(s.length()-17);
            /*
               Create the result Intent and include the MAC address
             */
            Intent intent=new Intent();
            intent.putExtra(Constants.deviceAddressKey, address);
            // For example, the row "Tag" plus a newline plus a 17-character address is 21
            // characters long. substring(4) is the address and substring(0, 3) is "Tag", which
            // drops the newline.
            intent.putExtra("name", s.substring(0, s.length()-18));
            // The clicked row's position is the index into deviceTypes.
            if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
                  intent.putExtra("type", deviceTypes.get(position));
            else
                  intent.putExtra("type", BluetoothDevice.DEVICE_TYPE_CLASSIC);
            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            // Returns RESULT_OK with the address, name and type extras to the activity that
            // started this one.
            finish();
      }

      @Override
      public boolean onCreateOptionsMenu(Menu menu)
      {
            // Item id 0 with an empty title. Its action view is a progress bar, and it is disabled
            // so tapping it does nothing.
            scanMenuItem=menu.add(0, 0, 0, "");
            scanMenuItem.setActionView(R.layout.progress_bar);
            scanMenuItem.setEnabled(false);
            scanMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            scanMenuItem.setVisible(true);
            return true;
      }

      @Override
      protected void onDestroy()
      {
            // The adapter is null when none was obtained, and the try swallows the resulting
            // exception, so unregistering still runs.
            super.onDestroy();

            // Make sure we're not doing discovery anymore
            try
            {
                  bluetoothAdapter.cancelDiscovery();
            } catch( Exception e)
            {
            }
            // Unregister broadcast listeners
            this.unregisterReceiver(discoveryReceiver);
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item)
      {
            // Home or up closes the activity, and every item reports itself as handled.
            if( item.getItemId()==android.R.id.home)
            {
                  finish();
                  return true;
            }
            return true;
      }

      @Override
      public void onPause()
      {
            super.onPause();
            // The first pause keeps the default transition; later pauses apply the right-slide
            // animations.
            if( hasPaused)
                  overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            hasPaused=true;
      }

}
