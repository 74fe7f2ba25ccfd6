/*
 * Runnable that shows the podcast's track info dialog from the item's own title and description
 * alone, with artist, album, year and shoutcast blank. It first closes the progress dialog and
 * clears currentTask and pendingTrack, and ends by logging the case to analytics under the
 * AssetFileDescriptor error label.
 */
package com.mivorio.dev137436.app374479;

          final class Podcast8790TrackInfoFallback implements Runnable{

    final Podcast8790 podcast;
    final AudioItem item;

    Podcast8790TrackInfoFallback( Podcast8790 podcast, AudioItem item ) {

        this.podcast = podcast;
        this.item = item;
    }

                    @Override
                    public final void run() {

                        // Update the track info values
                        podcast.removeDialog( Podcast8790.METADATA_PROGRESS_DIALOG );
                        podcast.currentTask = null;
                        podcast.pendingTrack = null;
                        podcast.trackInfoTitle = item.title;
                        // Blanked rather than left alone, so no value from a track shown earlier
                        // stays in the dialog.
                        podcast.trackInfoArtist = "";
                        podcast.trackInfoAlbum = "";
                        podcast.trackInfoYear = "";
                        podcast.trackInfoShoutcast = "";
                        podcast.trackInfoDescription = item.description;
                        // The new dialog starts scrolled to the top, not where the last one was
                        // left.
                        podcast.trackInfoScrollY = 0;
                        podcast.showingTrackInfo = true;

                        podcast.showDialog( Podcast8790.TRACK_INFO_DIALOG );

                        // Record event in analytics
                        Analytics.trackEvent( "Podcast", "Show Track Info", "Error (AssetFileDescriptor)" );
                    }
                }
