/*
 * Runnable that opens the track info dialog for an item that has no tag data. Title and
 * description come from the item; artist, album, year and shoutcast text are emptied.
 */
package com.zalvorio.sitibadriah;

final class Audio491401_ShowBlankTrackInfo
implements Runnable {
	final Audio491401 owner;
	final AudioItem item;

	Audio491401_ShowBlankTrackInfo(final Audio491401 owner, 
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the null-info path of the track info callback, but the pending item is
		// cleared before the fields are filled in.
		owner.removeDialog(Audio491401.DIALOG_WAIT_FOR_TRACK_INFO);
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
		// Resets the kept scroll offset, so an offset left from an earlier item is not reused.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio491401.DIALOG_TRACK_INFO);
	}
}
