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
		Audio491401.access$5300(owner);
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
		Audio491401.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio491401.access$5500(owner);
		owner.showDialog(2);
	}
};
