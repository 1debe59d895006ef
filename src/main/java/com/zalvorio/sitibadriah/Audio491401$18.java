package com.zalvorio.sitibadriah;

final class Audio491401$18
implements Runnable {
	final Audio491401 owner;
	final AudioItem item;

	Audio491401$18(final Audio491401 owner, 
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the null-info path of Audio491401$17, but access$5500 runs before the
		// fields are filled in.
		owner.removeDialog(3);
		// Show the information about the track
		owner.runningTask = null;
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// Blank out the track details
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		// Set the track description
		owner.trackDescription = 
				item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
};
