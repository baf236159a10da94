/*
 * Reads a picked document off the main thread into a string, stopping at maxSize bytes. It decodes
 * the bytes as strict UTF-8, then posts either the text or a failure to the reply callback on the
 * UI thread. MainActivity starts it on a new thread once the picker returns a document.
 */
package app.alerts;

import android.net.Uri;

import embedding.ResponseCallback;

import embedding.FailureReply;
import embedding.SuccessReply;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

import kotlin.text.Charsets;

public final class UriReader implements Runnable {
    public final AlertController holder;
    public final Uri uri;
    public final int maxSize;
    public final ResponseCallback callback;

    public UriReader(
            AlertController holder,
            Uri uri,
            int maxSize,
            ResponseCallback callback
    ) {
        this.holder = holder;
        this.uri = uri;
        this.maxSize = maxSize;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            byte[] selected;
            try (InputStream stream = holder.activity.getContentResolver()
                    .openInputStream(uri)) {
                // The content resolver can return null for a URI it cannot open, and that case is
                // treated as a failure.
                if (stream == null) {
                    throw new IllegalStateException("unavailable");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int count = stream.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    // The limit is checked before the chunk is written, so the buffer never grows
                    // past maxSize. With maxSize 2,097,152, a file one byte larger fails on the
                    // read that crosses the limit.
                    int total = bytes.size() + count;
                    if (total > maxSize) {
                        throw new IllegalStateException("Check failed.");
                    }
                    bytes.write(buffer, 0, count);
                }
                selected = bytes.toByteArray();
            }
            // Strict decoding rejects files that are not valid UTF-8.
            String json = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(selected))
                    .toString();
            Objects.requireNonNull(json);
            holder.activity.runOnUiThread(new SuccessReply(1, callback, json));
        } catch (Exception ignored) {
            holder.activity.runOnUiThread(new FailureReply(callback, 1));
        }
    }
}
