/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev335074.app408184;

import android.widget.Toast;

final class Audio50664_InfoErrorRunnable implements Runnable {
    final Audio50664 owner;

    Audio50664_InfoErrorRunnable(Audio50664 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
