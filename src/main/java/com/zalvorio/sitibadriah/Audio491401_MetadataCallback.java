/*
 * Binds one owner screen and one item to a ShoutcastMetadataLoader request. The loader's answers
 * then land on that screen's fields without the loader knowing the screen type.
 */
package com.zalvorio.sitibadriah;

/**
 * Passes the metadata loaded for an audio item on to the
 * activity and remembers the path reported with the codes
 * -3 and -1.
 */
final class Audio491401_MetadataCallback
implements ShoutcastMetadataLoader.LoadCallback {
	final Audio491401 owner;
	final AudioItem item;

	Audio491401_MetadataCallback(final Audio491401 owner, 
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		// Forwards both the item and the result, so the owner knows which item the metadata
		// belongs to.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onPathChanged(String url, int statusCode) {
		// Only codes -3 and -1 record the url. Any other code is ignored.
		if (statusCode == -3 || 
				statusCode == -1) {
			// Each such report overwrites the last, so only the latest url is kept.
			owner.lastBadHtml = url;
		}
	}
}
