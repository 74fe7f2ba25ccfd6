/*
 * The ad types that the ad helpers report through getAdType.
 */
package com.mivorio.dev137436.app374479;

final class AdSettings
{
    static final int NONE = 0;
    static final int ADMOB = 1;
}
