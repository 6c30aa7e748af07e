package com.solvito.newer.tiku.util;

import android.media.MediaPlayer;

/** The app's other audio player; MusicPlayService pauses it so that two sources don't play together. */
public class KaoBaPlayManager {

    private static MediaPlayer player;

    public static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }
}
