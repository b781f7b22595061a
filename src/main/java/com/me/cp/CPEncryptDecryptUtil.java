/*
 * Encrypts and decrypts strings with one AES key generated when the singleton is first created,
 * and makes random API keys. The key exists only in memory, so text encrypted before a restart
 * cannot be decrypted afterwards.
 */
package com.me.cp;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Guards the token cached in memory with an AES key made for this run, and makes new API keys
 */
public class CPEncryptDecryptUtil {

    private static CPEncryptDecryptUtil instance = null;

    private final SecretKey key;

    private CPEncryptDecryptUtil() throws Exception {
        // The key size is the provider's default for AES.
        key = KeyGenerator.getInstance("AES").generateKey();
    }

    public static synchronized CPEncryptDecryptUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new CPEncryptDecryptUtil();
        }
        return instance;
    }

    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Base64 turns the cipher bytes into storable text; decrypt undoes the Base64 first, then
        // the cipher.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /**
     * A new random, URL-safe API key
     */
    public String generateApiKey() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 random bytes encode to a 43-character key without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
