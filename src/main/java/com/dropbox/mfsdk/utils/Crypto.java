/*
 * Builds the signature that ApiService.post attaches: the sorted parameters plus the app key,
 * hashed with MD5.
 */
package com.dropbox.mfsdk.utils;

import com.dropbox.mfsdk.base.MFContext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Crypto {

    /**
     * MD5 of "k1=v1&k2=v2..." in key order followed by the app key, as 32 lower-case hex digits.
     */
    public static String MakeSignature2(Map<String, Object> params) {
        StringBuilder text = new StringBuilder();
        // TreeMap sorts the keys as strings, so the input map's order does not matter. For
        // example, {b=2, a=1} with key K signs "a=1&b=2K".
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append(MFContext.appKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            // Sign 1 keeps the digest positive, and %032x pads with leading zeros, so the result
            // is always 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
