/*
 * Makes a downloaded prayer's audio playable by writing a decoded copy to the app cache. It first
 * finds the stored file from the prayer's download type through FileManager. It then XORs every
 * byte with a fixed repeating key and writes the result to a single cache file named audio_cache,
 * returning its absolute path. Because the name is fixed, each call overwrites the previous
 * output.
 */
package ru.calrerel.library.audio;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.brarevel.library.database.Prayer;
import ru.calrerel.library.events.FileManager;

public class AudioDecryptor {

    private Context context;
    private Prayer prayer;

    public AudioDecryptor(Context context, Prayer prayer) {
        this.context = context;
        this.prayer = prayer;
    }

    public String decryptToCache() throws IOException {
        String path;
        // A null download type, or one for which FileManager returns no path, ends in an
        // IOException before any file is opened.
        Integer downloadType = prayer.getDownloadType();
        if (downloadType != null) {
            path = FileManager.getAudioFilePath(context, prayer, downloadType);
            if (path == null) {
                throw new IOException(
                        "Can't determine where location prayer. " +
                                "Please check download type. Download type must be or FILE_INTERNAL or FILE_SD. " +
                                "Now download Type have " +
                                downloadType.toString() + " value."
                );
            }
        } else {
            throw new IOException(
                    "Can't determine where location prayer. " +
                            "Please check download type. Download type must be non zero value."
            );
        }
        final File originalFile = new File(path);
        if (!originalFile.exists()) {
            throw new IOException("File " + path + " not exists");
        }
        // One fixed cache name, so only the most recently decoded prayer exists on disk.
        final File decryptedFile = new File(context.getCacheDir(), "audio_cache");

        final FileInputStream inputStream = new FileInputStream(originalFile);
        final OutputStream os = new FileOutputStream(decryptedFile);

        byte[] buffer = new byte[1024];
        int len;

        byte[] key = "ofyDKYpRE8gtfRR1uaWdjwlA6u0EgITj8PDnENk07bAbKIwPWOEqJowqerKZ5nCdbkaWn0FD1kM3REkVkFAAJiKrOwc08otDfhOrXvSz3A2XWHMKavIitDBXhGkmbRgCvywuz9qzrB0IuvOr46roq2eRKxflck7s30GGLNX6aCJt7gjzXqcLLLwezB8wY3Oa7H8k5EFlTBOqZMquoTTggpk5peE9pee0MDFHQb9CHF2SGQE3SaVpJYok6GDeM3al".getBytes("UTF-8");
        final int keyLength = key.length;

        try {
            while ((len = inputStream.read(buffer)) != -1) {
                final byte[] out = new byte[len];
                // keyIndex resets to 0 for each chunk read, so byte i of every chunk is XORed with
                // key[i % keyLength].
                int keyIndex = 0;
                for (int i = 0; i < len; i++) {
                    out[i] = (byte) (buffer[i] ^ key[keyIndex % keyLength]);
                    keyIndex++;
                }
                // out holds exactly len bytes, so a short final read writes no leftover bytes from
                // the buffer.
                os.write(out, 0, len);
            }
            os.flush();
        } finally {
            // Closed also when reading or writing throws.
            inputStream.close();
            os.close();
        }
        return decryptedFile.getAbsolutePath();
    }
}
