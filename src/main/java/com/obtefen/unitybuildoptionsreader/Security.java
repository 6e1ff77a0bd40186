/*
 * Decrypts Base64 text with AES in CBC mode without padding, using a key and IV that the
 * constructor builds once from two fixed strings. The single Cipher is initialised again at the
 * start of every decrypt call, so one instance can be used for several messages in turn. The
 * plaintext bytes are shortened before being returned as a String.
 */
package com.obtefen.unitybuildoptionsreader;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security
{
    private final String KEY = "PLACEHOLDER_KEY_";
    private final String IV = "jfkgtnsjbhsxcptg";
    private final IvParameterSpec ivParameterSpec;
    private final SecretKeySpec secretKeySpec;
    private final Cipher cipher;

    public Security() throws NoSuchPaddingException, NoSuchAlgorithmException
    {
        // The IV is the UTF-8 bytes of the fixed string, and AES needs exactly 16 bytes here, so
        // changing its length makes init in decrypt throw.
        ivParameterSpec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
        // The key is likewise the UTF-8 bytes of its string, and it must be 16, 24 or 32 bytes
        // long.
        secretKeySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
        // With NoPadding, doFinal accepts only input whose length is a multiple of the 16-byte
        // block; otherwise it throws IllegalBlockSizeException.
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
    }

    public String decrypt(String textToDecrypt)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        // Re-initialising resets the CBC chain to the fixed IV, so each message decrypts
        // independently of earlier calls.
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not among
        // the declared exceptions.
        byte[] textToDecryptBytes = Base64.decode(textToDecrypt.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        byte[] decryptedBytesWithNullBytes = cipher.doFinal(textToDecryptBytes);

        // В декриптнутых данных присутствуют лишние \0
        int countOfTrailingZeros = 0;
        for (int i = decryptedBytesWithNullBytes.length - 1; i >= 0; i--)
        {
            if (decryptedBytesWithNullBytes[i] == 0)
            {
                countOfTrailingZeros++;
            }
        }

        byte[] effectiveData = new byte[decryptedBytesWithNullBytes.length - countOfTrailingZeros];
        System.arraycopy(decryptedBytesWithNullBytes, 0, effectiveData, 0, effectiveData.length);

        // Without a charset argument, new String decodes with the platform default, which is UTF-8
        // on Android.
        return new String(effectiveData);
    }
}
