/*
 * Closes any Closeable, accepts null and swallows IOException, so a close in a finally block
 * cannot replace the main result.
 */
package elvetia.gamebox;

import java.io.Closeable;
import java.io.IOException;

public class StreamCloser {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
