/*
 * Finds and reads prayer HTML text, builds prayer audio file paths, and reports free storage
 * space. Text lookup prefers a file under the app's internal files directory and falls back to the
 * bundled assets; getPrayerTextUri returns a file URI for either, and loadPrayerText chooses the
 * asset reader or the disk reader from its form. Audio paths end in "<id>.mp3" under internal
 * storage or a selected external files directory. The remaining helpers check the install location
 * and turn byte counts into MB or GB text.
 */
package ru.calrerel.library.events;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

import ru.brarevel.library.database.Prayer;

public class FileManager {

    public static String getPrayerTextPath(Context context, Prayer prayer) {
        File file = new File(context.getFilesDir().getPath() + "/prayers/text/", prayer.getId().toString() + ".html");
        return file.getAbsolutePath();
    }

    public static String loadPrayerText(Context context, Prayer prayer) {
        String path = getPrayerTextUri(context, prayer);
        String html = null;
        try {
            if (null == path) {
                throw new Resources.NotFoundException();
            }
            if (path.contains("android_asset")) {
                html = readAssetText(context, path.substring(22));
            } else {
                String baseUrl = new File(path).getParent() + "/";
                baseUrl = baseUrl.replace("file:/", "file:///");
                Uri uri = Uri.parse(path);
                String filePath = new File(uri.getPath()).getAbsolutePath();
                html = FileManager.readFileText(filePath);
            }
            if (null != html)
                return html;
            else {
                Log.e("FileManager", "Can't load prayer text from path " + path);
                throw new Resources.NotFoundException();
            }
        } catch (Resources.NotFoundException e) {
            Log.e("FileManager", "No prayer text");
        }
        return null;
    }

    public static String getPrayerTextUri(Context context, Prayer prayer) {

        if (null == context) {
            Log.e("FileManager", "getPrayerTextUri: Context can't be nullable value");
            return null;
        }
        if (null == prayer) {
            Log.e("FileManager", "getPrayerTextUri: Prayer can't be nullable value");
            return null;
        }
        String file;
        //check if this text exists on the internal storage
        File f = new File(context.getFilesDir().getPath() + "/prayers/text/", prayer.getId().toString() + ".html");
        if (f.exists()) {
            file = "file://" + f.getAbsolutePath();
        }
        //check if this text exists in assets
        else {
            AssetManager am = context.getAssets();
            try {
                // Opening the asset only probes whether it exists; an IOException means no bundled
                // text, and the method returns null.
                InputStream inputStream = am.open("prayers/text/" + prayer.getId().toString() + ".html");
                file = "file:///android_asset/prayers/text/" + prayer.getId().toString() + ".html";
                inputStream.close();
            } catch (IOException e) {
                return null;
            }
        }

        return file;
    }

    /**
     * readLine drops the line separators, so the returned text has every line joined with nothing
     * between them; any IOException gives null.
     */
    private static String readAssetText(Context context, String fileName) {
        StringBuilder returnString = new StringBuilder();
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            BufferedReader input = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = input.readLine()) != null)
                returnString.append(line);
            input.close();
            return returnString.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Same line joining as readAssetText, but reads the given absolute path from disk.
     */
    private static String readFileText(String fileName) {
        StringBuilder returnString = new StringBuilder();
        try {
            FileInputStream fIn = new FileInputStream(fileName);
            BufferedReader input = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
            String line;
            while ((line = input.readLine()) != null)
                returnString.append(line);
            input.close();
            return returnString.toString();
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean isInstalledOnExternalStorage(Context context) {
        // FLAG_EXTERNAL_STORAGE exists only from API level 8, so on level 7 and below the answer
        // is always false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            return false;
        } else {
            boolean installedOnExternalStorage = false;
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                ApplicationInfo ai = pi.applicationInfo;
                Log.e("FileManager", ai.sourceDir);
                if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                    installedOnExternalStorage = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            return installedOnExternalStorage;
        }
    }

    // storageType: 2 = external storage, anything else = internal storage
    public static String getAudioDirectory(Context context, int storageType) {
        if (storageType == 2){
            File f = getExternalAudioDirectory(context);
            // Null when no external directory is available, so callers must check before building
            // file paths.
            if (null != f) return f.getPath() + "/prayers/audio/";
            else return null;

        }

        else return context.getFilesDir().getPath() + "/prayers/audio/";
    }

    public static String getAudioFilePath(Context context, Prayer prayer, int storageType) {
        String dir = getAudioDirectory(context, storageType);
        // With dir ".../prayers/audio/" and id 42 this gives ".../prayers/audio/42.mp3"; it yields
        // null whenever the directory is null.
        if (null != dir)
            return String.format("%1$s%2$d.mp3", dir, prayer.getId());
        else
            return null;
    }

    // storageType: 1 = internal storage, 2 = external storage
    public static long getAvailableSpace(Context context, int storageType) {
        StatFs stat = null;
        FileManager.isInstalledOnExternalStorage(context);
        try {
            switch (storageType) {
                case 1:
                    stat = new StatFs(context.getFilesDir().getAbsolutePath());
                    break;
                case 2:
                    File f = FileManager.getExternalAudioDirectory(context);
                    if (null != f) {
                        stat = new StatFs(f.getAbsolutePath());
                        break;
                    } else {
                        return 0;
                    }
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            return 0;
        }
        // Both factors are widened to long first: 1,000,000 blocks of 4096 bytes is 4,096,000,000,
        // which exceeds the int range.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    public static String formatFileSize(long size) {
        // Sizes under 1 GiB become whole megabytes, truncated: 1,572,864 bytes gives "1 MB", while
        // 1,610,612,736 bytes reaches the GB branch and gives "1.50 GB".
        if (size / (1024 * 1024 * 1024) < 1) {
            return String.format("%d MB", size / (1024 * 1024));
        } else {
            DecimalFormat format = new DecimalFormat("0.00 GB");
            return format.format((double) size / (1024 * 1024 * 1024));
        }
    }

    private static File getExternalAudioDirectory(Context context) {
        File selDir = null;
        // Each mounted volume may contribute one entry, and unavailable volumes can appear as null
        // entries.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs == null) {
            return null;
        }
        for (int i = 0; i < dirs.length; i++) {
            File f = dirs[i];
            // The loop keeps the last non-null entry whose path lacks "emulated", so later entries
            // override earlier ones.
            if (f != null && !f.getPath().contains("emulated")) {
                selDir = f;
            }
            if (f != null)
                Log.d("FileManager", f.getPath());
        }
        // Returns null when nothing was selected; a selected directory is returned only while
        // its own volume is mounted.
        if (null == selDir || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(selDir))) {
            return selDir;
        } else
            return null;
    }

}
