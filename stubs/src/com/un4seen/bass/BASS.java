// Stand-in for the BASS 2.4 audio library's Java API (com.un4seen.bass.BASS, native libbass.so),
// with only the members BassMediaPlayer calls. A pure-Java player: it opens a local file or
// downloads an http(s) URL, reads the length from the MP3 frame headers, and models playback as
// 16-bit PCM byte positions that advance with SystemClock.uptimeMillis() while playing. No sound.
package com.un4seen.bass;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BASS {

    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_POSITION = 7;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_TIMEOUT = 40;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_FILEPOS_DOWNLOAD = 1;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_BUFFER = 5;
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    private static final class Stream {
        int handle, rate, chans, state;
        long length, pos, startClock, fileSize, firstFrameEnd, downloaded = -1;
        final List<Object[]> endSyncs = new ArrayList<>();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable endCheck = new Runnable() {
            public void run() { synchronized (BASS.class) { update(Stream.this); } }
        };
    }

    private static final ThreadLocal<Integer> error = new ThreadLocal<>();
    private static final Map<Integer, Stream> streams = new HashMap<>();
    private static boolean initialized;
    private static int nextHandle = 0x10001;

    /** Sets the calling thread's error code; returns 0, the failed handle. */
    private static int fail(int code) { error.set(code); return 0; }

    /** Sets the calling thread's error code; returns whether it is BASS_OK. */
    private static boolean done(int code) { error.set(code); return code == BASS_OK; }

    public static int BASS_ErrorGetCode() {
        Integer code = error.get();
        return code == null ? BASS_OK : code;
    }

    /**
     * Ignores device, freq and flags and opens no output device, whereas real BASS initializes the
     * given device with those settings.
     */
    public static synchronized boolean BASS_Init(int device, int freq, int flags) {
        if (initialized) return done(BASS_ERROR_ALREADY);
        initialized = true;
        return done(BASS_OK);
    }

    /** HTTPS is handled by HttpURLConnection, so the SSL add-on needs no loading; returns a plugin handle. */
    public static synchronized int BASS_PluginLoad(String file, int flags) {
        // Always succeeds with a fresh handle whatever the file names, even one that does not
        // exist, whereas real BASS fails with BASS_ERROR_FILEOPEN when the plugin cannot be
        // loaded.
        done(BASS_OK);
        return nextHandle++;
    }

    public static synchronized int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        // Ignores offset, length and flags, and accepts only MPEG Layer III data, whereas real
        // BASS also opens MP1, MP2, OGG, WAV and AIFF files without plugins.
        if (!initialized) return fail(BASS_ERROR_INIT);
        byte[] data;
        try {
            data = Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
        Stream s = probe(data);
        if (s == null) return fail(BASS_ERROR_FILEFORM);
        s.fileSize = data.length;
        return add(s);
    }

    /** Downloads the whole body before returning, then reports the end of the download to proc from another thread. */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, final DOWNLOADPROC proc, final Object user) {
        synchronized (BASS.class) {
            if (!initialized) return fail(BASS_ERROR_INIT);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long contentLength;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return fail(BASS_ERROR_FILEOPEN);
            }
            contentLength = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            } catch (IOException e) {
                // a broken connection keeps what arrived; the shortfall shows in BASS_FILEPOS_DOWNLOAD < END
            }
        } catch (SocketTimeoutException e) {
            return fail(BASS_ERROR_TIMEOUT);
        } catch (IOException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
        int handle;
        synchronized (BASS.class) {
            Stream s = probe(body.toByteArray());
            if (s == null) return fail(BASS_ERROR_FILEFORM);
            s.downloaded = body.size();
            s.fileSize = contentLength < 0 ? body.size() : contentLength;
            handle = add(s);
        }
        // proc gets only this one call with a null buffer, whereas real BASS also passes it each
        // block of downloaded data as it arrives; offset and flags are ignored here.
        if (proc != null) {
            new Thread(new Runnable() {
                public void run() { proc.DOWNLOADPROC(null, 0, user); }
            }).start();
        }
        return handle;
    }

    public static synchronized boolean BASS_StreamFree(int handle) {
        Stream s = streams.remove(handle);
        if (s == null) return done(BASS_ERROR_HANDLE);
        s.handler.removeCallbacks(s.endCheck);
        return done(BASS_OK);
    }

    public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = streams.get(handle);
        if (s == null) return fail(BASS_ERROR_HANDLE);
        // Real BASS also offers position, stall, free and other sync types; this stub accepts only
        // END.
        if (type != BASS_SYNC_END) return fail(BASS_ERROR_NOTAVAIL);
        done(BASS_OK);
        s.endSyncs.add(new Object[]{nextHandle, proc, user});
        return nextHandle++;
    }

    public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = streams.get(handle);
        if (s == null) return done(BASS_ERROR_HANDLE);
        s.pos = restart ? 0 : position(s);
        s.state = BASS_ACTIVE_PLAYING;
        s.startClock = SystemClock.uptimeMillis();
        schedule(s);
        return done(BASS_OK);
    }

    public static synchronized boolean BASS_ChannelPause(int handle) {
        Stream s = streams.get(handle);
        if (s == null) return done(BASS_ERROR_HANDLE);
        update(s);
        if (s.state != BASS_ACTIVE_PLAYING) return done(BASS_ERROR_NOPLAY);
        s.pos = position(s);
        s.state = BASS_ACTIVE_PAUSED;
        s.handler.removeCallbacks(s.endCheck);
        return done(BASS_OK);
    }

    public static synchronized boolean BASS_ChannelStop(int handle) {
        Stream s = streams.get(handle);
        if (s == null) return done(BASS_ERROR_HANDLE);
        s.pos = position(s);
        s.state = BASS_ACTIVE_STOPPED;
        s.handler.removeCallbacks(s.endCheck);
        return done(BASS_OK);
    }

    public static synchronized int BASS_ChannelIsActive(int handle) {
        Stream s = streams.get(handle);
        // Never returns BASS_ACTIVE_STALLED, which real BASS reports when a URL stream runs out of
        // downloaded data, because the whole body is fetched before the stream exists.
        if (s == null) { fail(BASS_ERROR_HANDLE); return BASS_ACTIVE_STOPPED; }
        update(s);
        done(BASS_OK);
        return s.state;
    }

    /** Only BASS_POS_BYTE (0) is modelled for the length and position calls. */
    public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
        Stream s = streams.get(handle);
        if (s == null) { fail(BASS_ERROR_HANDLE); return -1; }
        done(BASS_OK);
        return s.length;
    }

    public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
        Stream s = streams.get(handle);
        if (s == null) { fail(BASS_ERROR_HANDLE); return -1; }
        update(s);
        done(BASS_OK);
        return position(s);
    }

    public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Stream s = streams.get(handle);
        if (s == null) return done(BASS_ERROR_HANDLE);
        if (pos < 0 || pos > s.length) return done(BASS_ERROR_POSITION);
        s.pos = pos - pos % (s.chans * 2);
        s.startClock = SystemClock.uptimeMillis();
        if (s.state == BASS_ACTIVE_PLAYING) schedule(s);
        return done(BASS_OK);
    }

    public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Stream s = streams.get(handle);
        if (s == null) { fail(BASS_ERROR_HANDLE); return -1; }
        done(BASS_OK);
        return pos / (double) (s.rate * s.chans * 2);
    }

    public static synchronized long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        Stream s = streams.get(handle);
        if (s == null) { fail(BASS_ERROR_HANDLE); return -1; }
        done(BASS_OK);
        return (long) Math.floor(pos * s.rate) * s.chans * 2;
    }

    /**
     * Modes: BASS_FILEPOS_END (2) = file size; for URL streams BASS_FILEPOS_DOWNLOAD (1) = bytes
     * downloaded and BASS_FILEPOS_BUFFER (5) = downloaded bytes the decoder has not read yet (it
     * reads the first frame when the stream is created, then on in step with the position).
     */
    public static synchronized long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = streams.get(handle);
        if (s == null) { fail(BASS_ERROR_HANDLE); return -1; }
        long read = s.firstFrameEnd + (s.downloaded - s.firstFrameEnd) * position(s) / s.length;
        // Other modes, such as BASS_FILEPOS_CURRENT (0), which real BASS supports, fall through to
        // -1 and BASS_ERROR_NOTAVAIL.
        long value = mode == BASS_FILEPOS_END ? s.fileSize : mode == BASS_FILEPOS_DOWNLOAD ? s.downloaded
                : mode == BASS_FILEPOS_BUFFER && s.downloaded >= 0 ? s.downloaded - read : -1;
        if (value < 0) { fail(BASS_ERROR_NOTAVAIL); return -1; }
        done(BASS_OK);
        return value;
    }

    private static int add(Stream s) {
        s.handle = nextHandle++;
        streams.put(s.handle, s);
        done(BASS_OK);
        return s.handle;
    }

    /** Byte position now: while playing it grows with the clock, whole sample frames, never past the length. */
    private static long position(Stream s) {
        if (s.state != BASS_ACTIVE_PLAYING) return s.pos;
        long played = (SystemClock.uptimeMillis() - s.startClock) * s.rate / 1000 * s.chans * 2;
        return Math.min(s.length, s.pos + played);
    }

    private static void schedule(Stream s) {
        s.handler.removeCallbacks(s.endCheck);
        long bytesPerSecond = s.rate * s.chans * 2L;
        long remaining = s.length - position(s);
        s.handler.postDelayed(s.endCheck, (remaining * 1000 + bytesPerSecond - 1) / bytesPerSecond);
    }

    /** At the end the position stays exactly at the length, the channel stops and each END sync is called once. */
    private static void update(Stream s) {
        if (s.state != BASS_ACTIVE_PLAYING || position(s) < s.length) return;
        s.pos = s.length;
        s.state = BASS_ACTIVE_STOPPED;
        s.handler.removeCallbacks(s.endCheck);
        // The sync runs under the class lock, on the main thread from the scheduled check or on
        // whichever thread calls IsActive, GetPosition or Pause, whereas real BASS calls sync
        // procedures from its own update thread.
        for (Object[] sync : s.endSyncs)
            ((SYNCPROC) sync[1]).SYNCPROC((Integer) sync[0], s.handle, 0, sync[2]);
    }

    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},  // MPEG-1 Layer III
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};     // MPEG-2/2.5 Layer III
    private static final int[] RATES = {44100, 48000, 32000};

    /** Reads an MP3 (Layer III) by content: skips an ID3v2 tag, then walks the frame headers to count the samples. */
    private static Stream probe(byte[] d) {
        int p = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3')
            p = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f)) + ((d[5] & 0x10) != 0 ? 10 : 0);
        Stream s = null;
        long samples = 0;
        while (p + 4 <= d.length) {
            int version = (d[p + 1] >> 3) & 3, bitrate = (d[p + 2] >> 4) & 15, rate = (d[p + 2] >> 2) & 3;
            if ((d[p] & 0xff) != 0xff || (d[p + 1] & 0xe0) != 0xe0 || version == 1 || ((d[p + 1] >> 1) & 3) != 1
                    || bitrate == 0 || bitrate == 15 || rate == 3) {
                p++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int sampleRate = RATES[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int frameLength = (mpeg1 ? 144 : 72) * BITRATES[mpeg1 ? 0 : 1][bitrate] * 1000 / sampleRate + ((d[p + 2] >> 1) & 1);
            if (p + frameLength > d.length) break;
            if (s == null) {
                s = new Stream();
                s.firstFrameEnd = p + frameLength;
                s.rate = sampleRate;
                s.chans = ((d[p + 3] >> 6) & 3) == 3 ? 1 : 2;
            }
            samples += mpeg1 ? 1152 : 576;
            p += frameLength;
        }
        if (s != null) s.length = samples * s.chans * 2;
        return s;
    }
}
