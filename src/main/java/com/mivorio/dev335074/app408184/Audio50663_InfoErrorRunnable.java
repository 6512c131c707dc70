/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev335074.app408184;

import android.widget.Toast;

/* package */ final class Audio50663_InfoErrorRunnable implements Runnable {
	
	private final Audio50663 owner;
	
	/* package */ Audio50663_InfoErrorRunnable(Audio50663 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
