/*
 * Runnable that removes the radio's dialog 3 and shows a long toast saying track info could not be
 * got.
 */
package com.mivorio.dev137436.app374479;

import android.widget.Toast;

final class Radio67912TrackInfoFailure
  implements Runnable
{
  final Radio67912 radio;

  Radio67912TrackInfoFailure(Radio67912 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
