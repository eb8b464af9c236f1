// Stand-in for the phone's own com.nokia.mid.ui.DeviceControl (Nokia UI API, served by no registry).
// The vibra is a device that the host has not got, so starting it fails as it does on a phone
// without one.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
        throw new IllegalStateException("no vibra");
    }
}
