/*
 * Opens a link in the device's browser.
 */
package com.mivorio.dev137436.app374479;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class BrowserUtils
{
    /** Throws ActivityNotFoundException when nothing can open the link. */
    static void openInBrowser(Context context, String url)
    {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
