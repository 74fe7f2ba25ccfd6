/*
 * Takes the tags read for an audio item and fills the podcast's track info dialog from them. It
 * closes the metadata progress dialog and clears currentTask. Title and description come from the
 * item itself; artist, album and year come from the tags, or are blank when no tags came back. It
 * then marks the dialog as showing, clears pendingTrack, opens it and logs the MediaMetadata case
 * to analytics.
 */
package com.mivorio.dev137436.app374479;

          final class Podcast8790TrackInfoListener implements TrackInfoListener{

    final Podcast8790 podcast;
    final AudioItem item;

    Podcast8790TrackInfoListener( Podcast8790 podcast, AudioItem item ) {

        this.podcast = podcast;
        this.item = item;
    }

                    @Override
                    public final void onTrackInfoLoaded( TrackInfo trackInfo ) {

                        // Update the track info values
                        podcast.removeDialog( Podcast8790.METADATA_PROGRESS_DIALOG );
                        podcast.currentTask = null;
                        podcast.trackInfoTitle = item.title;

                        // A null TrackInfo means no tags were read; the empty strings keep an
                        // earlier track's values from showing.
                        if( trackInfo != null ) {

                            podcast.trackInfoArtist = trackInfo.artist;
                            podcast.trackInfoAlbum = trackInfo.album;
                            podcast.trackInfoYear = trackInfo.year;
                        }
                        else {

                            podcast.trackInfoArtist = "";
                            podcast.trackInfoAlbum = "";
                            podcast.trackInfoYear = "";
                        }

                        // Always blank on this path, whatever tags were read.
                        podcast.trackInfoShoutcast = "";
                        podcast.trackInfoDescription = item.description;
                        podcast.trackInfoScrollY = 0;

                        // Show the track info dialog
                        podcast.showingTrackInfo = true;
                        podcast.pendingTrack = null;
                        podcast.showDialog( Podcast8790.TRACK_INFO_DIALOG );

                        // Record event in analytics
                        Analytics.trackEvent( "Podcast", "Show Track Info", "MediaMetadata" );
                    }
                }
