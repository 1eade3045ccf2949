/*
 * Sends byte bodies to one server URL by HTTP POST, each on its own thread, and queues every
 * outcome for the game thread, which takes one per tick. Any non-200 status or exception yields an
 * empty reply rather than none, so every request leaves a reply. Replies queue in the order they
 * finish, not the order they were sent.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The link to the game's server: each request is an HTTP POST on a thread of its own, and each
 * reply waits in a queue for the game thread. A failed request queues an empty reply.
 */
final class Link {

    private final String url;
    /**
     * Filled by request threads and emptied by the game thread; Vector's own methods are
     * synchronized.
     */
    private final Vector replies = new Vector();

    Link(String url) {
        this.url = url;
    }

    /**
     * Sends the type byte and what payload holds, then empties payload.
     */
    final void request(byte type, ByteArrayOutputStream payload) {
        // A 3 byte payload becomes a 4 byte body with the type at index 0.
        byte[] data = payload.toByteArray();
        // Emptied before sending, so the caller can write the next request at once.
        payload.reset();
        byte[] body = new byte[data.length + 1];
        body[0] = type;
        System.arraycopy(data, 0, body, 1, data.length);
        this.post(body);
    }

    final void post(final byte[] body) {
        new Thread() {
            public void run() {
                Link.this.replies.addElement(Link.this.send(body));
            }
        }.start();
    }

    /**
     * The next reply that has arrived, or null.
     */
    final synchronized byte[] take() {
        if (this.replies.isEmpty()) {
            return null;
        }
        byte[] reply = (byte[]) this.replies.firstElement();
        this.replies.removeElementAt(0);
        return reply;
    }

    private byte[] send(byte[] body) {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open(this.url);
            c.setRequestMethod(HttpConnection.POST);
            OutputStream os = c.openOutputStream();
            os.write(body);
            os.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return new byte[0];
            }
            InputStream is = c.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((n = is.read(buffer)) > 0) {
                reply.write(buffer, 0, n);
            }
            is.close();
            return reply.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        } finally {
            // The connection is closed on every path; a failing close is ignored.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
