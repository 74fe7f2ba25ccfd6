/*
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, asking for
 * ACCEPT_HEADER and refusing an answer whose type is one of UNACCEPTABLE_MIME_TYPES. It reports
 * with local broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED (with all
 * the extras it was started with), CANCELLED and ERROR (ERROR_MESSAGE), each with FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. A CANCEL for a url is taken at once, not queued.
 */
package com.mivorio.dev137436.app374479;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader extends Service
{
    private static final String EXTRA = "com.mivorio.dev137436.app374479.extra.";
    private static final String BROADCAST = "com.mivorio.dev137436.app374479.FileDownloader.broadcast.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because onStartCommand adds ids on the main thread while the worker removes
     * them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A CANCEL only marks the url and returns; the worker acts on it at its next read. A
        // CANCEL for a url that is still queued stays in the set, so that job stops after its
        // first chunk.
        if ("com.mivorio.dev137436.app374479.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(uri);
        else
        {
            // Clears an earlier CANCEL for this url so it cannot stop the new request.
            cancelled.remove(uri);
            worker.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    download(intent);
                    // stopSelf(startId) stops the service only if no later start command has
                    // arrived, so queued jobs keep it alive.
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        worker.shutdown();
        super.onDestroy();
    }

    private Intent report(Intent request, String result)
    {
        return new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
                .putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
    }

    void download(Intent request)
    {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to "<TO_PATH>.part", and TO_PATH appears only through the rename after the last
        // chunk.
        File partial = new File(target.getPath() + ".part");
        broadcasts.sendBroadcast(report(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any code outside 200 to 299 is an error: 404 / 100 is 4, and 304 gives 3 as well.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException(getString(R.string.download_failed, uri, connection.getResponseCode()));
            // Parameters are dropped, so "audio/mpeg; charset=x" is compared as "audio/mpeg". A
            // missing type becomes "", which matches only if the list holds "".
            String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
                throw new IOException(getString(R.string.download_unacceptable_type, uri, type));
            // getContentLength returns -1 when the length is unknown, so TOTAL_BYTES can be -1 in
            // PROGRESS.
            long total = connection.getContentLength();
            long done = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                byte[] buffer = new byte[16384];
                for (int read; (read = in.read(buffer)) != -1; )
                {
                    // remove both tests and consumes the cancel, so one CANCEL stops one download.
                    // The check runs after a read and before its write, so a stopped download
                    // writes nothing more.
                    if (cancelled.remove(uri))
                    {
                        out.close();
                        // The stream is closed first so the delete works on a closed file; the
                        // try-with-resources close that follows has no further effect.
                        partial.delete();
                        broadcasts.sendBroadcast(report(request, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // One PROGRESS broadcast is sent per chunk of up to 16384 bytes.
                    broadcasts.sendBroadcast(report(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (!partial.renameTo(target))
                throw new IOException(getString(R.string.download_failed, uri, 0));
            Intent downloaded = report(request, "DOWNLOADED");
            // Adds every request extra, including ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES, so
            // receivers get back all they sent.
            downloaded.putExtras(request.getExtras());
            broadcasts.sendBroadcast(downloaded);
        }
        catch (IOException e)
        {
            // Any failure, from connecting to renaming, removes the partial file so the next
            // attempt starts from zero.
            partial.delete();
            broadcasts.sendBroadcast(report(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
