package com.lanritec.PegaTag.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: the app's int flags, the stored password cipher and the remote date format.
 */
public class Utils {

    private static final String PREFS_NAME = "PegaTagFlags";
    /**
     * The first 16 UTF-8 bytes of the string, an AES-128 key. The string is longer, so copyOf
     * truncates it.
     */
    private static final byte[] KEY = Arrays.copyOf("com.lanritec.PegaTag.profile".getBytes(StandardCharsets.UTF_8), 16);
    /** The one timestamp format of the OneDrive replies, with an explicit zone, e.g. 2015-03-01T08:30:00+0000. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /** Flags are 0 until set. */
    public static int getPreferences(String key, Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static void setPreferences(String key, int value, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so a getPreferences right after sees the value.
        prefs.edit().putInt(key, value).commit();
    }

    /** AES with a random IV; the result is Base64 text of IV and cipher text. */
    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The layout is a 16-byte IV, then the cipher text. A 5-byte password pads to 16, giving
        // 16 + 16 = 32 bytes, or 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + data.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String stored) throws Exception {
        byte[] in = Base64.decode(stored, Base64.NO_WRAP);
        // Reverses that layout. Input under 16 bytes gives a negative length and cannot decrypt.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static Date parseDate(String s) throws Exception {
        // A new formatter on each call, because SimpleDateFormat keeps state. Locale.US keeps
        // parsing independent of the device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(s);
    }
}
