/*
 * One feed item of the detail pager: its title, relative date and HTML body, or, when the link is
 * to be opened in the app, the linked page itself; its refresh item reloads the page.
 */
package com.mivorio.dev137436.app374479;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Everything it shows comes from its arguments bundle, which is kept when the system recreates the
 * fragment.
 */
public class RSSContentFragment extends Fragment
{
    /**
     * Kept so that the refresh item can reload whatever onCreateView loaded into it.
     */
    private ExtendedWebView webView;

    /**
     * dateString is shown exactly as given, so the caller formats it first.
     */
    public static Fragment newInstance(String title, String link, String content, String dateString, boolean openLinkInApp)
    {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", dateString);
        args.putBoolean("openLinkInApp", openLinkInApp);
        Fragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        webView = (ExtendedWebView) view.findViewById(R.id.content_web);
        // In-app mode: the menu is enabled for refresh, the header is hidden, and a plain
        // WebViewClient keeps clicked links inside this view instead of handing them to a browser.
        if (args.getBoolean("openLinkInApp"))
        {
            setHasOptionsMenu(true);
            view.findViewById(R.id.content_header).setVisibility(View.GONE);
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(args.getString("link"));
        }
        else
        {
            ((TextView) view.findViewById(R.id.title_text)).setText(args.getString("title"));
            ((TextView) view.findViewById(R.id.date_text)).setText(args.getString("date"));
            // The item link serves as the base URL, so relative links and images in the HTML
            // resolve against the item's page.
            webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The options menu is enabled only in in-app mode, so refresh reloads the linked page.
        if (item.getItemId() == R.id.refresh)
        {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
