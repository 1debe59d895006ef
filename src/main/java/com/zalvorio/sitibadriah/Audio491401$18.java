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
		Audio491401.access$5300(owner);
		Audio491401.access$5500(owner);
		owner.trackTitle = item.title;
		// Blank out the track details
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		// Set the track description
		owner.trackDescription = 
				item.description;
		Audio491401.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
};
