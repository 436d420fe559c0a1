/*
 * Runs a two-stage update: an io-thread check that the weakly held context still exists, then a
 * main-thread pass that re-downloads outdated prayer texts, refreshes purchases and notifies the
 * DatabaseUpdater listeners. The context is fetched again for each stage, and a stage that finds
 * it collected logs and stops.
 */
package ru.calrerel.library.repository;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.download.PrayerDownloader;
import ru.calrerel.library.utils.AppConfig;

public class DatabaseUpdateTask {

    private WeakReference<Context> contextRef;

    public DatabaseUpdateTask(Context context){
        contextRef = new WeakReference<>(context);
    }

    /**
     * Runs on the main thread, since execute maps the result there, so the database load and the
     * download requests start from that thread.
     */
    private void updatePrayers(Context context){
        if (context != null) {
            List<Prayer> prayers =
                    DaoUtils.loadAll(Prayer.class);

            for (int i = 0; i < prayers.size(); i++) {
                Prayer prayer = prayers.get(i);
                long rubricId = AppConfig.getRubricId();

                // For a configured rubric other than -2, only prayers whose library is in that
                // rubric or rubric 1 qualify; with rubric 5, an outdated prayer in rubric 7 is
                // skipped while one in rubric 5 or 1 is fetched.
                if (rubricId != -2) {
                    if (prayer.getLibrary() != null && (prayer
                            .getLibrary().getRubricId().equals(rubricId) ||
                            prayer.getLibrary().getRubricId().equals(1L)) &&
                            prayer.getTextSize() > 0 &&
                            !prayer.getServerTextVersion()
                                    .equals(prayer.getLocalTextVersion())) {
                        PrayerDownloader.getInstance().updatePrayerText(context, prayer);
                    }
                } else {
                    if (prayer.getTextSize() > 0 &&
                            !prayer.getServerTextVersion()
                                    .equals(prayer.getLocalTextVersion())) {
                        PrayerDownloader.getInstance().updatePrayerText(context, prayer);
                    }
                }
            }

            PayManager.getInstance().refreshPurchases();

            DatabaseUpdater.getInstance().notifyListeners();
        } else {
            Timber.e("Cant update ui. Context is null");
        }
    }

    /**
     * Returning false makes execute emit false and skip updatePrayers entirely.
     */
    protected Boolean loadInBackground(Context context){
        if(context == null) {
            Timber.e("Cant load in background. Context is null");
            return false;
        }
        return true;
    }

    public io.reactivex.Single<Boolean> execute(){
        return io.reactivex.Single.fromCallable(() -> loadInBackground(contextRef.get()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map((result) -> {
                    if(result){
                        updatePrayers(contextRef.get());
                    }

                    return result;
                });
    }
}
