package com.mivorio.dev137436.app374479;

          final class Podcast8790Closure15 implements HttpMetadataTask.PlaylistLoadListener{

    final Podcast8790 podcast;
    final AudioItem item;

    Podcast8790Closure15( Podcast8790 podcast, AudioItem item ) {
        this.podcast = podcast;
        this.item = item;
    }

                        @Override
                        public final void onMetadataLoaded( StreamMetadata metadata ) {

                            // Track metadata received
                            Podcast8790.access$2700( podcast, item, metadata );
                        }

                        @Override
                        public final void onMetadataError( String html, int line ) {

                            // The track metadata update failed
                            if( (line == -3) || (line == -1) ) {

                                podcast.lastBadHtml = html;
                            }
                            Podcast8790.access$2700( podcast, item, StreamMetadata.empty() );
                        }
                    }


          ;
