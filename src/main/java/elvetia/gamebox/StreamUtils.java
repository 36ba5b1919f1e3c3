/*
 * Reads an InputStream to its end into a byte array in 1024-byte chunks. The stream is not closed
 * here, so the caller owns it.
 */
package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        // read may return fewer bytes than asked for, so only len bytes are copied on each pass.
        while((len = inStream.read(buffer, 0, buffer.length)) != -1) {
            outStream.write(buffer, 0, len);
        }

        return outStream.toByteArray();
    }
}
