/*
 * Uses the first-run task until preferences mark the database as filled, and the sync task after
 * that.
 */
package ru.calrerel.library.repository;

import android.content.Context;

import ru.calrerel.library.wrappers.AppPreferences;

public class UpdateTaskFactory {

    public static DatabaseUpdateTask create(Context context){
        if(!AppPreferences.isDatabaseFilled()){
            return new FirstRunTask(context);
        }

        return new DataSyncTask(context);
    }
}
