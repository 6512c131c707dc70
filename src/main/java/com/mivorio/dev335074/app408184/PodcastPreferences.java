/*
 * Reads the player type from the app's default shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.mivorio.dev335074.app408184;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, from the app's default preferences. */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
