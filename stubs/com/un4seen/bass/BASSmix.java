/*
 * Stand-in for the BASSmix add-on (un4seen), because it is not served by any package registry.
 * A mixer stream plays its decoding source channels together; with BASS_MIXER_END it ends once
 * no source is left playing. The engine is in BassEngine.java.
 */
package com.un4seen.bass;

public class BASSmix {
    public static final int BASS_MIXER_END = 0x10000;

    public static int BASS_Mixer_StreamCreate(int freq, int chans, int flags) {
        return BassEngine.createMixer(freq, chans, flags);
    }

    public static boolean BASS_Mixer_StreamAddChannel(int handle, int channel, int flags) {
        return BassEngine.mixerAdd(handle, channel);
    }

    public static boolean BASS_Mixer_ChannelRemove(int handle) {
        return BassEngine.mixerRemove(handle);
    }
}
