/*
 * Stand-in for the BASS audio library (un4seen), because BASS is not served by any package
 * registry (the vendor ships a zip with native .so files). It keeps the real Java API the app
 * calls and stands in for the device engine: no sound is sent to a device. Streams are created
 * from files (PCM WAV is decoded for lengths and sample data; other formats get their length from
 * the served jaudiotagger library and read as silence) or from URLs (downloaded in the background
 * through the DOWNLOADPROC). Positions advance with a wall clock while a channel plays, syncs
 * fire from an update thread, attributes slide, effect parameters are kept (not applied to the
 * samples), and each call sets the error code read by BASS_ErrorGetCode. The engine is in
 * BassEngine.java.
 */
package com.un4seen.bass;

import java.nio.ByteBuffer;

public class BASS {
    public static final int BASS_ACTIVE_PLAYING = 1;

    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_PAN = 3;

    public static final int BASS_POS_BYTE = 0;

    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_BUFFER = 5;

    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_MUSIC_DECODE = BASS_STREAM_DECODE;
    public static final int BASS_MUSIC_PRESCAN = 0x20000;

    public static final int BASS_SYNC_POS = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_SLIDE = 5;
    public static final int BASS_SYNC_MIXTIME = 0x40000000;
    public static final int BASS_SYNC_ONETIME = 0x80000000;

    public static final int BASS_DATA_FFT256 = 0x80000000;
    public static final int BASS_DATA_FFT512 = 0x80000001;
    public static final int BASS_DATA_FFT1024 = 0x80000002;

    public static final int BASS_FX_DX8_ECHO = 3;
    public static final int BASS_FX_DX8_FLANGER = 4;
    public static final int BASS_FX_DX8_REVERB = 8;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
    }

    public static class BASS_DX8_ECHO {
        public float fWetDryMix;
    }

    public static class BASS_DX8_FLANGER {
        public float fDepth;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        return BassEngine.init(freq);
    }

    public static boolean BASS_Start() {
        return BassEngine.ok(BassEngine.requireInit());
    }

    public static boolean BASS_Free() {
        return BassEngine.free();
    }

    public static int BASS_GetVersion() {
        BassEngine.setError(BassEngine.OK);
        return 0x02041100;
    }

    public static int BASS_GetConfig(int option) {
        return BassEngine.getConfig(option);
    }

    public static boolean BASS_SetConfig(int option, int value) {
        return BassEngine.setConfig(option, value);
    }

    public static int BASS_ErrorGetCode() {
        return BassEngine.error();
    }

    public static int BASS_PluginLoad(String file, int flags) {
        return BassEngine.pluginLoad(file);
    }

    public static boolean BASS_PluginFree(int handle) {
        return BassEngine.ok(handle == 0 ? BassEngine.OK : BassEngine.ERROR_HANDLE);
    }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        return BassEngine.createFile(file, flags);
    }

    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        return BassEngine.createUrl(url, flags, proc, user);
    }

    public static boolean BASS_StreamFree(int handle) {
        return BassEngine.free(handle, false);
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        return BassEngine.filePosition(handle, mode);
    }

    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return BassEngine.musicLoad(file);
    }

    public static boolean BASS_MusicFree(int handle) {
        return BassEngine.free(handle, true);
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        return BassEngine.play(handle, restart);
    }

    public static boolean BASS_ChannelPause(int handle) {
        return BassEngine.pause(handle);
    }

    public static int BASS_ChannelIsActive(int handle) {
        return BassEngine.isActive(handle);
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        return BassEngine.length(handle, mode);
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        return BassEngine.position(handle, mode);
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        return BassEngine.setPosition(handle, pos, mode);
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        return BassEngine.bytesToSeconds(handle, pos);
    }

    public static long BASS_ChannelSeconds2Bytes(int handle, double pos) {
        return BassEngine.secondsToBytes(handle, pos);
    }

    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        return BassEngine.getData(handle, buffer, length);
    }

    public static boolean BASS_ChannelGetLevelEx(int handle, float[] levels, float length, int flags) {
        return BassEngine.getLevel(handle, levels, length, flags);
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        return BassEngine.getInfo(handle, info);
    }

    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        return BassEngine.setAttribute(handle, attrib, value, -1);
    }

    public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        return BassEngine.setAttribute(handle, attrib, value, Math.max(time, 0));
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        return BassEngine.setSync(handle, type, param, proc, user);
    }

    public static boolean BASS_ChannelRemoveSync(int handle, int sync) {
        return BassEngine.removeSync(handle, sync);
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        return BassEngine.setFx(handle, type);
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        return BassEngine.removeFx(handle, fx);
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        return BassEngine.fxParameters(handle, params, true);
    }

    public static boolean BASS_FXGetParameters(int handle, Object params) {
        return BassEngine.fxParameters(handle, params, false);
    }
}
