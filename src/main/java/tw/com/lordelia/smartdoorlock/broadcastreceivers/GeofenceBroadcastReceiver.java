/*
 * Receives geofence broadcasts and passes the same context and intent unchanged to
 * GeofenceTransitionsJobIntentService.enqueueWork; onReceive does nothing else.
 */
package tw.com.lordelia.smartdoorlock.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tw.com.lordelia.smartdoorlock.service.jobintentservices.GeofenceTransitionsJobIntentService;

/**
 * 接收地理圍欄事件的BroadcastReceiver
 */
public final class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceTransitionsJobIntentService.enqueueWork(context, intent);
    }
}
