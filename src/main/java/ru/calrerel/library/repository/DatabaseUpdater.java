/*
 * Fills the local database from the bundled data.json asset or from a server response, merging
 * each rubric, library and prayer onto the stored row with the same id so local state such as
 * favorites and download progress survives. Each of the three lists is then written in one batch.
 * After a successful save, a billing query is posted to the handler's thread. Its callback sets
 * price text and paid flags on stored libraries and writes them back. Necessary groups take a
 * separate path that replaces their tables wholesale. Callers reach everything through the lazily
 * created singleton, which also holds the listeners that DatabaseUpdateTask notifies.
 */
package ru.calrerel.library.repository;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import l.b.a.a.t0;
import l.b.a.a.u;

import ru.brarevel.library.database.Library;
import ru.brarevel.library.database.NecessaryGroup;
import ru.brarevel.library.database.NecessaryLibrary;
import ru.brarevel.library.database.Prayer;
import ru.brarevel.library.database.Rubric;
import ru.calrerel.library.billing.PayManager;
import ru.calrerel.library.events.Formatters;
import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.alldata.LibraryApiResponse;
import ru.calrerel.library.rest.model.alldata.PrayerApiResponse;
import ru.calrerel.library.rest.model.alldata.RubricApiResponse;
import ru.calrerel.library.rest.model.necessary.NecessaryGroupResponse;
import ru.calrerel.library.rest.model.necessary.NecessaryLibraryResponse;
import ru.calrerel.library.utils.AppConfig;

public class DatabaseUpdater {

    private static final String TAG = "UpdateDatabaseService";

    /**
     * Plain list, so a listener added twice is notified twice and removeListener drops only one
     * occurrence.
     */
    private List<UpdateListener> listeners;

    private static DatabaseUpdater sDatabaseUpdater;

    /**
     * Created inside the first getInstance call, so it is bound to that caller's looper, and
     * queryBilling always runs on that thread.
     */
    private Handler handler;

    private String readAssetData(Context context) throws IOException {
        InputStream is = context.getAssets().open("data.json");
        String json = readStream(is);
        is.close();

        return json;
    }

    /**
     * Each line is re-terminated with a newline, so the result ends with one and line breaks are
     * normalised, which the JSON parser ignores.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line).append("\n");
        }
        reader.close();

        return out.toString();
    }

    /**
     * The first call must come from a thread with a Looper, because a no-argument Handler attaches
     * to the current thread's looper.
     */
    public static DatabaseUpdater getInstance(){
        if(sDatabaseUpdater == null){
            sDatabaseUpdater = new DatabaseUpdater();
            sDatabaseUpdater.handler = new Handler();
            sDatabaseUpdater.listeners = new ArrayList<>();
        }

        return sDatabaseUpdater;
    }

    public boolean loadFromAssets(Context context){
        try {
            String json = readAssetData(context);

            // The anonymous TypeToken subclass keeps the generic argument that erasure would drop,
            // so Gson builds RubricApiResponse items instead of maps.
            Type type = new TypeToken<ResponseData<RubricApiResponse>>() {
            }.getType();

            ResponseData<RubricApiResponse> data = new GsonBuilder().create().fromJson(json, type);

            // Passing true keeps everything loaded from assets unhighlighted and takes each new
            // prayer's local text version from the asset data.
            return saveRubrics(context, data, true);
        } catch (Exception e){
            Log.e(TAG, "Fatal error, can't fill database from local data. Details " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public boolean saveRubrics(Context context,
                               ResponseData<RubricApiResponse> data,
                               boolean isAssets){
        // Only the exact string "200" counts as success; a failed response writes nothing.
        if (!data.code.equals("200")) {
            Log.e(TAG, "Impossible update database, because server code "
                    + data.code + " with message: " + data.status);
            return false;
        } else {
            List<Rubric> rubricList = new ArrayList<>();
            List<Library> libraryList = new ArrayList<>();
            List<Prayer> prayerList = new ArrayList<>();
            List<String> idList = new ArrayList<>();
            Map<String, Library> libraryMap = new HashMap<>();

            try {
                // Rows are loaded by id and updated in place so fields the response does not carry
                // keep their stored values.
                for(RubricApiResponse rubricApi : data.data) {
                    Rubric rubric = DaoUtils.load(Rubric.class, rubricApi.id);
                    if (rubric == null) {
                        rubric = new Rubric();
                    }

                    rubric.setId(rubricApi.id);
                    rubric.setCoverVersion(rubricApi.coverVersion);

                    // A new rubric has no stored title, so it comes out highlighted unless the
                    // data comes from assets.
                    rubric.setIsHighlighted(!rubricApi.title
                            .equals(rubric.getTitle()));
                    if (rubricApi.buyAll != null) {
                        rubric.setBuyAll(rubricApi.buyAll > 0);
                    } else {
                        rubric.setBuyAll(false);
                    }

                    // If any of the three colors fails to parse, all three become 0, including
                    // ones already set in this block.
                    try {
                        rubric.setBackgroundColor(Color
                                .parseColor("#" + rubricApi.colorBackground));
                        rubric.setTextColor(Color
                                .parseColor("#" + rubricApi.colorText));
                        rubric.setSubTextColor(Color
                                .parseColor("#" + rubricApi.colorSubText));
                    } catch (NumberFormatException nfe) {
                        rubric.setBackgroundColor(0);
                        rubric.setTextColor(0);
                        rubric.setSubTextColor(0);
                    }

                    if (isAssets) {
                        rubric.setIsHighlighted(false);
                    }

                    rubric.setOrderNumber(rubricApi.orderNumber);
                    rubric.setTitle(rubricApi.title);

                    // Rubric 1 holds dynamic content and is not stored with the regular rubrics
                    if (!rubricApi.id.equals(1L)) {
                        rubricList.add(rubric);
                    }

                    for (LibraryApiResponse libraryApi : rubricApi.libraryApiList) {
                        Library library = DaoUtils.load(Library.class, libraryApi.id);
                        if (library == null) {
                            library = new Library();
                            // Only a newly created library takes the server default, so a user's
                            // later choice is not overwritten.
                            library.setIsContinuousPlayback(
                                    libraryApi.isDefaultNonStopPlay > 0);
                        }

                        library.setId(libraryApi.id);
                        library.setIsTextReady(libraryApi.isTextReady > 0);
                        library.setProductId(libraryApi.productId);
                        library.setOrderNumber(libraryApi.orderNumber);
                        library.setRubricId(rubric.getId());

                        library.setCoverVersion(libraryApi.coverVersion);

                        if (library.getIsFavorite() == null){
                            library.setIsFavorite(false);
                        }

                        // The library is highlighted when any of title, description or signature
                        // differs from the stored value.
                        boolean isChanged = false;
                        isChanged |= !libraryApi.title
                                .equals(library.getTitle());
                        isChanged |= !libraryApi.description
                                .equals(library.getDescription());
                        isChanged |= !libraryApi.signature
                                .equals(library.getSignature());
                        library.setIsHighlighted(isChanged);

                        if (isAssets) {
                            library.setIsHighlighted(false);
                        }

                        library.setTitle(libraryApi.title);
                        library.setDescription(libraryApi.description);
                        library.setSignature(libraryApi.signature);

                        if (!rubricApi.id.equals(1L)) {
                            libraryList.add(library);
                        }

                        boolean isAllFree = true;
                        for (PrayerApiResponse prayerApi : libraryApi.prayerApiList) {
                            // Group entries are not stored as prayers, and they do not affect
                            // isAllFree.
                            if (prayerApi.isGroup > 0) {
                                continue;
                            }
                            Prayer prayer = DaoUtils.load(Prayer.class, prayerApi.id);
                            if (prayer == null) {
                                prayer = new Prayer();
                                prayer.setIsDownloaded(false);
                                prayer.setDownloadType(0);
                                prayer.setAudioPosition(0.0);
                                prayer.setLocalAudioVersion(0);
                                // From assets the text is treated as current. Otherwise version 0
                                // lets any non-zero server version trigger the text download in
                                // DatabaseUpdateTask.updatePrayers.
                                if (isAssets) {
                                    prayer.setLocalTextVersion(prayerApi.textVersion);
                                } else {
                                    prayer.setLocalTextVersion(0);
                                }
                                prayer.setAudioDownloadedSize(0L);
                            }

                            if (rubricApi.id.equals(1L)) {
                                prayer.setIsDynamicContent(true);
                            } else {
                                prayer.setIsDynamicContent(false);
                            }

                            prayer.setId(prayerApi.id);
                            prayer.setAudioDuration(prayerApi.audioDuration);
                            prayer.setAudioSize(prayerApi.audioSize);
                            prayer.setTextSize(prayerApi.textSize);
                            prayer.setIsFree(prayerApi.isFree > 0);
                            prayer.setOrderNumber(prayerApi.orderNumber);
                            prayer.setServerAudioVersion(prayerApi.audioVersion);
                            prayer.setServerTextVersion(prayerApi.textVersion);

                            prayer.setIsHighlighted(!prayerApi.title
                                    .equals(prayer.getTitle()));
                            prayer.setTitle(prayerApi.title);
                            prayer.setLibrary(library);

                            if (isAssets) {
                                prayer.setIsHighlighted(false);
                            }

                            // With prayers free, free, paid, isAllFree ends false and the library
                            // is marked unpaid. A library with no non-group prayers stays true.
                            isAllFree &= prayer.getIsFree();

                            prayerList.add(prayer);
                        }
                        library.setIsPaid(isAllFree);

                        if (!isAllFree && !library.getProductId().isEmpty()) {
                            if (AppConfig.isAllInOneApp()) {
                                idList.add(library.getProductId());
                                libraryMap.put(library.getProductId(), library);
                            } else {
                                long rubricId = Long.valueOf(AppConfig.getRubricId());
                                if (rubricApi.id.equals(rubricId)) {
                                    idList.add(library.getProductId());
                                    libraryMap.put(library.getProductId(), library);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e){
                Log.e(TAG, "Raise exception, database can't update this data");
                e.printStackTrace();
                return false;
            }

            // Rubrics, libraries and prayers are written in that order, each replacing rows with
            // matching ids.
            DaoUtils.insertOrReplaceAll(Rubric.class, rubricList);
            DaoUtils.insertOrReplaceAll(Library.class, libraryList);
            DaoUtils.insertOrReplaceAll(Prayer.class, prayerList);

            // Posted instead of called directly, so billing starts after saveRubrics has returned
            // true and runs on the handler's thread.
            handler.post(this::queryBilling);

            return true;
        }
    }

    private class BillingUpdateCallback implements u.a_2 {

        private List<Library> libraries;

        public BillingUpdateCallback(List<Library> libraries){
            this.libraries = libraries;
        }

        /**
         * Each library with a non-blank product id is looked up by that id in the result for
         * "inapp"; one without an entry keeps its current price text and paid flag. For found ids,
         * the paid flag follows the boolean answer for that id, even for a library that
         * saveRubrics marked paid because all its prayers are free. The whole list, including
         * skipped libraries, is written back.
         */
        @Override
        public void a(u.c_2 queryProductDetailsResult) {

            Log.d(TAG, "Start update billing of libraries");

            u.b_2 productDetailsListResult =
                    queryProductDetailsResult.a("inapp");

            for(int i = 0; i < libraries.size(); i++) {
                Library library = libraries.get(i);
                String productId = library.getProductId();
                if (productId == null || productId.trim().isEmpty()) continue;

                t0 priceInfo =
                        productDetailsListResult.a(productId);
                if (priceInfo == null) {
                    continue;
                }

                library.setPriceStr(
                        Formatters.formatPriceWithSuffix(priceInfo, "\u20BD")
                );

                if (productDetailsListResult.b(productId)) {
                    library.setIsPaid(true);
                } else {
                    library.setIsPaid(false);
                }
            }

            DaoUtils.insertOrReplaceAll(Library.class, libraries);

            Log.d(TAG, "Update billing successful");
        }
    }

    /**
     * All stored libraries are reloaded, not only those from the last save, and that same list
     * goes to the callback so its updates land on these entities.
     */
    private void queryBilling(){

        List<Library> libraries = getLibraries();

        List<String> idList = new ArrayList<>();
        for(int i = 0; i < libraries.size(); i++){
            String productId = libraries.get(i).getProductId();
            // Blank or missing product ids are left out of the request. The callback skips them
            // too, so their paid flag stays as saveRubrics set it.
            if(productId == null || productId.trim().isEmpty()) continue;

            idList.add(libraries.get(i).getProductId());
        }

        u billingClient = PayManager.getInstance().getBillingProcessor().a();

        u.d_2 params =
                u.d_2.c();

        params.b();
        params.a("inapp", idList);

        billingClient.a(params, new BillingUpdateCallback(libraries));
    }

    private List<Library> getLibraries(){
        return DaoUtils.loadAll(Library.class);
    }

    /**
     * Both tables are cleared first, so afterwards they hold only this response's groups and
     * entries, and no earlier rows are merged.
     */
    public void saveNecessaryGroups(ResponseData<NecessaryGroupResponse> data){
        DaoUtils.deleteAll(NecessaryGroup.class);
        DaoUtils.deleteAll(NecessaryLibrary.class);

        List<NecessaryGroup> groups = new ArrayList<>();
        List<NecessaryLibrary> libraries = new ArrayList<>();
        for(NecessaryGroupResponse group : data.data){
            NecessaryGroup necessaryGroup = new NecessaryGroup();
            necessaryGroup.setId(group.id);
            necessaryGroup.setTitle(group.title);
            necessaryGroup.setOrderNumber(group.orderNumber);
            groups.add(necessaryGroup);

            for(NecessaryLibraryResponse libraryResponse : group.collections){
                NecessaryLibrary necessaryLibrary = new NecessaryLibrary();
                necessaryLibrary.setLibrary_id(libraryResponse.id);
                // Each entry links to its group object and to a library only by id, so the library
                // row itself is never written here.
                necessaryLibrary.setNecessaryGroup(necessaryGroup);
                necessaryLibrary.setOrderNumber(libraryResponse.orderNumber);

                libraries.add(necessaryLibrary);
            }
        }

        // Groups are inserted before the entries that point at them.
        DaoUtils.insertAll(NecessaryGroup.class, groups);
        DaoUtils.insertAll(NecessaryLibrary.class, libraries);
    }

    /**
     * Runs on the caller's thread, which is the main thread when DatabaseUpdateTask calls it. Null
     * entries are skipped.
     */
    public void notifyListeners(){
        for(int i = 0; i < listeners.size(); i++){
            UpdateListener listener = listeners.get(i);
            if(listener == null) continue;

            listener.onUpdateFinished();
        }
    }

    public void addListener(UpdateListener listener){
        listeners.add(listener);
    }

    public void removeListener(UpdateListener listener){
        listeners.remove(listener);
    }

    public interface UpdateListener {
        void onUpdateFinished();
    }

}
