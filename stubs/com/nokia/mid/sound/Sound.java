/*
 * Stand-in for the phone's Nokia sound API, which no registry serves. The phone plays its own
 * ringtone format through this class; here it keeps the tune and whether it is playing, and
 * makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}
