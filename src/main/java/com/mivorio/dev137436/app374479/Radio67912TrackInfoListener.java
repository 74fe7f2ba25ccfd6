/*
 * Takes the tags read for a radio item and fills the radio's track info: title and description
 * from the item, artist, album and year from the tags, or blank when trackInfo is null. It removes
 * dialog 3, clears currentTask and pendingItem, shows dialog 2 and logs MediaMetadata.
 */
package com.mivorio.dev137436.app374479;

final class Radio67912TrackInfoListener implements
		TrackInfoListener {
	final Radio67912 radio;
	final AudioItem item;

	Radio67912TrackInfoListener(Radio67912 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
				"MediaMetadata");
	}
}
