package com.mivorio.dev335074.app408184;

import android.widget.Toast;

final class Audio50664_InfoErrorRunnable implements Runnable {
    final Audio50664 owner;

    Audio50664_InfoErrorRunnable(Audio50664 audio50664) {
        owner = audio50664;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
