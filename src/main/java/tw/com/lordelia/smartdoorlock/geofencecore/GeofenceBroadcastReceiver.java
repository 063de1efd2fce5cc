package tw.com.lordelia.smartdoorlock.geofencecore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import tw.com.lordelia.smartdoorlock.geofencecore.services.GeofenceTransitionsJobIntentService;

/*
 * 程式類別：Broadcast receiver to handle the broadcast received when the device crosses the boundary
 * of the geofence.
 */
public final class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the intent to the job service under its fixed JOB_ID, so the geofence work runs
        // outside this receiver's onReceive.
        JobIntentService.enqueueWork(context, GeofenceTransitionsJobIntentService.class,
                GeofenceTransitionsJobIntentService.JOB_ID,
                intent);
    }
}
