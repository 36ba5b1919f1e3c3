package elvetia.gamebox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        while((len = inStream.read(buffer, 0, buffer.length)) != -1) {
            outSteam.write(buffer, 0, len);
        }

        byte[] data = outSteam.toByteArray();
        return data;
    }
}
