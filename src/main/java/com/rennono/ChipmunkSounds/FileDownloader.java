/*
 * Downloads one URL per request on the service's worker thread and writes it to a local path. It
 * broadcasts DOWNLOADING, then PROGRESS after each chunk, then one of DOWNLOADED, CANCELLED or
 * ERROR. Every broadcast carries all of the request's extras. A cancel or an I/O failure deletes
 * the partial file.
 */
package com.rennono.ChipmunkSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and reports each step with the extras it was given.
 */
public class FileDownloader extends IntentService
{
    /**
     * Set in onDestroy and checked before each read, so a stop ends the loop after the chunk in
     * hand.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.example.ChipmunkSounds.extra.TO_PATH"));
        // May be null, and then any content type is accepted.
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.ChipmunkSounds.extra.UNACCEPTABLE_MIME_TYPES");

        // Sent before connecting, so receivers see DOWNLOADING even when the connection then
        // fails.
        broadcast(new Intent("com.example.ChipmunkSounds.FileDownloader.broadcast.DOWNLOADING"), intent);

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.ChipmunkSounds.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.ChipmunkSounds.extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            // A null content type becomes "null". Example: "audio/mpeg; charset=x" gives
            // "audio/mpeg".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // Any 2xx code passes. Example: 206 / 100 is 2 and passes, while 304 / 100 is 3 and
            // fails.
            if (code / 100 != 2)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType))
            {
                throw new IOException("Unacceptable content type " + mimeType);
            }

            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES is then -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[65536];
                // The cancel flag is tested before each read. A read of 0 bytes also ends the
                // loop.
                for (int n; !cancelled && ((n = in.read(buffer)) > 0); )
                {
                    out.write(buffer, 0, n);
                    progressBytes += n;

                    Intent progress = new Intent("com.example.ChipmunkSounds.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.example.ChipmunkSounds.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.example.ChipmunkSounds.extra.TOTAL_BYTES", totalBytes);
                    // One broadcast per chunk of up to 64 KiB, with the running total.
                    broadcast(progress, intent);
                }
            }
            finally
            {
                out.close();
                in.close();
            }

            if (cancelled)
            {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                broadcast(new Intent("com.example.ChipmunkSounds.FileDownloader.broadcast.CANCELLED"), intent);
            }
            else
            {
                broadcast(new Intent("com.example.ChipmunkSounds.FileDownloader.broadcast.DOWNLOADED"), intent);
            }
        }
        catch (IOException e)
        {
            // A malformed URL also throws an IOException, so it ends here too, and whatever was
            // written is deleted.
            file.delete();

            Intent error = new Intent("com.example.ChipmunkSounds.FileDownloader.broadcast.ERROR");
            error.putExtra("com.example.ChipmunkSounds.extra.ERROR_MESSAGE", e.getMessage());
            broadcast(error, intent);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent i, Intent request)
    {
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);

        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
