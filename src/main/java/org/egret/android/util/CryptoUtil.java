/*
 * Converts between hex, Base64 and bytes, and runs RSA over data of any length. encrypt and
 * decryptByPublicKey each parse the key with publicKey, set up a new Cipher and hand the data to
 * inBlocks. The chunk size comes from blockSize: one full block when decrypting, eleven bytes less
 * when encrypting. No state is kept between calls.
 */
package org.egret.android.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Hex and Base64 conversions, and RSA (PKCS#1 v1.5) with an X.509-encoded public key, in as many
 * blocks as the data needs.
 */
public class CryptoUtil {
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    // PKCS#1 v1.5 padding takes 11 bytes of every block.
    private static final int PADDING = 11;

    /**
     * Takes two hex digits per byte, in either case. The length is halved and rounded down, so an
     * odd last digit is ignored. A pair that is not hex throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * NO_WRAP gives one line with no breaks, while decode's DEFAULT flag also accepts wrapped
     * input.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /**
     * With a 2048-bit key a block is 256 bytes, so plaintext goes in 245-byte chunks. For example,
     * 500 bytes become chunks of 245, 245 and 10, each encrypted to 256 bytes, 768 in all.
     */
    public static byte[] encrypt(byte[] data, byte[] x509Key) throws Exception {
        RSAPublicKey key = publicKey(x509Key);
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return inBlocks(cipher, data, blockSize(key) - PADDING);
    }

    /**
     * Reverses an encryption made with the matching private key.
     */
    public static byte[] decryptByPublicKey(byte[] data, byte[] x509Key) throws Exception {
        RSAPublicKey key = publicKey(x509Key);
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Input is cut at whole blocks, so its length has to be a multiple of the block size, as
        // encrypt's output is.
        return inBlocks(cipher, data, blockSize(key));
    }

    private static RSAPublicKey publicKey(byte[] x509Key) throws Exception {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509Key));
    }

    private static int blockSize(RSAPublicKey key) {
        // Gives the modulus length in whole bytes, rounded up: (2048 + 7) / 8 = 256.
        return (key.getModulus().bitLength() + 7) / 8;
    }

    private static byte[] inBlocks(Cipher cipher, byte[] data, int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each doFinal is a separate RSA operation, and the results are joined in order. Empty
        // data skips the loop and gives an empty array.
        for (int offset = 0; offset < data.length; offset += size) {
            out.write(cipher.doFinal(data, offset, Math.min(size, data.length - offset)));
        }
        return out.toByteArray();
    }
}
