/*
 * A service that refuses binding, since onBind returns null; it can only be started or stopped.
 */
package com.brireria.walletapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started and stopped by MainActivity; it has no work of its own. */
public class LinesService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
