/*
 * Device stand-in for the Samsung audio API, which no registry serves. The host has no player for
 * its clip format, so a clip plays nothing.
 */
package com.samsung.util;

public class AudioClip {

    public AudioClip(int type, String path) {
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
