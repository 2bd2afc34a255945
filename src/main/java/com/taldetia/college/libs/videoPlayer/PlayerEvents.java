package com.taldetia.college.libs.videoPlayer;

/**
 * Events of SharifPlayerView. State codes are the player's: 1 idle, 2 buffering, 3 ready, 4 ended.
 */
public class PlayerEvents {

    public interface PlayerStateListener {
        void onStateChanged(int stateCode);
    }
}
