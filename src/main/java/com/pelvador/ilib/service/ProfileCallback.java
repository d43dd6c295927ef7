/*
 * A NotifyListener that also receives profile objects tagged with a service id.
 */
package com.pelvador.ilib.service;

import com.pelvador.bluetooth.le.callback.NotifyListener;

public interface ProfileCallback extends NotifyListener {
    void onDataReceived(int serviceId, Object profile);
}
