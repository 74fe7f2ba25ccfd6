/*
 * How an episode is played by default: streamed, or downloaded first and then played from the
 * cache. Stored by name in the DEFAULT_PLAY_MODE preference.
 */
package com.mivorio.dev137436.app374479;

public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
