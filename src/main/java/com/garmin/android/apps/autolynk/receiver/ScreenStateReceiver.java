/*
 * Turns screen-off, screen-on and configuration-change broadcasts into empty messages with codes
 * 0, 1 and 2 on the handler given at construction. The handler's owner then reacts to them on that
 * handler's looper thread.
 */
package com.garmin.android.apps.autolynk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.garmin.android.apps.autolynk.logging.LogHelper;

public final class ScreenStateReceiver extends BroadcastReceiver {
    private static final String TAG = ScreenStateReceiver.class.getSimpleName();

    private final Handler handler;

    public ScreenStateReceiver(Handler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogHelper.logger.logDebug(TAG, "intent.action: " + action);
        if (action != null) {
            // A null action, or any other action, sends nothing. The codes 0, 1 and 2 are the only
            // agreement between this receiver and the handler's owner.
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    handler.sendEmptyMessage(0);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    handler.sendEmptyMessage(1);
                    break;
                case Intent.ACTION_CONFIGURATION_CHANGED:
                    handler.sendEmptyMessage(2);
                    break;
            }
        }
    }
}
