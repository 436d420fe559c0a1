/*
 * Background task that runs the parent update step, then fills the database from bundled assets
 * through DatabaseUpdater.
 */
package ru.calrerel.library.repository;

import android.content.Context;

import ru.calrerel.library.wrappers.AppPreferences;

public class FirstRunTask extends DatabaseUpdateTask {
    public FirstRunTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean loadInBackground(Context context) {
        if (!super.loadInBackground(context)) {
            return false;
        }
        if (DatabaseUpdater.getInstance().loadFromAssets(context)) {
            // Set only after a successful asset load, so a failed import leaves the flag as it
            // was.
            AppPreferences.setDatabaseFilled(true);
            return true;
        }
        return false;
    }
}
