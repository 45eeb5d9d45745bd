/*
 * Bound service that owns a single BLE GATT client and relays its events as broadcasts limited to
 * holders of the private permission. A client binds, calls initialize to get the adapter, and then
 * calls connect; the callback announces the link, starts service discovery and announces the
 * discovered services. The client then calls enableCupsNotifications or enableUartNotifications,
 * each of which writes the notify value to the characteristic's CCC descriptor. For CUPS, the
 * descriptor-write callback writes 0x01 to the control characteristic, and that write's callback
 * writes 0x01 to the config characteristic. The writes are chained through callbacks because
 * Android GATT runs one operation at a time. Reads and notifications return as
 * ACTION_DATA_AVAILABLE, which carries the value only for the known UART and CUPS characteristics.
 */
package com.lanrodex;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import java.util.UUID;

@SuppressLint("NewApi")
public class BleService extends Service
{
   public final static UUID CCC_DESCRIPTOR_UUID=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
   public final static UUID CONFIG_CHAR_UUID=UUID.fromString("0000A003-0000-1000-8000-00805f9b34fb");
   /**
    * Both characteristics are looked up in cupsService. Control is written first, from
    * onDescriptorWrite, and config second, from onCharacteristicWrite.
    */
   public final static UUID CONTROL_CHAR_UUID=UUID.fromString("0000A002-0000-1000-8000-00805f9b34fb");

   // UART services
   public final static UUID [] UART_SERVICE_UUIDS={
     UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
     UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
     UUID.fromString("00031201-0000-1000-8000-00805f9b0131"),
     UUID.fromString("00031234-0000-1000-8000-00805f9b0131"),
   };

   // UART data characteristics, one per service in UART_SERVICE_UUIDS
   public final static UUID [] UART_CHAR_UUIDS={
      UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
      UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
      UUID.fromString("00031202-0000-1000-8000-00805f9b0131"),
      UUID.fromString("00031234-0000-1000-8000-00805f9b0130"),
   };

   /*
      Service and characteristic: CUPS data
   */
   public final static UUID CUPS_SERVICE_UUID=UUID.fromString("0000180D-1212-EFDE-1523-785FEABCD123");
   /**
    * The CUPS service and characteristic each have a custom UUID and a standard-base UUID.
    * enableCupsNotifications tries the custom one first and falls back to the standard one.
    */
   public final static UUID CUPS_SERVICE_UUID_STD=UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
   public final static UUID CUPS_CHAR_UUID=UUID.fromString("00002A39-1212-EFDE-1523-785FEABCD123");
   public final static UUID CUPS_CHAR_UUID_STD=UUID.fromString("00002A39-0000-1000-8000-00805f9b34fb");

   private BluetoothManager bluetoothManager;
   private BluetoothAdapter bluetoothAdapter;
   /**
    * Set by enableCupsNotifications. While it is null, the descriptor-write and
    * characteristic-write callbacks do nothing, so the CUPS write chain runs only after that
    * method has found the service.
    */
   private BluetoothGattService cupsService;
   /**
    * The open GATT client, or null after close. connect reuses it when asked for the same address
    * again.
    */
   private BluetoothGatt gatt;
   public final static String ACTION_GATT_CONNECTED="com.lanrodex.ACTION_GATT_CONNECTED";
   public final static String ACTION_GATT_DISCONNECTED="com.lanrodex.ACTION_GATT_DISCONNECTED";
   public final static String ACTION_GATT_SERVICES_DISCOVERED="com.lanrodex.ACTION_GATT_SERVICES_DISCOVERED";
   public final static String ACTION_DATA_AVAILABLE="com.lanrodex.ACTION_DATA_AVAILABLE";
   public final static String EXTRA_DATA="com.lanrodex.EXTRA_DATA";

   /**
    * Set to CONNECTING by connect and to CONNECTED or DISCONNECTED by the connection-state
    * callback.
    */
   private int connectionState=BluetoothProfile.STATE_DISCONNECTED;
   /**
    * Address passed to the last connectGatt call that did not throw. close clears it, and connect
    * compares against it to decide whether to reuse the existing client.
    */
   private String connectedAddress;

   private void broadcastAction(final String action)
   {
      final Intent intent=new Intent(action);
      // The intent carries only the action. Only receivers holding the com.lanrodex.PRIVATE
      // permission receive it.
      sendBroadcast(intent, "com.lanrodex.PRIVATE");
   }

   // Implements callback methods for GATT events that the app cares about.
   private final BluetoothGattCallback gattCallback=new BluetoothGattCallback()
   {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
      {
         super.onConnectionStateChange(gatt, status, newState);
         if( newState== BluetoothProfile.STATE_CONNECTED)
         {
            connectionState=BluetoothProfile.STATE_CONNECTED;
            // Se cancela el escaneo mientras se está conectado a un dispositivo
            if( bluetoothAdapter.isDiscovering())
               bluetoothAdapter.cancelDiscovery();
            broadcastAction(ACTION_GATT_CONNECTED);
            // Discovery runs on the stored client, and its outcome arrives in
            // onServicesDiscovered.
            BleService.this.gatt.discoverServices();
         }
         // 133: GATT_ERROR
         else if( newState==BluetoothProfile.STATE_DISCONNECTED || status==133)
         {
            // A status of 133 counts as a disconnect for any newState other than connected. The
            // client is left open, so a reconnect to the same address reuses it, and close
            // releases it.
            connectionState=BluetoothProfile.STATE_DISCONNECTED;
            broadcastAction(ACTION_GATT_DISCONNECTED);
         }
      }
      @Override // New services discovered
      public void onServicesDiscovered(BluetoothGatt gatt, int status)
      {
            // A failed discovery sends no broadcast, so a client waiting for
            // ACTION_GATT_SERVICES_DISCOVERED receives no signal for it.
            if( status == BluetoothGatt.GATT_SUCCESS)
                broadcastAction(ACTION_GATT_SERVICES_DISCOVERED);
      }
      @Override // Result of a characteristic read operation
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
      {
         if( status == BluetoothGatt.GATT_SUCCESS)
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
      }
      @Override // Characteristic notification
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
      {
            // This callback has no status parameter, so every notification is forwarded;
            // broadcastCharacteristic decides whether the value is attached.
            broadcastCharacteristic(ACTION_DATA_AVAILABLE, characteristic);
      }
      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
      {
         // Runs after either enable method writes the CCC descriptor. On the UART path cupsService
         // is null unless CUPS was enabled earlier, so no control write follows.
         if (status == BluetoothGatt.GATT_SUCCESS && cupsService != null)
         {
            BluetoothGattCharacteristic controlCharacteristic = cupsService.getCharacteristic(CONTROL_CHAR_UUID);
            if (controlCharacteristic != null)
            {
               byte[] value = new byte[1];
               value[0] = (byte) (0x01);
               controlCharacteristic.setValue(value);
               // Completion of this write arrives in onCharacteristicWrite, which continues the
               // chain with the config characteristic.
               BleService.this.gatt.writeCharacteristic(controlCharacteristic);
            }
         }
      }
      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
      {
         // After the control characteristic is written, the config characteristic is written
         if (status == BluetoothGatt.GATT_SUCCESS && cupsService != null)
         {
            BluetoothGattCharacteristic cupsControlCharacteristic = cupsService.getCharacteristic(CONFIG_CHAR_UUID);
            if (cupsControlCharacteristic != null)
            {
                // The UUID check ends the chain. The config write's own completion also arrives
                // here, but its UUID is not the control UUID, so nothing more is written.
                if( CONTROL_CHAR_UUID.equals(characteristic.getUuid()))
                {
                byte[] value=new byte[1];
                value[0]=(byte) (0x01);
                cupsControlCharacteristic.setValue(value);
                BleService.this.gatt.writeCharacteristic(cupsControlCharacteristic);
                }
            }
         }
      }
   };

   /**
    * Every call sends ACTION_DATA_AVAILABLE. EXTRA_DATA is attached only when the UUID is one of
    * the UART data characteristics or either CUPS characteristic, so any other characteristic
    * yields an intent without a payload.
    */
   private void broadcastCharacteristic(final String action, final BluetoothGattCharacteristic characteristic)
   {
      final Intent intent=new Intent(action);
      boolean send=false;
      UUID uuid=characteristic.getUuid();
      // Linear scan of the four UART data UUIDs, stopping at the first match.
      for(UUID i:UART_CHAR_UUIDS)
      {
         if( i.equals(uuid))
         {
            send=true;
            break;
         }
      }
      if( send || CUPS_CHAR_UUID.equals(uuid) || CUPS_CHAR_UUID_STD.equals(uuid))
      {
         /*
            Include the characteristic data in the Intent
         */
         intent.putExtra(EXTRA_DATA, characteristic.getValue());
      }
      sendBroadcast(intent, "com.lanrodex.PRIVATE");
   }

   /*
      Binder that gives clients access to the service.
   */
   public class LocalBinder extends Binder
   {
      /**
       * Clients in the same process cast the IBinder returned by onBind to LocalBinder and call
       * this to reach the service instance.
       */
      BleService getService()
      {
         return BleService.this;
      }
   }

   /**
    * Returns at once when no client is open. Otherwise it clears connectedAddress as well, so the
    * next connect builds a new client even for the same address.
    */
   public void close()
   {
      if(gatt==null)
         return;

      connectedAddress=null;
      gatt.close();
      gatt=null;
   }

   /*
      Connects to the GATT server of the device with the given address.
   */
   public boolean connect(final String address)
   {
      // Returns false until initialize has stored an adapter.
      if( bluetoothAdapter==null || address==null)
         return false;

      /*
         Reconnecting to a device
       */
      if( connectedAddress!=null && address.equals(connectedAddress) && gatt!=null)
      {
         // Discovery is stopped before reconnecting, matching what the connected callback does.
         if( bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
         // Reconnects the existing client; the outcome arrives later through
         // onConnectionStateChange. A false return leaves connectionState unchanged.
         if( gatt.connect())
         {
            connectionState=BluetoothProfile.STATE_CONNECTING;
            return true;
         }
         return false;
      }

      final BluetoothDevice device=bluetoothAdapter.getRemoteDevice(address);

      if( device==null)
         return false;

      // A client for another device is closed first, so it doesn't hold one of the system's slots.
      close();

      /*
         We want to directly connect to the device,
         so we are setting the autoconnect parameter to false.
      */
      try
      {
         // From Android 6.0, TRANSPORT_LE forces a BLE link to dual-mode devices; older releases
         // only have the three-argument overload.
         if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            gatt=device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
         else
            gatt=device.connectGatt(this, false, gattCallback);
      } catch( Exception e)
      {
         // close has already set gatt to null, so a throw here leaves no client and no recorded
         // address.
         return false;
      }
      // Recorded only after connectGatt returned without throwing, so a failed attempt leaves no
      // address to reconnect to.
      connectedAddress=address;
      connectionState=BluetoothProfile.STATE_CONNECTING;
      return true;
   }

   @Override
   public boolean onUnbind(Intent intent)
   {
      close();
      // Closing on unbind drops the link once the last client unbinds. Service.onUnbind returns
      // false, so onRebind is not requested.
      return super.onUnbind(intent);
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      // Every binding receives the same LocalBinder instance, created with the service.
      return binder;
   }

   @Override
   public void onDestroy()
   {
      close();
   }

   /**
    * The client stays open, so the disconnect callback arrives and a connect to the same address
    * reuses it. close releases it.
    */
   public void disconnect()
   {
      // Only the link is dropped. The disconnected callback then broadcasts
      // ACTION_GATT_DISCONNECTED.
      if( bluetoothAdapter==null || gatt==null)
         return;
      gatt.disconnect();
   }

   /**
    * Needs an open client whose services have been discovered, because getService searches only
    * the discovered set. The natural trigger is ACTION_GATT_SERVICES_DISCOVERED.
    */
   public boolean enableCupsNotifications()
   {
      BluetoothGattCharacteristic characteristic;
      cupsService=gatt.getService(CUPS_SERVICE_UUID);
      // The assignment inside the condition tries the standard UUID only when the custom one is
      // absent. If both are missing, the not-supported broadcast is sent and the method returns
      // false.
      if( cupsService==null && (cupsService=gatt.getService(CUPS_SERVICE_UUID_STD))==null)
      {
         broadcastAction("com.lanrodex.DEVICE_DOES_NOT_SUPPORT_CUPS");
         return false;
      }
      characteristic=cupsService.getCharacteristic(CUPS_CHAR_UUID);
      if( characteristic==null && (characteristic=cupsService.getCharacteristic(CUPS_CHAR_UUID_STD))==null)
      {
         broadcastAction("com.lanrodex.DEVICE_DOES_NOT_SUPPORT_CUPS");
         return false;
      }
      // setCharacteristicNotification only enables delivery on the phone's side. The peripheral
      // starts sending after the CCC descriptor write below.
      gatt.setCharacteristicNotification(characteristic, true);
      // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
      BluetoothGattDescriptor gattDescriptor=characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
      gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      // Returns true once the write is issued. Its completion, in onDescriptorWrite, drives the
      // control and config writes.
      gatt.writeDescriptor(gattDescriptor);
      return true;
   }

   public boolean enableUartNotifications()
   {
      // The two arrays are parallel, and pairs are tried in index order. The loop stops at the
      // first service that has its matching characteristic, so only one UART channel is enabled; a
      // device exposing the services at index 0 and 1 gets notifications on index 0 only.
      for( int i=0; i < BleService.UART_SERVICE_UUIDS.length; i++)
      {
         BluetoothGattService uartService=gatt.getService(UART_SERVICE_UUIDS[i]);
         if( uartService!=null)
         {
            BluetoothGattCharacteristic characteristic=uartService.getCharacteristic(UART_CHAR_UUIDS[i]);
            if( characteristic!=null)
            {
               gatt.setCharacteristicNotification(characteristic, true);
               // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
               BluetoothGattDescriptor gattDescriptor=characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
               gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
               gatt.writeDescriptor(gattDescriptor);
               return true;
            }
         }
      }
      // Reached only when no index yields both the service and its characteristic.
      broadcastAction("com.lanrodex.DEVICE_DOES_NOT_SUPPORT_UART");
      return false;
   }

   //Initializes a reference to the local Bluetooth adapter.
   public boolean initialize()
   {
      // Get a reference to BluetoothAdapter through BluetoothManager.
      if( bluetoothManager==null)
      {
         bluetoothManager=(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
         if( bluetoothManager==null)
            return false;
      }
      // The manager is cached after the first call, but the adapter is fetched again on each call.
      // The method returns false when there is no manager or no adapter.
      bluetoothAdapter=bluetoothManager.getAdapter();
      return bluetoothAdapter!=null;
   }

   /**
    * Created once per service instance and returned by every onBind call.
    */
   private final IBinder binder=new LocalBinder();
}
