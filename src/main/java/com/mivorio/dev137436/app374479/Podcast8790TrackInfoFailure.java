/*
 * Runnable that closes the podcast's metadata progress dialog and tells the user, by a long toast,
 * that track info could not be got; no track info field is changed.
 */
package com.mivorio.dev137436.app374479;

import android.widget.Toast;

          final class Podcast8790TrackInfoFailure  implements Runnable{

    final Podcast8790 podcast;

    Podcast8790TrackInfoFailure( Podcast8790 podcast ) {

        this.podcast = podcast;
    }

                    @Override
                    public final void run() {

                        podcast.removeDialog( Podcast8790.METADATA_PROGRESS_DIALOG );

                        Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
                    }
                }
