/*
 * Stands in for the product backend's crypto: the server half of the app's CipherUtil.
 * RSA blocks "Base64(RSA/ECB/PKCS1Padding ciphertext).Base64(SHA256withRSA signature)" are opened
 * with the server private key and checked with the client public key; AES/CBC/PKCS5Padding with
 * hex key and IV, Base64 ciphertext of UTF-8 text.
 */
package stub.backend;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {

    private final PrivateKey serverPrivate;
    private final PublicKey clientPublic;

    Crypto(String serverPrivateKey, String clientPublicKey) throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA");
        serverPrivate = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(serverPrivateKey)));
        clientPublic = kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(clientPublicKey)));
    }

    /** Plain text of an RSA block, or null when it can't be decrypted or the signature is wrong. */
    String openRSABlock(String block) {
        try {
            int dot = block.indexOf('.');
            if (dot < 0) return null;
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, serverPrivate);
            byte[] plain = c.doFinal(Base64.getDecoder().decode(block.substring(0, dot)));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(clientPublic);
            s.update(plain);
            if (!s.verify(Base64.getDecoder().decode(block.substring(dot + 1)))) return null;
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** AES key/IV from hex; null when the hex is bad or not a valid AES key / 16-byte IV. */
    static Cipher aes(int mode, String keyHex, String ivHex) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(hex(keyHex), "AES"), new IvParameterSpec(hex(ivHex)));
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    static String encrypt(String plain, String keyHex, String ivHex) {
        try {
            Cipher c = aes(Cipher.ENCRYPT_MODE, keyHex, ivHex);
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Plain text, or null when the data can't be decrypted. */
    static String decrypt(String data, String keyHex, String ivHex) {
        try {
            Cipher c = aes(Cipher.DECRYPT_MODE, keyHex, ivHex);
            return new String(c.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] hex(String s) {
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("bad hex");
            b[i] = (byte) (hi * 16 + lo);
        }
        return b;
    }
}
