package ru.calrerel.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.audio.AudioConnector;
import ru.calrerel.library.audio.AudioService;
import ru.calrerel.library.wrappers.AppPreferences;

/**
 * Does the host's part for the tests and the start: the content server stand-in with the
 * content.server setting pointing at it, the audio service bound the way the system binds it, and
 * AppActivity started as the launcher starts it.
 */
public final class AppHost {

    /**
     * Started once and shared by every test in the run, so content.server keeps pointing at the
     * same server.
     */
    private static ContentServer server;

    public static ContentServer server() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; url() is read only after start, so it
                // carries the real port.
                server = ContentServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Must be set before the app reads content.server, which is why launch calls server()
            // first.
            System.setProperty("content.server", server.url());
        }
        return server;
    }

    /** Creates AudioService and registers its binder, so that AudioConnector.bind connects. */
    public static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not route bindService to a real service; registering this instance's
        // binder under the service's component makes AudioConnector's bind receive it.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));
        return service;
    }

    /** Starts AppActivity from the launcher intent and waits for the first run to fill the database. */
    public static ActivityController<AppActivity> launch() {
        // The server and the binder must exist before setup, since setup runs the activity's
        // creation, which binds and starts the first-run load.
        server();
        bindAudioService();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        idleUntil(AppPreferences::isDatabaseFilled);
        // Lets the first screens finish settling after the database is filled.
        idle(500);
        return controller;
    }

    /**
     * Ends the playback, the screens' background loads, the activity, the service connection and
     * the service, in that order, so that the next test's app reaches none of them.
     */
    public static void finish(ActivityController<AppActivity> controller) {
        AudioService service = AudioConnector.getService();
        Application app = RuntimeEnvironment.getApplication();
        // Copied before teardown, so the loop goes over the connections as they were at the start.
        List<ServiceConnection> connections = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        service.stopPlayback();
        CountDownLatch loadsDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submit order, so the latch opens only after
        // every AsyncTask queued earlier has run; idling the looper meanwhile lets their results
        // be delivered.
        AsyncTask.SERIAL_EXECUTOR.execute(loadsDone::countDown);
        idleUntil(() -> loadsDone.getCount() == 0);
        controller.pause().stop().destroy();
        for (ServiceConnection connection : connections) {
            // Robolectric does not tell connections on destroy; this does what the system would
            // when the service goes.
            connection.onServiceDisconnected(new ComponentName(app, AudioService.class));
        }
        // Called directly because no controller is kept for the service; it also ends the
        // service's progress timer.
        service.onDestroy();
    }

    /** The texts a view shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown, non-empty text views count, so the result matches what the user sees; a
        // parent's text comes before its children's.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // For a view that is not a ViewGroup the loop runs zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The row of a list that shows the text. */
    public static View row(RecyclerView list, String text) {
        // Only attached children are searched, so a row scrolled out of the list is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /** Taps the row that shows the text in the content screen's list, once the list shows it. */
    public static void tapRow(AppActivity activity, String text) {
        // The list is filled by background loads, so it may not show the text yet.
        idleUntil(() -> texts(list(activity)).contains(text));
        row(list(activity), text).performClick();
        idle(500);
    }

    private static RecyclerView list(AppActivity activity) {
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.app_content);
        // Fails with a NullPointerException if the content fragment has no view.
        return content.getView().findViewById(R.id.recyclerView);
    }

    /** Runs the main looper, time advancing, for the given milliseconds. */
    public static void idle(long millis) {
        // Time advances in 50 ms steps, rounding up: idle(120) runs three steps, 150 ms of looper
        // time. Each step also sleeps 20 ms of real time, so background threads can progress.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            sleep();
        }
    }

    /** Runs the main looper until background work makes the condition true (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // 500 tries with a 20 ms sleep each bound the wait at about 10 s. A condition already true
        // at the start still gets one final idle.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        // One last idle and check catch a condition that turned true during the final try.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, so later sleeps return at once and the loops go on
            // without pausing.
            Thread.currentThread().interrupt();
        }
    }
}
