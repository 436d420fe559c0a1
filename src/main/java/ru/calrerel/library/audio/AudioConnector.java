/*
 * Binds to AudioService and lets callers defer work until the binding is live. Calls made while no
 * service is held are stored as PendingActions in a static list; onServiceConnected runs them in
 * insertion order and then clears the list. The service reference, the pending list and the bound
 * flag are static and shared by all instances. Each instance, however, has its own
 * ServiceConnection, which unbind passes back to unbindService.
 */
package ru.calrerel.library.audio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AudioConnector {

    /**
     * Shared by all instances; unbind calls unbindService only while this is true.
     */
    private static boolean bound = false;

    private static AudioService service;
    private static List<PendingAction> pendingActions = new ArrayList<>();

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a local one, so the service object is read straight from it; this
            // relies on the service running in the same process.
            service = ((AudioService.LocalBinder) binder).getService();
            Log.i("AudioConnector", "Audio service connected");
            // Queued actions run in the order they were added, then the list is emptied so none
            // runs twice.
            for (int i = 0; i < pendingActions.size(); i++) {
                pendingActions.get(i).run();
            }
            pendingActions.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("AudioConnector", "Audio service disconnected");
            // Once cleared, later calls queue again until the next connection.
            service = null;
        }
    };

    public static AudioService getService() {
        return service;
    }

    /**
     * Lets a caller cancel a queued action before it runs; ArrayList.remove matches it by equals.
     */
    public static void removePendingAction(PendingAction action) {
        pendingActions.remove(action);
    }

    public static void removeListener(final AudioService.PlaybackListener listener) {
        if (getService() == null) {
            pendingActions.add(new PendingAction() {
                @Override
                public void run() {
                    getService().removeListener(listener);
                }
            });
        } else {
            getService().removeListener(listener);
        }
    }

    public void bind(Context context) {
        Log.d("AudioConnector", "Start binding audio service");
        Intent intent = new Intent(context, AudioService.class);
        // startService keeps the service running independently of any binding; bindService with
        // BIND_AUTO_CREATE then delivers the binder to connection.
        context.startService(intent);
        intent = new Intent(context, AudioService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void unbind(Activity activity) {
        Log.d("AudioConnector", "Unbind audio service");
        if (bound) {
            activity.unbindService(connection);
            bound = false;
        }
    }

    /**
     * Runs the action immediately if a service is held; otherwise it waits for onServiceConnected.
     */
    public static void runWhenConnected(PendingAction action) {
        if (getService() != null) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    public static void addListener(final AudioService.PlaybackListener listener) {
        if (getService() == null) {
            pendingActions.add(new PendingAction() {
                @Override
                public void run() {
                    getService().addListener(listener);
                }
            });
        } else {
            getService().addListener(listener);
        }
    }

    public interface PendingAction {
        void run();
    }
}
