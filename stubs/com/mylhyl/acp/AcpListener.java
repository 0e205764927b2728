// Stand-in for the Acp permission library (no registry serves it): the answer to a request.
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
