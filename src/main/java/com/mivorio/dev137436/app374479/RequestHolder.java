/*
 * Holds the image request that is loading into a row, so that it can be replaced or cleared.
 */
package com.mivorio.dev137436.app374479;

import com.bumptech.glide.request.Request;

public interface RequestHolder
{
    Request getRequest();

    void setRequest(Request request);
}
