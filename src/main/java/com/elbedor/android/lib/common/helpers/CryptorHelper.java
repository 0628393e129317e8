/*
 * Encrypts and decrypts UTF-8 text in the JNCryptor AES-256 format, using the password held in
 * KEY.
 */
package com.elbedor.android.lib.common.helpers;

import java.nio.charset.Charset;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class CryptorHelper {

    private static final String KEY = "YOUR_ENCRYPTION_PASSWORD";

    public static byte[] encrypt(String text) {
        JNCryptor cryptor = new AES256JNCryptor();
        byte[] encryptedData = null;

        try {
            // A null text throws NullPointerException. A CryptorException is printed and the
            // result is null, so callers must check for null.
            encryptedData = cryptor.encryptData(text.getBytes(Charset.forName("UTF-8")), KEY.toCharArray());
        } catch (CryptorException e) {
            e.printStackTrace();
        }

        return encryptedData;
    }

    public static String decrypt(byte[] encryptedData) {
        JNCryptor cryptor = new AES256JNCryptor();

        String decryptedText = null;
        try {
            // A wrong password or damaged data raises CryptorException, which is printed, and null
            // is returned instead of text.
            decryptedText = new String(cryptor.decryptData(encryptedData, KEY.toCharArray()), Charset.forName("UTF-8"));
        } catch (CryptorException e) {
            e.printStackTrace();
        }

        return decryptedText;
    }
}
