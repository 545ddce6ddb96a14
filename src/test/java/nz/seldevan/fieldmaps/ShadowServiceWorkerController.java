/*
 * Stand-in for Android's ServiceWorkerController, for the tests and the start alike: Robolectric's
 * WebView has no provider, so the framework's getInstance() throws. This controller keeps the
 * settings and the client that MainActivity gives it; no service worker ever runs here.
 */
package nz.seldevan.fieldmaps;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        ServiceWorkerWebSettings settings = new ServiceWorkerWebSettings() {
            private int cacheMode;
            private boolean content, file, block;
            @Override public void setCacheMode(int mode) { cacheMode = mode; }
            @Override public int getCacheMode() { return cacheMode; }
            @Override public void setAllowContentAccess(boolean allow) { content = allow; }
            @Override public boolean getAllowContentAccess() { return content; }
            @Override public void setAllowFileAccess(boolean allow) { file = allow; }
            @Override public boolean getAllowFileAccess() { return file; }
            @Override public void setBlockNetworkLoads(boolean flag) { block = flag; }
            @Override public boolean getBlockNetworkLoads() { return block; }
        };
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient given) { client = given; }
        };
    }
}
