/*
 * Encrypts or decrypts a file by streaming it through AES in CTR mode. The constructor derives the
 * key and counter once, and every process call reuses them with a fresh Cipher, so calls share no
 * cipher state. CTR without padding keeps the length unchanged, which is why running process twice
 * gives back the original bytes.
 */
package org.egret.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric file cipher: AES/CTR keyed by the SHA-256 digest of a string (its first half the key,
 * its second the counter), so the same call both encrypts and decrypts.
 */
public class FileCipher {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public FileCipher(String key) throws Exception {
        // For any key string the 32-byte SHA-256 digest is split evenly: 16 bytes for an AES-128
        // key and 16 for the counter.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        this.key = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES");
        this.iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
    }

    /**
     * Writes src passed through the cipher to dest.
     */
    public void process(File dest, File src) throws Exception {
        // A new Cipher on each call starts the counter from iv again, so every file begins at the
        // same point in the keystream.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        FileInputStream in = null;
        CipherOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new CipherOutputStream(new FileOutputStream(dest), cipher);
            FileUtil.copyStream(in, out);
            // Closing here flushes the cipher's final bytes and lets a write failure surface as an
            // exception. The second close in finally only covers the error path.
            out.close();
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
        }
    }
}
