/*
 * Compresses a byte array into the gzip format in memory, rethrowing any failure undeclared.
 */
package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
    /**
     * 压缩
     * @param content 要压缩的数据
     * @return 压缩后的数据
     */
    public static byte[] gzipCompress(byte[] content) {
        GZIPOutputStream zipstream = null;
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            zipstream = new GZIPOutputStream(byteOut);
            zipstream.write(content);
            zipstream.flush();
            // finish writes the gzip trailer, so the bytes must be taken after it, or the output
            // would be truncated.
            zipstream.finish();
            return byteOut.toByteArray();
        } catch (Throwable t) {
            throw rethrow(t);
        } finally {
            // Closing the gzip stream also closes the underlying in-memory stream.
            StreamCloser.closeQuietly(zipstream);
        }
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
