/*
 * Background task that first requires the parent update task's own step to succeed, then downloads
 * rubric data and recommendation groups through RestClient and stores each through
 * DatabaseUpdater.
 */
package ru.calrerel.library.repository;

import android.content.Context;

import java.io.IOException;

import retrofit2.Response;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.alldata.RubricApiResponse;
import ru.calrerel.library.rest.model.necessary.NecessaryGroupResponse;
import ru.calrerel.library.network.RestClient;

public class DataSyncTask extends DatabaseUpdateTask {
    public DataSyncTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean loadInBackground(Context context) {
        // A false result from the parent step stops the sync before any network request is made.
        if (!super.loadInBackground(context)) {
            return false;
        }
        RestClient restClient = new RestClient();
        try {
            Response<ResponseData<RubricApiResponse>> libraries = restClient.getLibraries(context);
            // A null or unsuccessful response is skipped without changing the result, so the task
            // still returns true after HTTP errors.
            if (libraries != null && libraries.isSuccessful()) {
                DatabaseUpdater.getInstance().saveRubrics(context, libraries.body(), false);
            }
            Response<ResponseData<NecessaryGroupResponse>> recommendations = restClient.getRecommendations();
            if (recommendations != null && recommendations.isSuccessful()) {
                DatabaseUpdater.getInstance().saveNecessaryGroups(recommendations.body());
            }
            return true;
        } catch (IOException e) {
            timber.log.Timber.e("Can't retrieve data from server");
            com.crashlytics.android.Crashlytics.logException(e);
            return false;
        }
    }
}
