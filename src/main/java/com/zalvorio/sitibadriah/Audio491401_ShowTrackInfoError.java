/*
 * Runnable that ends a failed track info request on the owner screen. Unlike the success paths, it
 * leaves the owner's track fields and pending item as they are.
 */
package com.zalvorio.sitibadriah;

import android.widget.Toast;

final class Audio491401_ShowTrackInfoError
implements Runnable {
	final Audio491401 owner;

	Audio491401_ShowTrackInfoError(final Audio491401 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() { 
		// The wait dialog is removed before the long toast is shown.
		owner.removeDialog(Audio491401.DIALOG_WAIT_FOR_TRACK_INFO);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
