/*
 * Stand-in for the BASS_FX add-on (un4seen), because it is not served by any package registry.
 * Tempo streams wrap a decoding channel and play it faster or slower; the DSP effect parameter
 * classes are kept by the engine (BassEngine.java) as they are set.
 */
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
    public static final int BASS_BFX_CHANALL = -1;

    public static final int BASS_FX_BFX_VOLUME = 0x10003;
    public static final int BASS_FX_BFX_PEAKEQ = 0x10004;
    public static final int BASS_FX_BFX_DAMP = 0x10008;
    public static final int BASS_FX_BFX_AUTOWAH = 0x10009;
    public static final int BASS_FX_BFX_COMPRESSOR2 = 0x10011;
    public static final int BASS_FX_BFX_BQF = 0x10013;

    public static class BASS_BFX_AUTOWAH {
        public float fFeedback;
    }

    public static class BASS_BFX_BQF {
        public int lFilter;
        public float fCenter;
        public float fGain;
        public float fBandwidth;
        public float fS;
        public int lChannel;
    }

    public static class BASS_BFX_COMPRESSOR2 {
        public float fGain;
        public float fThreshold;
        public float fAttack;
        public float fRelease;
    }

    public static class BASS_BFX_DAMP {
        public float fTarget;
        public float fQuiet;
        public float fRate;
        public float fGain;
        public float fDelay;
        public int lChannel;
    }

    public static class BASS_BFX_PEAKEQ {
        public int lBand;
        public float fBandwidth;
        public float fQ;
        public float fCenter;
        public float fGain;
        public int lChannel;
    }

    public static class BASS_BFX_VOLUME {
        public int lChannel;
        public float fVolume;
    }

    public static int BASS_FX_GetVersion() {
        BassEngine.setError(BassEngine.OK);
        return 0x02040C00;
    }

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        return BassEngine.createTempo(chan, flags);
    }
}
