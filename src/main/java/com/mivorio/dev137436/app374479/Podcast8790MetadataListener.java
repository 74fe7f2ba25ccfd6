package com.mivorio.dev137436.app374479;

          final class Podcast8790MetadataListener implements HttpMetadataTask.PlaylistLoadListener{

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
                        public final void onMetadataError( String html, int line ) {

                            // The track metadata update failed
                            if( (line == -3) || (line == -1) ) {

                                podcast.lastBadHtml = html;
                            }
                            podcast.showTrackInfo( item, StreamMetadata.empty() );
                        }
                    }


          ;
