package ru.calrerel.library.utils;

import android.content.Context;

import ru.brarevel.library.database.Rubric;
import ru.calrerel.allinone.preaching.R;
import ru.calrerel.library.repository.LibraryRepository;

/**
 * Static accessors over a context set once through setAppContext; every method except
 * setAppContext dereferences appContext and throws NullPointerException if called before it is
 * set.
 */
public class AppConfig {

    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static boolean isAllInOneApp() {
        return "ru.calrerel.allinone".equals(appContext.getPackageName());
    }

    public static boolean isRubricPurchased() {
        // Looks the rubric up by the id from R.integer.rubric_id, widened from int to long. A
        // missing rubric counts as not purchased.
        Rubric rubric = LibraryRepository.getInstance().getRubricById(Long.valueOf(new Integer(getRubricId()).longValue()));
        if (rubric == null)
            return false;
        else
            return rubric.getBuyAll();
    }

    /**
     * The all-in-one package is always treated as a subscribe build, whatever the resource flag
     * says.
     */
    public static boolean isSubscribeBuild() {
        return (isAllInOneApp() || appContext.getResources().getBoolean(R.bool.is_subscribe_build));
    }

    /**
     * Points a server address at the content server named by the system property
     * content.server (for example http://127.0.0.1:18089): its scheme and host replace those of
     * the given address. Unset, the address stays as it is.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("content.server");
        if (server == null || server.isEmpty())
            return url;
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return server + (end < 0 ? "/" : url.substring(end));
    }

    public static int getRubricId() {
        return appContext.getResources().getInteger(R.integer.rubric_id);
    }
}
