package com.mivorio.dev137436.app374479;

final class Radio67912Closure15
  implements HttpMetadataTask.PlaylistLoadListener
{
  final Radio67912 radio;
  final AudioItem item;

  Radio67912Closure15(Radio67912 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata stream)
  {
    Radio67912.access$3100(this.radio, this.item, stream);
  }

  @Override
  public final void onMetadataError(String msg, int errCode)
  {
    if ((errCode == -3) || (errCode == -1))
      this.radio.lastBadHtml = msg;
    Radio67912.access$3100(this.radio, this.item, StreamMetadata.empty());
  }
}
