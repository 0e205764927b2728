// Stand-in for the Baidu location SDK (a device service no registry serves): receives fixes.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
