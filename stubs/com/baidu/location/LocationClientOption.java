// Stand-in for the Baidu location SDK (a device service no registry serves): how often to locate.
package com.baidu.location;

public class LocationClientOption {
    private int scanSpan;

    /** Milliseconds between fixes; 0 asks for updates as the device gives them. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public int getScanSpan() {
        return scanSpan;
    }
}
