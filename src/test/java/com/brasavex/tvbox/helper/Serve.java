/*
 * Keeps a created MediaListener alive under Robolectric for a set time so its socket can be used
 * by hand, then destroys it to release the port.
 */
package com.brasavex.tvbox.helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

// The start, not a test: runs MediaListener in its host, Robolectric, as Android does, serving on
// 127.0.0.1:8790 for -Dserve.seconds (300 by default). mvn test -Dtest=Serve -Dserve.seconds=600
@RunWith(RobolectricTestRunner.class)
public class Serve {
    @Test public void serve() throws Exception {
        ServiceController<MediaListener> service = Robolectric.buildService(MediaListener.class).create();
        // serve.seconds is read as a system property in seconds and multiplied to milliseconds, so
        // 600 sleeps 600 000 ms.
        Thread.sleep(Long.getLong("serve.seconds", 300) * 1000);
        service.destroy();
    }
}
