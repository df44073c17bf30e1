/*
 * Sends an ordered broadcast for the given action, limited to this app's own package, using the
 * context that IOTCameraProvider saved at startup.
 */
package com.tutk.utils;

import android.content.Context;
import android.content.Intent;

public abstract class BroadcastSender {
    public static void sendPackageBroadcast(String action){
        Context context= IOTCameraProvider.appContext;
        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        context.sendOrderedBroadcast(intent, null);
    }
}
