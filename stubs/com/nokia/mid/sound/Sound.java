// Stand-in for the phone's own com.nokia.mid.sound.Sound (Nokia UI API, served by no registry).
// Sound output is a device, so nothing is heard: it only keeps the state its callers read,
// 0 while playing, 1 when stopped, 3 while uninitialised.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;

    public Sound(byte[] data, int type) {
        if (data != null) {
            state = SOUND_STOPPED;
        }
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return state;
    }

    /**
     * Ignores loop and stays playing; the phone's Sound stops when done.
     */
    public void play(int loop) {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }
}
