/*
 * Holds a shared extra key for a chosen Bluetooth device's address.
 */
package app.bluetooth;

public class Constants {
    // Extra key of the Bluetooth address in DeviceList's result.
    public static final String deviceAddressKey = "device_address";
}
