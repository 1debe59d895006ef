package com.zalvorio.sitibadriah;

final class Audio491401$17
implements InfoCallback {
	final Audio491401 owner;
	final AudioItem item;

	Audio491401$17(final Audio491401 owner, 
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);

		// Show the information about the track
		owner.runningTask = null;
		owner.trackTitle = item.title;
		// A null info blanks artist, album and year instead of keeping values from an earlier
		// track. The shoutcast field is always cleared.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else {
			// Blank out the track details
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		// Set the track description
		owner.trackDescription = 
				item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
};
