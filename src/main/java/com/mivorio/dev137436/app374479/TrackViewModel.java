/*
 * What a TrackItemBinding row shows of a playlist item: its date, title (as the row's subtitle
 * line), duration with its download status, and image, or the status icon until the image comes.
 * A tap selects the track, a long press opens its context menu.
 */
package com.mivorio.dev137436.app374479;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

public class TrackViewModel extends android.databinding.BaseObservable
{
    /** The image a row asks for. */
    public static class ImageLoader
    {
        /**
         * placeholderId starts at 0 and is what loadImage shows first. createImageRequest does not
         * copy the model's placeholderId into it.
         */
        public static class Request
        {
            public int placeholderId;
            final String url;
            final ItemHandler holder;

            Request(String url, ItemHandler holder)
            {
                this.url = url;
                this.holder = holder;
            }
        }
    }

    public int placeholderId = R.drawable.ic_audio_track;
    /**
     * Weak, so the model does not keep a recycled holder alive. getDuration drops the status text
     * once the holder is gone.
     */
    public Reference<ItemHandler> viewRef;
    private final AudioItem item;
    private final TrackListeners.TrackSelectListener selectListener;
    /**
     * Read once at construction. A later status change shows only after the adapter builds a new
     * model.
     */
    private final CacheItem.Status status;

    public TrackViewModel(AudioItem item, ItemHandler holder, TrackListeners.TrackSelectListener selectListener, CacheSource cacheSource)
    {
        this.item = item;
        this.viewRef = new WeakReference<>(holder);
        this.selectListener = selectListener;
        this.status = cacheSource != null ? cacheSource.getStatus(item.url) : CacheItem.Status.NONE;
        // A downloaded item gets the downloaded icon whatever its status. QUEUED or DOWNLOADING
        // gets the downloading icon, and anything else keeps the track icon.
        if (cacheSource != null && cacheSource.isDownloaded(item.url))
            placeholderId = R.drawable.ic_status_downloaded;
        else if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            placeholderId = R.drawable.ic_status_downloading;
    }

    public Date getDate()
    {
        return FeedDateUtils.parseDate(item.year);
    }

    public boolean hasDetail()
    {
        return item.title != null && !item.title.isEmpty();
    }

    public CharSequence getDuration()
    {
        String duration = item.duration > 0 ? TimeFormatter.formatDuration(item.duration) : "";
        ItemHandler holder = viewRef.get();
        CharSequence statusText = holder != null ? status.getDisplayText(holder.itemView.getContext()) : "";
        // The two parts are joined only when both are non-empty. Duration text D and status text S
        // give "D · S", a zero duration gives S alone, and an empty S gives D, which may itself be
        // empty.
        return statusText.length() == 0 ? duration : duration.isEmpty() ? statusText : duration + " · " + statusText;
    }

    public CharSequence getSubtitle()
    {
        return item.title;
    }

    public ImageLoader.Request createImageRequest(ItemHandler holder)
    {
        return new ImageLoader.Request(item.imageUrl, holder);
    }

    /** Shows the placeholder, then the item's image once Glide has it. */
    public static void loadImage(ImageView view, ImageLoader.Request request)
    {
        // The placeholder is set first so a reused view does not keep the previous row's image
        // while Glide loads. With no URL it is all the row shows.
        view.setImageResource(request.placeholderId);
        if (request.url != null && !request.url.isEmpty())
        {
            com.bumptech.glide.request.Request glideRequest = Glide.with(view.getContext()).load(request.url)
                    .placeholder(request.placeholderId).into(view).getRequest();
            if (request.holder != null)
                request.holder.setRequest(glideRequest);
        }
    }

    public void onClick(View view, ItemHandler handler)
    {
        // Read at tap time, so it follows the row's current adapter position.
        selectListener.onTrackSelected(handler.getAdapterPosition());
    }

    public boolean onLongClick(ItemHandler handler)
    {
        // The result is the long click's consumed flag. The menu itself is filled by the listener
        // that TrackListeners sets on the row.
        return handler.itemView.showContextMenu();
    }
}
