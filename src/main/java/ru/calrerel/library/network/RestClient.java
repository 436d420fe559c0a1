/*
 * Wraps one shared Retrofit instance, built over OkHttp with fixed timeouts and a Gson converter,
 * to reach the backend's v2 API. The library list, recommendations and prayer text are fetched
 * with blocking execute() calls that throw IOException, so callers must stay off the Android main
 * thread. The library and prayer searches are asynchronous; each keeps at most one pending call in
 * a field, and starting a new one cancels the old. Results go to listener interfaces. The audio
 * URL is built only after fetching the server date, which is salted and MD5-hashed into the
 * authkey.
 */
package ru.calrerel.library.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.network.service.DateService;
import ru.calrerel.library.network.service.LibrarySearchService;
import ru.calrerel.library.network.service.LibraryService;
import ru.calrerel.library.network.service.PrayerSearchService;
import ru.calrerel.library.network.service.PrayerService;
import ru.calrerel.library.network.service.RecommendationService;
import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.alldata.RubricApiResponse;
import ru.calrerel.library.rest.model.necessary.NecessaryGroupResponse;
import ru.calrerel.library.rest.model.search.LibraryFoundResponse;
import ru.calrerel.library.rest.model.search.PrayerFoundResponse;
import ru.calrerel.library.utils.AppConfig;

public class RestClient {
    private static final String API_URL = "https://app-backend.example/";
    /**
     * Format string filled by buildAudioUrl, where %1$s takes the hex auth key and %2$d the prayer
     * id.
     */
    private static final String AUDIO_URL = API_URL + "api/v2/audio.php?authkey=%1$s&id=%2$d";
    /**
     * Salt placed before the server date ahead of MD5 hashing, so changing it changes every audio
     * auth key.
     */
    private static final String SERVER_TIME_HASH = "YOUR_AUTH_SALT";

    /**
     * Built once in the constructor and shared by every request, and each method creates its
     * service proxy from it.
     */
    private Retrofit retrofit;

    private LibraryService libraryService;
    /**
     * Pending search calls, kept so that a newer search or a cancel method can stop them. They are
     * null before the first search and after a cancel, and they are not cleared when a call
     * completes.
     */
    private Call<ResponseData<LibraryFoundResponse>> librarySearchCall;
    private Call<ResponseData<PrayerFoundResponse>> prayerSearchCall;

    public interface LibrarySearchListener {
        void onSuccess(List<LibraryFoundResponse> data);
        void onFailure();
    }

    public interface PrayerSearchListener {
        void onSuccess(List<PrayerFoundResponse> data);
        void onFailure();
    }

    public RestClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();

        // AppConfig.serverUrl maps the base URL, and Retrofit requires the resulting base URL to
        // end with a slash.
        this.retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.serverUrl(API_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();
    }

    /**
     * The blocking execute() returns non-2xx replies rather than throwing them, so callers must
     * check isSuccessful.
     */
    public Response<ResponseData<RubricApiResponse>> getLibraries(Context context) throws IOException {
        libraryService = retrofit.create(LibraryService.class);
        return libraryService.getLibraries().execute();
    }

    public Response<ResponseData<NecessaryGroupResponse>> getRecommendations() throws IOException {
        return retrofit.create(RecommendationService.class).getRecommendations().execute();
    }

    /**
     * Does nothing when no search is pending, and nulling the field makes a second call a no-op.
     */
    public void cancelLibrarySearch() {
        if (librarySearchCall != null) {
            librarySearchCall.cancel();
            librarySearchCall = null;
        }
    }

    public void cancelPrayerSearch() {
        if (prayerSearchCall != null) {
            prayerSearchCall.cancel();
            prayerSearchCall = null;
        }
    }

    /**
     * Only the latest library search stays live. The previous call is canceled first, so its
     * onFailure sees isCanceled and does not notify its listener.
     */
    public void searchLibraries(final String searchString, final LibrarySearchListener listener) {
        cancelLibrarySearch();
        librarySearchCall = retrofit.create(LibrarySearchService.class).searchLibraries(searchString);
        librarySearchCall.enqueue(new Callback<ResponseData<LibraryFoundResponse>>() {
            @Override
            public void onResponse(Call<ResponseData<LibraryFoundResponse>> call, Response<ResponseData<LibraryFoundResponse>> response) {
                Log.d("RestClient", "Global Search response success");
                if (listener != null) {
                    // Retrofit gives a null body for non-2xx replies, and the listener then
                    // receives an empty list instead of a failure.
                    if (response.body() != null) {
                        listener.onSuccess(response.body().data);
                    } else {
                        listener.onSuccess(new ArrayList<LibraryFoundResponse>());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseData<LibraryFoundResponse>> call, Throwable t) {
                Log.e("RestClient", "Global Search response failed " + t.getMessage());
                // Cancellation also arrives here, so the listener hears only of real failures such
                // as timeouts or a lost connection.
                if (!call.isCanceled() && listener != null) {
                    listener.onFailure();
                }
                if (call.isCanceled()) {
                    Log.e("RestClient", "Global Search canceled");
                }
            }
        });
    }

    public void searchPrayers(Long libraryId, final String searchString, final PrayerSearchListener listener) {
        cancelPrayerSearch();
        prayerSearchCall = retrofit.create(PrayerSearchService.class).searchPrayers(searchString, libraryId);
        prayerSearchCall.enqueue(new Callback<ResponseData<PrayerFoundResponse>>() {
            @Override
            public void onResponse(Call<ResponseData<PrayerFoundResponse>> call, Response<ResponseData<PrayerFoundResponse>> response) {
                Log.d("RestClient", "Global Search response success");
                // A canceled prayer search also skips onSuccess, so a stale reply never reaches
                // the listener.
                if (listener != null && !call.isCanceled()) {
                    if (response.body() != null) {
                        listener.onSuccess(response.body().data);
                    } else {
                        listener.onSuccess(new ArrayList<PrayerFoundResponse>());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseData<PrayerFoundResponse>> call, Throwable t) {
                Log.e("RestClient", "Global Search response failed " + t.getMessage());
                if (!call.isCanceled() && listener != null) {
                    listener.onFailure();
                }

                if (call.isCanceled()) {
                    Log.e("RestClient", "Global Search canceled");
                }
            }
        });
    }

    /**
     * Fetches the prayer by its id as a string and decodes the raw bytes as UTF-8. An unsuccessful
     * status becomes an IOException carrying the code, for example "HTTP 404".
     */
    public String getPrayerText(Prayer prayer) throws IOException {
        PrayerService prayerService = retrofit.create(PrayerService.class);
        Response<ResponseBody> response = prayerService.getPrayer(prayer.getId().toString()).execute();
        if (!response.isSuccessful()) {
            throw new IOException("Prayer request failed with HTTP " + response.code());
        }
        return new String(response.body().bytes(), "UTF-8");
    }

    public String buildAudioUrl(Prayer prayer) throws IOException {
        DateService dateService = retrofit.create(DateService.class);
        // This second blocking request must finish first, because the key depends on the server's
        // date rather than the device clock.
        String serverDate = dateService.get().execute().body();

        // The auth key is the MD5 hex digest of the salt followed by the server date
        String stringForHash = SERVER_TIME_HASH + serverDate;
        byte[] strBytes = stringForHash.getBytes("UTF-8");
        StringBuffer resultBuffer = new StringBuffer();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(strBytes);
            // MD5 yields 16 bytes, which become 32 hex characters. For example, byte 0x0a gives
            // 0x10a, hex "10a", substring "0a", so setting 0x100 keeps the leading zero.
            for (int i = 0; i < bytes.length; i++) {
                // Masking turns a negative byte such as -1 into 255, so the hex comes out as "ff"
                // without sign extension.
                int b = bytes[i] & 0xff;
                resultBuffer.append(Integer.toHexString(b | 0x100).substring(1, 3));
            }
        } catch (NoSuchAlgorithmException e) {
            Log.d("RestClient", "Impossible situation");
        }

        // Returns the URL without fetching it. For example, with prayer id 42 the URL ends in
        // "&id=42", since %2$d prints the Long in decimal.
        return AppConfig.serverUrl(String.format(AUDIO_URL, resultBuffer.toString(), prayer.getId()));
    }
}
