package com.mivorio.dev137436.app374479;

import android.widget.Toast;

          final class Podcast8790Closure18  implements Runnable{

    final Podcast8790 podcast;

    Podcast8790Closure18( Podcast8790 podcast ) {

        this.podcast = podcast;
    }

                    @Override
                    public final void run() {

                        podcast.removeDialog( 3 );

                        Toast.makeText( podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
                    }
                }


          ;
