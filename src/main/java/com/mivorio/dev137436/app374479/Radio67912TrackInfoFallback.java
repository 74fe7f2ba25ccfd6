/*
 * Runnable that removes dialog 3, clears currentTask and pendingItem, and fills track info from
 * the item's title and description only. Artist, album, year and shoutcast are blanked and the
 * scroll is reset. It then shows dialog 2 and logs the AssetFileDescriptor error.
 */
package com.mivorio.dev137436.app374479;

final class Radio67912TrackInfoFallback
  implements Runnable
{
  final Radio67912 radio;
  final AudioItem item;

  Radio67912TrackInfoFallback(Radio67912 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.currentTask = null;
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
