package com.zalvorio.sitibadriah;

import android.widget.Toast;

final class Audio491401$19
implements Runnable {
	final Audio491401 owner;

	Audio491401$19(final Audio491401 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() { 
		// Dialog 3 is removed before the long toast is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
};
