/*
 * Passes the outcome of an HTTP metadata fetch for one audio item to the podcast's showTrackInfo,
 * so the podcast reaches it on success and on failure alike. On error codes -3 and -1 the failing
 * url is first kept in the podcast's lastBadHtml; on every error the track info is shown from
 * empty metadata.
 */
package com.mivorio.dev137436.app374479;

          final class Podcast8790MetadataListener implements HttpMetadataTask.MetadataListener{

    final Podcast8790 podcast;
    final AudioItem item;

    Podcast8790MetadataListener( Podcast8790 podcast, AudioItem item ) {
        this.podcast = podcast;
        this.item = item;
    }

                        @Override
                        public final void onMetadataLoaded( StreamMetadata metadata ) {

                            // Track metadata received
                            podcast.showTrackInfo( item, metadata );
                        }

                        @Override
                        public final void onMetadataError( String url, int errorCode ) {

                            // The track metadata update failed
                            if( (errorCode == -3) || (errorCode == -1) ) {

                                podcast.lastBadHtml = url;
                            }
                            podcast.showTrackInfo( item, StreamMetadata.empty() );
                        }
                    }
