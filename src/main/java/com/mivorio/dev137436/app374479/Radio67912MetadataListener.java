/*
 * Passes the result of an HTTP metadata fetch for one audio item to the radio's showTrackInfo; on
 * error codes -3 and -1 the failing url is kept in lastBadHtml, and every error goes on with empty
 * metadata.
 */
package com.mivorio.dev137436.app374479;

final class Radio67912MetadataListener
  implements HttpMetadataTask.MetadataListener
{
  final Radio67912 radio;
  final AudioItem item;

  Radio67912MetadataListener(Radio67912 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata metadata)
  {
    this.radio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onMetadataError(String url, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.radio.lastBadHtml = url;
    this.radio.showTrackInfo(this.item, StreamMetadata.empty());
  }
}
