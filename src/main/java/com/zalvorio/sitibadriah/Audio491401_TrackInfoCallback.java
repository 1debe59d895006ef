/*
 * Receives the tag lookup result for one item, copies it into the owner's track fields and opens
 * the track info dialog. The item given at construction supplies the title and description, so the
 * dialog shows the item that was asked for.
 */
package com.zalvorio.sitibadriah;

final class Audio491401_TrackInfoCallback
implements InfoCallback {
	final Audio491401 owner;
	final AudioItem item;

	Audio491401_TrackInfoCallback(final Audio491401 owner, 
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The wait dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio491401.DIALOG_WAIT_FOR_TRACK_INFO);

		// Show the information about the track
		owner.runningTask = null;
		// The title comes from the item rather than from info, so the playlist title is shown even
		// when the tags carry another.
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
		// Cleared only after every field has been set.
		owner.pendingItem = null;
		owner.showDialog(Audio491401.DIALOG_TRACK_INFO);
	}
}
