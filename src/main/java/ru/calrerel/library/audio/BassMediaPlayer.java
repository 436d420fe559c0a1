/*
 * Plays one audio stream at a time through the BASS native library, from either a URL or a local
 * file. The int field stream holds the current BASS handle, and zero means no stream is open.
 * openUrl and openFile first call stop to free any previous handle, then create a new one and
 * attach an end-of-stream sync. That sync posts to a Handler, so the CompletionListener runs on
 * the thread that constructed the player. play, pause, seekTo, getPosition, getDuration and
 * isPlaying do nothing, or return a fallback value, while stream is zero. Errors reach the
 * ErrorListener from a failed openUrl and from the download callback.
 */
package ru.calrerel.library.audio;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.calrerel.library.events.Formatters;

public class BassMediaPlayer {

    private static final String TAG = "BassMediaPlayer";
    /**
     * Current BASS stream handle, where 0 means none; every public method that uses it checks for
     * 0 before calling into BASS.
     */
    private int stream;
    private Context context;
    private CompletionListener completionListener;
    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper; the sync
     * callbacks post through it to deliver completion on that thread.
     */
    private Handler handler;
    private ErrorListener errorListener;
    /**
     * Error code reported to the ErrorListener when a URL download stops before the end of the
     * file; it is public and mutable.
     */
    public static int defaultErrorCode = 1;

    public BassMediaPlayer (Context context) {
        new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                int stopResult = (Integer)user;
                if (stopResult == 0) {
                    BASS.BASS_ChannelPause(handle);
                }
            }
        };

        handler = new Handler();

        this.context = context;
        // Tries three BASS_Init configurations in turn: 44100 Hz with no flags, 44100 Hz with flag
        // 16384, then 48000 Hz with flag 16384. The SSL plugin is loaded after whichever one
        // succeeds.
        if (!BASS.BASS_Init(-1, 44100, 0)) {
            if (!BASS.BASS_Init(-1, 44100, 16384)) {
                if (!BASS.BASS_Init(-1, 48000, 16384)) {
                    int error = BASS.BASS_ErrorGetCode();
                    // BASS_ERROR_ALREADY means the engine was initialised earlier, so it is not
                    // treated as fatal; in that case the plugin is not loaded again.
                    if (error != BASS.BASS_ERROR_ALREADY)
                        throw new ExceptionInInitializerError("Can't initialize audio engine with errorCode: " + BASS.BASS_ErrorGetCode());
                } else
                    BASS.BASS_PluginLoad("libbass_ssl.so", 0); // for HTTPS support
            } else
                BASS.BASS_PluginLoad("libbass_ssl.so", 0); // for HTTPS support
        } else
            BASS.BASS_PluginLoad("libbass_ssl.so", 0); // for HTTPS support
    }

    public void play(){
        if (stream != 0)
            BASS.BASS_ChannelPlay(stream, false);
    }

    /**
     * Stops and frees the current stream, then zeroes the field so later calls see no stream; with
     * no stream open this is a no-op.
     */
    public void stop(){
        if (stream != 0) {
            BASS.BASS_ChannelStop(stream);
            BASS.BASS_StreamFree(stream);
            stream = 0;
        }
    }

    public void reset(){
        stop();
    }

    /**
     * Stops and frees a handle that the caller supplies; unlike stop, it leaves the stream field
     * unchanged.
     */
    public void freeStream(int streamId) {
        if (streamId != 0) {
            BASS.BASS_ChannelStop(streamId);
            BASS.BASS_StreamFree(streamId);
        }
    }

    /**
     * Returns the new handle. If creation fails, it reports BASS's error code to the ErrorListener
     * and throws IOException. The previous stream is freed first, so a failed call leaves stream
     * at 0.
     */
    public int openUrl(final String url) throws IOException {
        stop();

        Formatters.isNetworkAvailable(context);

        int flags = 8388608;

        stream = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, null);
        // Read immediately after the create call so the code belongs to this attempt; it is used
        // only when stream is 0.
        int errorCode = BASS.BASS_ErrorGetCode();

        if (stream == 0){
            if (errorListener != null)
                errorListener.onError(errorCode);

            throw new IOException("Error open url: " + url);
        }

        // BASS fires the end sync on its own thread, so the listener call is posted to handler
        // rather than made directly.
        BASS.BASS_ChannelSetSync(stream, BASS.BASS_SYNC_END, 0, new BASS.SYNCPROC(){
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionListener != null)
                            completionListener.onComplete();
                    }
                });
            }
        }, null);

        return stream;
    }

    public boolean isPlaying(){
        return stream != 0 && BASS.BASS_ChannelIsActive(stream) == BASS.BASS_ACTIVE_PLAYING;
    }

    public void pause(){
        if (stream != 0)
            BASS.BASS_ChannelPause(stream);
    }

    /**
     * Creates the stream with flag value 131072 first and retries with no flags if that fails. It
     * throws IOException only when both attempts fail, which leaves stream at 0.
     */
    public int openFile(String file) throws IOException {
        stop();

        int flags = 131072;

        stream = BASS.BASS_StreamCreateFile(file, 0, 0, flags);
        if (stream == 0){
            // retry without flags
            flags = 0;
            stream = BASS.BASS_StreamCreateFile(file, 0, 0, flags);
            if (stream == 0){
                throw new IOException("Error open file: " + file);
            }
        }

        BASS.BASS_ChannelSetSync(stream, BASS.BASS_SYNC_END, 0, new BASS.SYNCPROC(){
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (completionListener != null)
                            completionListener.onComplete();
                    }
                });
            }
        }, null);

        return stream;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Converts the stream's byte length to seconds; returns -1 when no stream is open.
     */
    public double getDuration(){
        if (stream != 0){
            long len = BASS.BASS_ChannelGetLength(stream, 0);
            return BASS.BASS_ChannelBytes2Seconds(stream, len);
        }

        return -1;
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Converts seconds to a byte offset for this stream and returns BASS's success flag. A failed
     * seek is logged, and the method also returns false when no stream is open.
     */
    public boolean seekTo(double time) {
        if (stream != 0) {
            long pos = BASS.BASS_ChannelSeconds2Bytes(stream, time);

            boolean result = BASS.BASS_ChannelSetPosition(stream, pos, 0);
            if (!result) {
                Log.e(TAG, "Can't seek to position " + Long.toString(pos) + ". Audio may not yet loaded ");
            }

            return result;
        }

        return false;
    }

    /**
     * Converts the byte position to seconds; returns -1 when no stream is open.
     */
    public double getPosition(){
        if (stream != 0) {
            long pos = BASS.BASS_ChannelGetPosition(stream, 0);
            return BASS.BASS_ChannelBytes2Seconds(stream, pos);
        }

        return -1;
    }

    /**
     * Passed to BASS_StreamCreateURL, where a null buffer marks the end of the download. If fewer
     * bytes were downloaded than the file's end position, the download stopped early and
     * defaultErrorCode is reported; otherwise completion is only logged.
     */
    private BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC(){

        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            if (buffer == null) {
                if (BASS.BASS_StreamGetFilePosition(stream, BASS.BASS_FILEPOS_DOWNLOAD)
                        < BASS.BASS_StreamGetFilePosition(stream, BASS.BASS_FILEPOS_END)) {
                        if (errorListener != null)
                            errorListener.onError(BassMediaPlayer.defaultErrorCode);
                    Log.e(TAG, "Error download audio stream");
                }
                else {
                    Log.d(TAG, "Download audio stream complete");
                }
            }
        }
    };

    public interface CompletionListener {
        public void onComplete();
    }

    public interface ErrorListener {
        public void onError(int errorCode);
    }
}
