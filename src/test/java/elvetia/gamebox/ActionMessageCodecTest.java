package elvetia.gamebox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import android.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ActionMessageCodecTest {

    @Test
    public void rsaBlocksRoundTripWithTheKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        BigInteger modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
        String modulusHex = modulus.toString(16);
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longText.append("chunk").append(i);
        }

        Cipher privateDecrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        privateDecrypt.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[] sealed = Base64.decode(CipherUtils.encrypt(longText.toString(), 65537, modulusHex), Base64.NO_WRAP);
        StringBuilder opened = new StringBuilder();
        for (int offset = 0; offset < sealed.length; offset += 128) {
            opened.append(new String(privateDecrypt.doFinal(sealed, offset, 128), StandardCharsets.UTF_8));
        }
        assertEquals(longText.toString(), opened.toString());

        Cipher privateEncrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        privateEncrypt.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        String fromDevice = Base64.encodeToString(privateEncrypt.doFinal("{\"action\":\"CLOUD_LOGIN\"}".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals("{\"action\":\"CLOUD_LOGIN\"}", CipherUtils.decrypt(fromDevice, 65537, modulusHex));
    }
}
