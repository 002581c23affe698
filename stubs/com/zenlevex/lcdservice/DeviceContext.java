/*
 * Stand-in for the device framework's hidden Context.bindServiceAsUser(Intent, ServiceConnection,
 * int, Handler, UserHandle), which Robolectric doesn't serve. It hands the bind to the public
 * bindService with the given handler as executor, so the callbacks arrive on it as on a device.
 */
package com.zenlevex.lcdservice;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.UserHandle;

public class DeviceContext extends ContextWrapper {
    public DeviceContext(Context base) {
        super(base);
    }

    @Override
    public boolean bindServiceAsUser(Intent service, ServiceConnection conn, int flags, Handler handler,
            UserHandle user) {
        // The user is ignored in this stub, unlike the framework's bindServiceAsUser, which binds
        // as that user.
        return bindService(service, flags, handler::post, conn);
    }
}
