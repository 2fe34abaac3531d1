package com.sellenor.afriquelive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellenor.afriquelive.services.FeedTaggingService;
import com.sellenor.afriquelive.services.FeedUpdateService;
import com.sellenor.afriquelive.services.PurgeService;

/**
 * Receives alarm events and calls the appropriate services to carry on the requested tasks
 *
 */
public class FeedAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = FeedAlarmReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "onReceive " + intent);

        Intent intentCall;

        // Null when the alarm intent carries no code.
        String code = intent.getStringExtra("code"); //Get the code passed in

        // A missing extra gives 0, which matches no case, so the broadcast is ignored.
        int what = intent.getIntExtra("alarm_event", 0);

        switch (what) {

            //Time to fetch entries on the network
            case 3000:

                if (FragmentsController.getInstance() != null)
                    return; //Skip while the UI is running

                Log.d(TAG, "onReceive MSG_ALARM_UPDATE_CHANNELS " + intent);

                // Nothing is fetched unless the update service instance already exists.
                if (FeedUpdateService.getInstance() != null)
                    FeedUpdateService.getInstance().doUpdate(code, "all", true);

                break;

            case 3001:

                Log.d(TAG, "onReceive MSG_ALARM_PURGE " + intent);

                intentCall = new Intent(context, PurgeService.class);
                intentCall.putExtra("code", code);
                // Caught as for tagging below, so tagging is still started.
                try {
                    context.startService(intentCall);
                } catch (RuntimeException e) {
                }

                // falls through to start tagging as well

            case 3002:

                intentCall = new Intent(context, FeedTaggingService.class);
                intentCall.putExtra("code", code);

                // On newer Android versions startService throws IllegalStateException while the
                // app is in the background. It is caught so onReceive still returns normally.
                try {

                    Log.d(TAG, "onReceive MSG_ALARM_START_TAGGING " + intent);

                    context.startService(intentCall);

                } catch (RuntimeException e) {
                }

                break;
        }
    }
}
