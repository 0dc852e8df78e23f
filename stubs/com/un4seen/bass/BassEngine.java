/*
 * Engine behind the BASS, BASS_FX and BASSmix stand-ins (BASS is not served by any package
 * registry). It keeps every channel's state under one lock and runs an update thread that moves
 * playing channels forward with the wall clock, runs attribute slides and calls the syncs, as
 * BASS's own update thread does. Output positions are counted in 16-bit PCM bytes at the source's
 * rate and channel count. No device output: nothing is heard.
 */
package com.un4seen.bass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

final class BassEngine {
    static final int OK = 0;
    static final int ERROR_FILEOPEN = 2;
    static final int ERROR_HANDLE = 5;
    static final int ERROR_POSITION = 7;
    static final int ERROR_INIT = 8;
    static final int ERROR_ALREADY = 14;
    static final int ERROR_ILLTYPE = 19;
    static final int ERROR_ILLPARAM = 20;
    static final int ERROR_NOPLAY = 24;
    static final int ERROR_NOTFILE = 27;
    static final int ERROR_NONET = 32;
    static final int ERROR_NOTAVAIL = 37;
    static final int ERROR_DECODE = 38;
    static final int ERROR_TIMEOUT = 40;
    static final int ERROR_FILEFORM = 41;
    static final int ERROR_ENDED = 45;

    private static final int STOPPED = 0, PLAYING = 1, STALLED = 2, PAUSED = 3;
    private static final int FILE = 0, MIXER = 1, TEMPO = 2;
    private static final int ATTRIB_FREQ = 1;
    private static final int CONFIG_NET_TIMEOUT = 11;
    private static final int CONFIG_ANDROID_SESSIONID = 62;
    private static final int LEVEL_MONO = 1, LEVEL_STEREO = 2, LEVEL_RMS = 4;
    private static final int DATA_FLOAT = 0x40000000;
    private static final int PROBE_BYTES = 65536;

    private static final Object LOCK = new Object();
    private static final ThreadLocal<Integer> ERROR = ThreadLocal.withInitial(() -> OK);
    private static final Map<Integer, Chan> chans = new HashMap<>();
    private static final Map<Integer, Fx> fxs = new HashMap<>();
    private static final Map<Integer, Integer> config = new HashMap<>();
    /** Sync calls waiting for the update thread. */
    private static final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private static final Logger tagLogger = Logger.getLogger("org.jaudiotagger");
    private static boolean initialized;
    private static int nextHandle = 1;
    private static Thread updater;

    static {
        tagLogger.setLevel(Level.OFF);
    }

    private BassEngine() {
    }

    private static final class Sync {
        final int handle, type, flags;
        final long param;
        final BASS.SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, long param, BASS.SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type & 0xFFFF;
            this.flags = type & 0xFFFF0000;
            this.param = param;
            this.proc = proc;
            this.user = user;
        }
    }

    private static final class Slide {
        final float from, to;
        final long start, duration;

        Slide(float from, float to, long duration) {
            this.from = from;
            this.to = to;
            this.start = System.nanoTime();
            this.duration = duration;
        }
    }

    private static final class Fx {
        final int handle, type;
        final Chan chan;
        final Class<?> params;
        final Map<Integer, Object> values = new HashMap<>();

        Fx(int handle, Chan chan, int type, Class<?> params) {
            this.handle = handle;
            this.chan = chan;
            this.type = type;
            this.params = params;
        }
    }

    /** The file behind a stream: PCM WAV data is read and converted, other formats only have a length. */
    private static final class Media {
        final File file;
        final Download download;
        int freq = 44100, chans = 2, bits = 16, format = 1;
        boolean pcm;
        long dataOffset, dataSize = -1;
        double seconds = -1;
        RandomAccessFile raf;

        Media(File file, Download download) {
            this.file = file;
            this.download = download;
        }

        int srcFrameBytes() {
            return chans * bits / 8;
        }

        /** Source bytes of the file there are now: a download grows while it runs. */
        long fileBytes() {
            return download != null ? download.received : file.length();
        }

        boolean complete() {
            return download == null || download.complete;
        }

        long outLength() {
            if (pcm) {
                long size = dataSize >= 0 ? dataSize : complete() ? fileBytes() - dataOffset : -1;
                return size < 0 ? -1 : size / srcFrameBytes() * chans * 2;
            }
            return seconds < 0 ? -1 : (long) Math.floor(seconds * freq) * chans * 2;
        }

        /** Output bytes that can be read now. */
        long availableOut() {
            if (!pcm) {
                return complete() ? outLength() : 0;
            }
            long size = Math.max(0, fileBytes() - dataOffset);
            if (dataSize >= 0) size = Math.min(size, dataSize);
            return size / srcFrameBytes() * chans * 2;
        }

        /** Reads frames from frame on as interleaved floats; formats without PCM read as silence. */
        int read(long frame, float[] out, int frames) throws IOException {
            long total = availableOut() / (chans * 2);
            int n = (int) Math.max(0, Math.min(frames, total - frame));
            if (n == 0) return 0;
            // Media that is not PCM or float WAV gives zero samples here, whereas BASS decodes
            // formats such as MP3 and OGG.
            if (!pcm) {
                Arrays.fill(out, 0, n * chans, 0f);
                return n;
            }
            int fb = srcFrameBytes();
            byte[] raw = new byte[n * fb];
            if (raf == null) raf = new RandomAccessFile(file, "r");
            raf.seek(dataOffset + frame * fb);
            raf.readFully(raw);
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n * chans; i++) {
                float v;
                if (format == 3) {
                    v = bits == 64 ? (float) b.getDouble() : b.getFloat();
                } else if (bits == 8) {
                    v = ((b.get() & 0xFF) - 128) / 128f;
                } else if (bits == 16) {
                    v = b.getShort() / 32768f;
                } else if (bits == 24) {
                    int s = (b.get() & 0xFF) | ((b.get() & 0xFF) << 8) | (b.get() << 16);
                    v = s / 8388608f;
                } else {
                    v = b.getInt() / 2147483648f;
                }
                out[i] = v;
            }
            return n;
        }

        void close() {
            try {
                if (raf != null) raf.close();
            } catch (IOException ignored) {
            }
            raf = null;
            if (download != null) {
                download.cancelled = true;
                file.delete();
            }
        }
    }

    /** Downloads a URL into a temporary file, handing each block to the DOWNLOADPROC as BASS does. */
    private static final class Download implements Runnable {
        final HttpURLConnection connection;
        final File file;
        final BASS.DOWNLOADPROC proc;
        final Object user;
        final long contentLength;
        volatile long received;
        volatile boolean complete, cancelled;
        Media media;

        Download(HttpURLConnection connection, File file, BASS.DOWNLOADPROC proc, Object user) {
            this.connection = connection;
            this.file = file;
            this.proc = proc;
            this.user = user;
            this.contentLength = connection.getContentLengthLong();
        }

        @Override
        public void run() {
            byte[] buffer = new byte[PROBE_BYTES];
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                int n;
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    out.flush();
                    synchronized (this) {
                        received += n;
                        notifyAll();
                    }
                    if (proc != null) {
                        ByteBuffer block = ByteBuffer.allocateDirect(n);
                        block.put(buffer, 0, n).flip();
                        proc.DOWNLOADPROC(block, n, user);
                    }
                }
            } catch (IOException ignored) {
                // the stream ends where the data ends, as a broken download does in BASS
            } finally {
                connection.disconnect();
                synchronized (this) {
                    complete = true;
                    notifyAll();
                }
                Media m = media;
                if (m != null && !m.pcm && !cancelled) {
                    synchronized (LOCK) {
                        probeTags(m, file);
                    }
                }
                if (proc != null && !cancelled) proc.DOWNLOADPROC(null, 0, user);
            }
        }
    }

    private static final class Chan {
        final int handle, kind, flags, freq, chans;
        Media media;
        Chan source;
        boolean freeSource;
        final List<Chan> sources = new ArrayList<>();
        Chan mixer;
        long pos;
        int state = STOPPED;
        boolean ended, stalled;
        long lastTick;
        final Map<Integer, Float> attribs = new HashMap<>();
        final Map<Integer, Slide> slides = new HashMap<>();
        final List<Sync> syncs = new ArrayList<>();

        Chan(int kind, int flags, int freq, int chans) {
            this.handle = nextHandle++;
            this.kind = kind;
            this.flags = flags;
            this.freq = freq;
            this.chans = chans;
        }

        boolean decode() {
            return (flags & BASS.BASS_STREAM_DECODE) != 0;
        }

        int frameBytes() {
            return chans * 2;
        }

        long bytes(double seconds) {
            return (long) Math.floor(seconds * freq) * frameBytes();
        }

        double seconds(long bytes) {
            return bytes / (double) (freq * frameBytes());
        }

        long length() {
            if (kind == FILE) return media.outLength();
            if (kind == TEMPO) return source.length();
            return -1;
        }

        long position() {
            return kind == TEMPO ? source.position() : pos;
        }

        boolean isEnded() {
            if (kind == FILE) {
                long len = length();
                return len >= 0 && pos >= len;
            }
            if (kind == TEMPO) return source.isEnded();
            return ended;
        }
    }

    // ---- errors, init, config ----

    static void setError(int code) {
        ERROR.set(code);
    }

    static int error() {
        return ERROR.get();
    }

    static boolean ok(int code) {
        setError(code);
        return code == OK;
    }

    private static int fail(int code) {
        setError(code);
        return 0;
    }

    private static long failLong(int code) {
        setError(code);
        return -1;
    }

    static int requireInit() {
        synchronized (LOCK) {
            return initialized ? OK : ERROR_INIT;
        }
    }

    /**
     * The freq argument is ignored and no output device is opened here, whereas BASS_Init opens
     * the device at that output rate.
     */
    static boolean init(int freq) {
        synchronized (LOCK) {
            if (initialized) return ok(ERROR_ALREADY);
            initialized = true;
            Thread thread = new Thread(BassEngine::updateLoop, "BASS update");
            thread.setDaemon(true);
            updater = thread;
            thread.start();
            return ok(OK);
        }
    }

    static boolean free() {
        synchronized (LOCK) {
            if (!initialized) return ok(ERROR_INIT);
            for (Chan c : chans.values()) {
                if (c.media != null) c.media.close();
            }
            chans.clear();
            fxs.clear();
            initialized = false;
            updater = null;
            return ok(OK);
        }
    }

    static int getConfig(int option) {
        synchronized (LOCK) {
            if (option == CONFIG_ANDROID_SESSIONID) {
                // no output track exists without a device
                setError(OK);
                return 0;
            }
            Integer value = config.get(option);
            // An option that was never set gives -1 with an error here, whereas BASS_GetConfig
            // returns the default value of any valid option.
            if (value == null) return (int) failLong(ERROR_ILLPARAM);
            setError(OK);
            return value;
        }
    }

    static boolean setConfig(int option, int value) {
        synchronized (LOCK) {
            // Any option number is stored here, where BASS_SetConfig rejects an option it does not
            // know.
            config.put(option, value);
            return ok(OK);
        }
    }

    /** The add-on decoders the app loads; this engine reads their formats itself. */
    private static final List<String> PLUGINS = Arrays.asList("libbass_aac.so", "libbass_ape.so", "libbass_mpc.so",
            "libbassflac.so", "libbassopus.so", "libbasswv.so", "libbassalac.so", "libbasshls.so");

    static int pluginLoad(String file) {
        // a known add-on loads by its name, with or without a folder, and gets its handle
        int i = file == null ? -1 : PLUGINS.indexOf(new File(file).getName());
        // Nothing is loaded: a known name gets a handle even when no such file exists, where
        // BASS_PluginLoad fails when it cannot load the library.
        if (i < 0) return fail(file != null && new File(file).isFile() ? ERROR_FILEFORM : ERROR_FILEOPEN);
        setError(OK);
        return 0x10000 + i;
    }

    // ---- stream creation ----

    static int createFile(String path, int flags) {
        synchronized (LOCK) {
            if (!initialized) return fail(ERROR_INIT);
            if (path == null) return fail(ERROR_FILEOPEN);
            File f = new File(path);
            if (!f.isFile() || !f.canRead()) return fail(ERROR_FILEOPEN);
            Media m = new Media(f, null);
            int code = probe(m, f);
            if (code != OK) return fail(code);
            return add(new Chan(FILE, flags, m.freq, m.chans), m);
        }
    }

    static int musicLoad(String path) {
        synchronized (LOCK) {
            if (!initialized) return fail(ERROR_INIT);
            if (path == null || !new File(path).isFile()) return fail(ERROR_FILEOPEN);
            // tracker module formats have no decoder here
            return fail(ERROR_FILEFORM);
        }
    }

    static int createUrl(String url, int flags, BASS.DOWNLOADPROC proc, Object user) {
        if (requireInit() != OK) return fail(ERROR_INIT);
        Integer configured;
        synchronized (LOCK) {
            configured = config.get(CONFIG_NET_TIMEOUT);
        }
        int timeout = configured != null && configured > 0 ? configured : 5000;
        Download download;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                connection.disconnect();
                return fail(ERROR_FILEOPEN);
            }
            download = new Download(connection, File.createTempFile("bass", ".stream"), proc, user);
        } catch (IOException | ClassCastException | IllegalArgumentException e) {
            return fail(ERROR_NONET);
        }
        Thread thread = new Thread(download, "BASS download");
        thread.setDaemon(true);
        thread.start();
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (download) {
            while (!download.complete && download.received < PROBE_BYTES) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) break;
                try {
                    download.wait(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (download.received == 0 && !download.complete) {
            download.cancelled = true;
            download.file.delete();
            return fail(ERROR_TIMEOUT);
        }
        synchronized (LOCK) {
            Media m = new Media(download.file, download);
            download.media = m;
            int code = probe(m, download.file);
            if (code != OK && download.complete) {
                m.close();
                return fail(code);
            }
            return add(new Chan(FILE, flags, m.freq, m.chans), m);
        }
    }

    private static int add(Chan c, Media m) {
        c.media = m;
        chans.put(c.handle, c);
        setError(OK);
        return c.handle;
    }

    /** Reads the format: the RIFF header of PCM WAV, else the audio header through jaudiotagger. */
    private static int probe(Media m, File f) {
        byte[] head = new byte[PROBE_BYTES];
        int n = 0;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            int r;
            while (n < head.length && (r = in.read(head, n, head.length - n)) > 0) n += r;
        } catch (IOException e) {
            return ERROR_FILEOPEN;
        }
        if (parseWav(m, ByteBuffer.wrap(head, 0, n).order(ByteOrder.LITTLE_ENDIAN), n)) return OK;
        if (m.download != null && !m.download.complete) {
            // a partial download: give the reader a file of the announced size holding what has come
            File partial = null;
            try {
                partial = File.createTempFile("bass", ".probe");
                try (RandomAccessFile out = new RandomAccessFile(partial, "rw")) {
                    out.write(head, 0, n);
                    if (m.download.contentLength > n) out.setLength(m.download.contentLength);
                }
                return probeTags(m, partial);
            } catch (IOException e) {
                return ERROR_FILEFORM;
            } finally {
                if (partial != null) partial.delete();
            }
        }
        return probeTags(m, f);
    }

    private static boolean parseWav(Media m, ByteBuffer b, int n) {
        if (n < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return false; // RIFF, WAVE
        int off = 12;
        boolean fmt = false;
        while (off + 8 <= n) {
            int id = b.getInt(off);
            long size = b.getInt(off + 4) & 0xFFFFFFFFL;
            if (id == 0x20746d66 && off + 24 <= n) { // "fmt "
                int format = b.getShort(off + 8) & 0xFFFF;
                if (format == 0xFFFE && off + 34 <= n) format = b.getShort(off + 32) & 0xFFFF;
                m.format = format;
                m.chans = b.getShort(off + 10) & 0xFFFF;
                m.freq = b.getInt(off + 12);
                m.bits = b.getShort(off + 22) & 0xFFFF;
                fmt = true;
            } else if (id == 0x61746164) { // "data"
                if (!fmt || m.chans <= 0 || m.freq <= 0) return false;
                boolean supported = (m.format == 1 && (m.bits == 8 || m.bits == 16 || m.bits == 24 || m.bits == 32))
                        || (m.format == 3 && (m.bits == 32 || m.bits == 64));
                if (!supported) return false;
                m.dataOffset = off + 8;
                m.dataSize = size == 0 || size == 0xFFFFFFFFL ? -1 : size;
                m.pcm = true;
                return true;
            }
            off += 8 + size + (size & 1);
        }
        return false;
    }

    private static int probeTags(Media m, File f) {
        try {
            AudioFile audio;
            try {
                audio = AudioFileIO.readMagic(f);
            } catch (Exception e) {
                audio = AudioFileIO.read(f);
            }
            AudioHeader header = audio.getAudioHeader();
            double seconds = header.getPreciseTrackLength();
            if (seconds <= 0) return ERROR_FILEFORM;
            m.seconds = seconds;
            if (header.getSampleRateAsNumber() > 0) m.freq = header.getSampleRateAsNumber();
            m.chans = channelCount(header.getChannels());
            return OK;
        } catch (Exception | NoClassDefFoundError e) {
            return ERROR_FILEFORM;
        }
    }

    private static int channelCount(String channels) {
        if (channels == null) return 2;
        try {
            return Math.max(1, Integer.parseInt(channels.trim()));
        } catch (NumberFormatException e) {
            return channels.toLowerCase().contains("mono") ? 1 : 2;
        }
    }

    static int createTempo(int handle, int flags) {
        synchronized (LOCK) {
            Chan source = chans.get(handle);
            if (source == null) return fail(ERROR_HANDLE);
            if (!source.decode()) return fail(ERROR_DECODE);
            Chan tempo = new Chan(TEMPO, flags, source.freq, source.chans);
            tempo.source = source;
            tempo.freeSource = (flags & BASS_FX.BASS_FX_FREESOURCE) != 0;
            chans.put(tempo.handle, tempo);
            setError(OK);
            return tempo.handle;
        }
    }

    static int createMixer(int freq, int chanCount, int flags) {
        synchronized (LOCK) {
            if (!initialized) return fail(ERROR_INIT);
            if (freq <= 0 || chanCount <= 0) return fail(ERROR_ILLPARAM);
            Chan mixer = new Chan(MIXER, flags, freq, chanCount);
            chans.put(mixer.handle, mixer);
            setError(OK);
            return mixer.handle;
        }
    }

    static boolean mixerAdd(int mixerHandle, int handle) {
        synchronized (LOCK) {
            Chan mixer = chans.get(mixerHandle);
            Chan source = chans.get(handle);
            if (mixer == null || mixer.kind != MIXER || source == null) return ok(ERROR_HANDLE);
            if (!source.decode()) return ok(ERROR_DECODE);
            if (source.mixer != null) return ok(ERROR_ALREADY);
            source.mixer = mixer;
            mixer.sources.add(source);
            mixer.ended = false;
            return ok(OK);
        }
    }

    static boolean mixerRemove(int handle) {
        synchronized (LOCK) {
            Chan source = chans.get(handle);
            if (source == null || source.mixer == null) return ok(ERROR_HANDLE);
            source.mixer.sources.remove(source);
            source.mixer = null;
            return ok(OK);
        }
    }

    static boolean free(int handle, boolean music) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            // no tracker module is ever loaded, so no handle is a music handle
            if (c == null || music) return ok(ERROR_HANDLE);
            release(c);
            return ok(OK);
        }
    }

    private static void release(Chan c) {
        chans.remove(c.handle);
        if (c.mixer != null) c.mixer.sources.remove(c);
        for (Chan s : c.sources) s.mixer = null;
        if (c.media != null) c.media.close();
        fxs.values().removeIf(fx -> fx.chan == c);
        if (c.kind == TEMPO && c.freeSource && chans.containsKey(c.source.handle)) release(c.source);
    }

    // ---- playback ----

    static boolean play(int handle, boolean restart) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return ok(ERROR_HANDLE);
            if (c.decode()) return ok(ERROR_DECODE);
            if (restart) seek(c, 0);
            c.state = PLAYING;
            c.lastTick = System.nanoTime();
            return ok(OK);
        }
    }

    static boolean pause(int handle) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return ok(ERROR_HANDLE);
            if (c.decode()) return ok(ERROR_DECODE);
            if (c.state == PAUSED) return ok(ERROR_ALREADY);
            if (c.state != PLAYING) return ok(ERROR_NOPLAY);
            c.state = PAUSED;
            return ok(OK);
        }
    }

    static int isActive(int handle) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return fail(ERROR_HANDLE);
            setError(OK);
            if (c.decode()) return c.isEnded() ? STOPPED : PLAYING;
            if (c.state == PLAYING && stalled(c)) return STALLED;
            return c.state;
        }
    }

    private static boolean stalled(Chan c) {
        if (c.kind == FILE) return c.stalled;
        if (c.kind == TEMPO) return stalled(c.source);
        for (Chan s : c.sources) if (stalled(s)) return true;
        return false;
    }

    static long length(int handle, int mode) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null) return failLong(ERROR_HANDLE);
            long len = c.length();
            if ((mode & 0xFF) != BASS.BASS_POS_BYTE || len < 0) return failLong(ERROR_NOTAVAIL);
            setError(OK);
            return len;
        }
    }

    static long position(int handle, int mode) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return failLong(ERROR_HANDLE);
            if ((mode & 0xFF) != BASS.BASS_POS_BYTE) return failLong(ERROR_NOTAVAIL);
            setError(OK);
            return c.position();
        }
    }

    static boolean setPosition(int handle, long pos, int mode) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return ok(ERROR_HANDLE);
            if ((mode & 0xFF) != BASS.BASS_POS_BYTE) return ok(ERROR_NOTAVAIL);
            long len = c.length();
            if (pos < 0 || (len >= 0 && pos > len)) return ok(ERROR_POSITION);
            seek(c, pos);
            c.lastTick = System.nanoTime();
            return ok(OK);
        }
    }

    private static void seek(Chan c, long pos) {
        if (c.kind == TEMPO) {
            seek(c.source, pos);
        } else {
            c.pos = pos - pos % c.frameBytes();
            c.ended = false;
        }
    }

    static double bytesToSeconds(int handle, long pos) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null) return failLong(ERROR_HANDLE);
            setError(OK);
            return c.seconds(pos);
        }
    }

    static long secondsToBytes(int handle, double seconds) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null) return failLong(ERROR_HANDLE);
            if (seconds < 0) return failLong(ERROR_ILLPARAM);
            setError(OK);
            return c.bytes(seconds);
        }
    }

    static boolean getInfo(int handle, BASS.BASS_CHANNELINFO info) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null) return ok(ERROR_HANDLE);
            // Only freq is filled in here; BASS_ChannelGetInfo also fills chans, flags, ctype and
            // the other fields.
            info.freq = c.freq;
            return ok(OK);
        }
    }

    static long filePosition(int handle, int mode) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return failLong(ERROR_HANDLE);
            if (c.kind != FILE) return failLong(ERROR_NOTFILE);
            Media m = c.media;
            long value;
            switch (mode) {
                case 0: // current
                    long len = c.length();
                    // For non-WAV media the current file position is estimated from the share of
                    // the length played, whereas BASS reports where its decoder has read to. With
                    // 1,000,000 of 4,000,000 output bytes played and 2,000,000 file bytes,
                    // 2,000,000 * 1,000,000 / 4,000,000 gives 500,000.
                    value = m.pcm ? m.dataOffset + c.pos / c.frameBytes() * m.srcFrameBytes()
                            : len > 0 ? m.fileBytes() * c.pos / len : 0;
                    break;
                case 1: // downloaded
                case BASS.BASS_FILEPOS_BUFFER:
                    value = m.fileBytes();
                    break;
                case BASS.BASS_FILEPOS_END:
                    value = m.download == null ? m.fileBytes()
                            : m.download.contentLength >= 0 ? m.download.contentLength
                            : m.download.complete ? m.download.received : -1;
                    break;
                case 3: // start of the audio data
                    value = m.pcm ? m.dataOffset : 0;
                    break;
                default:
                    value = -1;
            }
            if (value < 0) return failLong(ERROR_NOTAVAIL);
            setError(OK);
            return value;
        }
    }

    // ---- sample data ----

    static int getData(int handle, ByteBuffer buffer, int length) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return (int) failLong(ERROR_HANDLE);
            try {
                int base = buffer.position();
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                if ((length & 0x80000000) != 0) {
                    int size = 256 << (length & 7);
                    float[] samples = new float[size * c.chans];
                    int got = readFrames(c, samples, size);
                    if (got == 0 && c.isEnded()) return (int) failLong(ERROR_ENDED);
                    float[] magnitudes = fft(samples, c.chans, size);
                    int count = Math.min(magnitudes.length, (out.capacity() - base) / 4);
                    for (int i = 0; i < count; i++) out.putFloat(base + i * 4, magnitudes[i]);
                    consume(c, got);
                    setError(OK);
                    return got * c.frameBytes();
                }
                if (length == 0) {
                    setError(OK);
                    return 0;
                }
                boolean asFloat = (length & DATA_FLOAT) != 0;
                int sampleBytes = asFloat ? 4 : 2;
                int bytes = Math.min(length & 0x0FFFFFFF, out.capacity() - base);
                int frames = bytes / (sampleBytes * c.chans);
                float[] samples = new float[frames * c.chans];
                int got = readFrames(c, samples, frames);
                if (got == 0 && c.isEnded()) return (int) failLong(ERROR_ENDED);
                for (int i = 0; i < got * c.chans; i++) {
                    float v = Math.max(-1f, Math.min(1f, samples[i]));
                    if (asFloat) out.putFloat(base + i * 4, v);
                    else out.putShort(base + i * 2, (short) Math.round(v * 32767f));
                }
                consume(c, got);
                setError(OK);
                return got * c.chans * sampleBytes;
            } catch (IOException e) {
                return (int) failLong(ERROR_FILEOPEN);
            }
        }
    }

    static boolean getLevel(int handle, float[] levels, float length, int flags) {
        synchronized (LOCK) {
            tick();
            Chan c = chans.get(handle);
            if (c == null) return ok(ERROR_HANDLE);
            if (length <= 0 || length > 1) return ok(ERROR_ILLPARAM);
            int frames = Math.max(1, (int) (length * c.freq));
            float[] samples = new float[frames * c.chans];
            int got;
            try {
                got = readFrames(c, samples, frames);
            } catch (IOException e) {
                return ok(ERROR_FILEOPEN);
            }
            if (got == 0 && c.isEnded()) return ok(ERROR_ENDED);
            boolean rms = (flags & LEVEL_RMS) != 0;
            int outputs = (flags & LEVEL_MONO) != 0 ? 1 : (flags & LEVEL_STEREO) != 0 ? 2 : c.chans;
            for (int o = 0; o < outputs && o < levels.length; o++) {
                double sum = 0, peak = 0;
                int count = 0;
                for (int i = 0; i < got; i++) {
                    for (int ch = 0; ch < c.chans; ch++) {
                        boolean mine = outputs == 1 || (outputs == 2 ? Math.min(ch, 1) == o
                                || (c.chans == 1) : ch == o);
                        if (!mine) continue;
                        double v = Math.abs(samples[i * c.chans + ch]);
                        sum += v * v;
                        peak = Math.max(peak, v);
                        count++;
                    }
                }
                levels[o] = (float) (rms ? (count == 0 ? 0 : Math.sqrt(sum / count)) : peak);
            }
            consume(c, got);
            return ok(OK);
        }
    }

    /** A decoding channel moves on by what was read from it; a playing one only by the clock. */
    private static void consume(Chan c, int frames) {
        if (c.decode() && frames > 0) advance(c, c.seconds((long) frames * c.frameBytes()));
    }

    private static int readFrames(Chan c, float[] out, int frames) throws IOException {
        if (c.kind == FILE) return c.media.read(c.pos / c.frameBytes(), out, frames);
        if (c.kind == TEMPO) return readFrames(c.source, out, frames);
        Arrays.fill(out, 0, frames * c.chans, 0f);
        if (c.ended) return 0;
        for (Chan s : c.sources) {
            float[] part = new float[frames * s.chans];
            int n = readFrames(s, part, frames);
            for (int i = 0; i < n; i++) {
                // Source frames are added one for one with no rate conversion, and a source with
                // fewer channels repeats its own (a mono source feeds both sides of a stereo mixer
                // through ch % 1 = 0); BASSmix resamples each source to the mixer's rate.
                for (int ch = 0; ch < c.chans; ch++) out[i * c.chans + ch] += part[i * s.chans + ch % s.chans];
            }
        }
        for (int i = 0; i < frames * c.chans; i++) out[i] = Math.max(-1f, Math.min(1f, out[i]));
        return frames;
    }

    /** Magnitudes of a Hann-windowed FFT of the channels' mix: size / 2 values. */
    private static float[] fft(float[] samples, int chanCount, int size) {
        double[] re = new double[size], im = new double[size];
        for (int i = 0; i < size; i++) {
            double v = 0;
            for (int ch = 0; ch < chanCount; ch++) v += samples[i * chanCount + ch];
            re[i] = v / chanCount * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (size - 1)));
        }
        for (int i = 1, j = 0; i < size; i++) {
            int bit = size >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int len = 2; len <= size; len <<= 1) {
            double angle = -2 * Math.PI / len;
            for (int i = 0; i < size; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    int a = i + k, b = a + len / 2;
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
        float[] out = new float[size / 2];
        for (int i = 0; i < out.length; i++) out[i] = (float) (Math.hypot(re[i], im[i]) * 2 / size);
        return out;
    }

    // ---- attributes, syncs, effects ----

    private static float attribute(Chan c, int attrib) {
        Float value = c.attribs.get(attrib);
        if (value != null) return value;
        if (attrib == BASS.BASS_ATTRIB_VOL) return 1f;
        return attrib == ATTRIB_FREQ ? c.freq : 0f;
    }

    /** Sets an attribute now (time below 0) or slides it there over time milliseconds. */
    static boolean setAttribute(int handle, int attrib, float value, int time) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null) return ok(ERROR_HANDLE);
            boolean general = attrib == ATTRIB_FREQ || attrib == BASS.BASS_ATTRIB_VOL || attrib == BASS.BASS_ATTRIB_PAN;
            // BASS_ATTRIB_TEMPO_PITCH is accepted and stored but changes nothing in playback here,
            // whereas BASS_FX shifts the pitch.
            boolean tempo = attrib == BASS_FX.BASS_ATTRIB_TEMPO || attrib == BASS_FX.BASS_ATTRIB_TEMPO_PITCH;
            if (!general && !(tempo && c.kind == TEMPO)) return ok(ERROR_ILLTYPE);
            if (time < 0) {
                c.slides.remove(attrib);
                c.attribs.put(attrib, value);
            } else {
                c.slides.put(attrib, new Slide(attribute(c, attrib), value, time * 1_000_000L));
            }
            return ok(OK);
        }
    }

    static int setSync(int handle, int type, long param, BASS.SYNCPROC proc, Object user) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null) return fail(ERROR_HANDLE);
            int kind = type & 0xFFFF;
            // Only position, end and slide syncs are accepted; other BASS sync types such as
            // BASS_SYNC_STALL, BASS_SYNC_META and BASS_SYNC_FREE fail here with
            // BASS_ERROR_ILLTYPE.
            if (proc == null || (kind != BASS.BASS_SYNC_POS && kind != BASS.BASS_SYNC_END && kind != BASS.BASS_SYNC_SLIDE)) {
                return fail(ERROR_ILLTYPE);
            }
            Sync sync = new Sync(nextHandle++, type, param, proc, user);
            c.syncs.add(sync);
            setError(OK);
            return sync.handle;
        }
    }

    static boolean removeSync(int handle, int sync) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null || !c.syncs.removeIf(s -> s.handle == sync)) return ok(ERROR_HANDLE);
            return ok(OK);
        }
    }

    private static Class<?> paramClass(int type) {
        switch (type) {
            case BASS.BASS_FX_DX8_ECHO: return BASS.BASS_DX8_ECHO.class;
            case BASS.BASS_FX_DX8_FLANGER: return BASS.BASS_DX8_FLANGER.class;
            case BASS.BASS_FX_DX8_REVERB: return BASS.BASS_DX8_REVERB.class;
            case BASS_FX.BASS_FX_BFX_VOLUME: return BASS_FX.BASS_BFX_VOLUME.class;
            case BASS_FX.BASS_FX_BFX_PEAKEQ: return BASS_FX.BASS_BFX_PEAKEQ.class;
            case BASS_FX.BASS_FX_BFX_DAMP: return BASS_FX.BASS_BFX_DAMP.class;
            case BASS_FX.BASS_FX_BFX_AUTOWAH: return BASS_FX.BASS_BFX_AUTOWAH.class;
            case BASS_FX.BASS_FX_BFX_COMPRESSOR2: return BASS_FX.BASS_BFX_COMPRESSOR2.class;
            case BASS_FX.BASS_FX_BFX_BQF: return BASS_FX.BASS_BFX_BQF.class;
            default: return null;
        }
    }

    /**
     * An effect here only keeps its parameters and no sample read from the channel passes through
     * it, whereas BASS applies the effect to the sound.
     */
    static int setFx(int handle, int type) {
        synchronized (LOCK) {
            Chan c = chans.get(handle);
            if (c == null) return fail(ERROR_HANDLE);
            Class<?> params = paramClass(type);
            if (params == null) return fail(ERROR_ILLTYPE);
            Fx fx = new Fx(nextHandle++, c, type, params);
            try {
                Object defaults = params.getDeclaredConstructor().newInstance();
                if (defaults instanceof BASS.BASS_DX8_ECHO) ((BASS.BASS_DX8_ECHO) defaults).fWetDryMix = 50f;
                if (defaults instanceof BASS.BASS_DX8_FLANGER) ((BASS.BASS_DX8_FLANGER) defaults).fDepth = 100f;
                if (defaults instanceof BASS_FX.BASS_BFX_VOLUME) ((BASS_FX.BASS_BFX_VOLUME) defaults).fVolume = 1f;
                // the peaking equalizer has no band until one is set
                if (type != BASS_FX.BASS_FX_BFX_PEAKEQ) fx.values.put(0, defaults);
            } catch (ReflectiveOperationException e) {
                return fail(ERROR_ILLTYPE);
            }
            fxs.put(fx.handle, fx);
            setError(OK);
            return fx.handle;
        }
    }

    static boolean removeFx(int handle, int fxHandle) {
        synchronized (LOCK) {
            Fx fx = fxs.get(fxHandle);
            if (fx == null || fx.chan.handle != handle) return ok(ERROR_HANDLE);
            fxs.remove(fxHandle);
            return ok(OK);
        }
    }

    /** Keeps a copy of the parameters (set) or copies the kept ones into params (get). */
    static boolean fxParameters(int fxHandle, Object params, boolean set) {
        synchronized (LOCK) {
            Fx fx = fxs.get(fxHandle);
            if (fx == null) return ok(ERROR_HANDLE);
            if (params == null || params.getClass() != fx.params) return ok(ERROR_ILLPARAM);
            int key = params instanceof BASS_FX.BASS_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
            try {
                if (set) {
                    Object copy = fx.params.getDeclaredConstructor().newInstance();
                    copyFields(params, copy);
                    fx.values.put(key, copy);
                } else {
                    Object kept = fx.values.get(key);
                    if (kept == null) return ok(ERROR_ILLPARAM);
                    copyFields(kept, params);
                }
            } catch (ReflectiveOperationException e) {
                return ok(ERROR_ILLPARAM);
            }
            return ok(OK);
        }
    }

    private static void copyFields(Object from, Object to) throws IllegalAccessException {
        for (Field f : from.getClass().getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) f.set(to, f.get(from));
        }
    }

    // ---- the update thread ----

    private static void updateLoop() {
        while (true) {
            synchronized (LOCK) {
                if (updater != Thread.currentThread()) return;
                tick();
            }
            Runnable call;
            while ((call = pending.poll()) != null) {
                try {
                    call.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Brings every playing channel and every slide up to now; called with LOCK held. */
    private static void tick() {
        long now = System.nanoTime();
        for (Chan c : new ArrayList<>(chans.values())) {
            if (!c.decode() && c.state == PLAYING) {
                double dt = (now - c.lastTick) / 1e9;
                c.lastTick = now;
                if (dt > 0) advance(c, dt);
                if (c.isEnded()) c.state = STOPPED;
            }
            Iterator<Map.Entry<Integer, Slide>> it = c.slides.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Slide> e = it.next();
                Slide s = e.getValue();
                float done = s.duration <= 0 ? 1f : Math.min(1f, (now - s.start) / (float) s.duration);
                c.attribs.put(e.getKey(), s.from + (s.to - s.from) * done);
                if (done >= 1f) {
                    it.remove();
                    fire(c, BASS.BASS_SYNC_SLIDE, Long.MIN_VALUE, Long.MAX_VALUE, e.getKey());
                }
            }
        }
    }

    private static void advance(Chan c, double seconds) {
        if (c.kind == FILE) {
            long len = c.length();
            long from = c.pos, to = from + c.bytes(seconds);
            c.stalled = false;
            if (!c.media.complete()) {
                long available = c.media.availableOut();
                if (to > available) {
                    to = Math.max(from, available - available % c.frameBytes());
                    c.stalled = true;
                }
            }
            if (len >= 0 && to > len) to = len;
            c.pos = to;
            fire(c, BASS.BASS_SYNC_POS, from, to, 0);
            if (len >= 0 && from < len && to >= len) fire(c, BASS.BASS_SYNC_END, Long.MIN_VALUE, Long.MAX_VALUE, 0);
        } else if (c.kind == TEMPO) {
            boolean wasEnded = c.isEnded();
            long from = c.position();
            // Only BASS_ATTRIB_TEMPO sets the speed, with a floor of 0.05: a tempo of -50 gives
            // 0.5 and -100 gives 0.05. BASS_ATTRIB_FREQ changes no channel's rate here, unlike
            // BASS, where it changes the playback rate.
            double speed = Math.max(0.05, 1 + attribute(c, BASS_FX.BASS_ATTRIB_TEMPO) / 100);
            advance(c.source, seconds * speed);
            fire(c, BASS.BASS_SYNC_POS, from, c.position(), 0);
            if (!wasEnded && c.isEnded()) fire(c, BASS.BASS_SYNC_END, Long.MIN_VALUE, Long.MAX_VALUE, 0);
        } else if (!c.ended) {
            boolean playing = false;
            for (Chan s : new ArrayList<>(c.sources)) {
                advance(s, seconds);
                playing |= !s.isEnded();
            }
            long from = c.pos;
            c.pos += c.bytes(seconds);
            fire(c, BASS.BASS_SYNC_POS, from, c.pos, 0);
            if (!playing && (c.flags & BASSmix.BASS_MIXER_END) != 0) {
                c.ended = true;
                fire(c, BASS.BASS_SYNC_END, Long.MIN_VALUE, Long.MAX_VALUE, 0);
            }
        }
    }

    /** Queues the channel's syncs of a type whose position lies in [from, to) for the update thread. */
    private static void fire(Chan c, int type, long from, long to, int data) {
        Iterator<Sync> it = c.syncs.iterator();
        while (it.hasNext()) {
            Sync s = it.next();
            if (s.type != type || (type == BASS.BASS_SYNC_POS && (s.param < from || s.param >= to))) continue;
            if ((s.flags & BASS.BASS_SYNC_ONETIME) != 0) it.remove();
            int channel = c.handle;
            // Every sync, with or without the BASS_SYNC_MIXTIME flag, runs later on the update
            // thread, whereas BASS calls a mixtime sync at once in the thread that triggers it.
            pending.add(() -> s.proc.SYNCPROC(s.handle, channel, data, s.user));
        }
    }
}
