// Stand-in for the OneSignal push service (not rebuilt): initialising gives the device a user id.
package com.onesignal;

import android.content.Context;
import android.util.Log;
import java.util.UUID;

public class OneSignal {
    private static final String TAG = "OneSignal";
    private static OSDeviceState deviceState;

    /**
     * The id comes at once here, not later from OneSignal's servers.
     */
    public static void initWithContext(Context context) {
        if (deviceState == null) {
            deviceState = new OSDeviceState(UUID.randomUUID().toString());
        }
        Log.i(TAG, "initialised, user id " + deviceState.getUserId());
    }

    public static void setAppId(String appId) {
        Log.i(TAG, "app id " + appId);
    }

    public static OSDeviceState getDeviceState() {
        return deviceState;
    }
}
