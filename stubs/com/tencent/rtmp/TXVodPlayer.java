// Stand-in for Tencent's VOD SDK: only the HLS key encryption. Tencent's cipher is its own; this
// stand-in's keyed transform is HMAC-SHA256 of the key's bytes under the fixed key
// "TXVodPlayer stand-in", given as lowercase hex.
package com.tencent.rtmp;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TXVodPlayer {
  /** The encrypted form of a hex key, or null for text that is not hex. */
  public static String getEncryptedPlayKey(String keyHex) {
    if (keyHex == null || !keyHex.matches("([0-9a-fA-F]{2})+")) {
      return null;
    }
    byte[] key = new byte[keyHex.length() / 2];
    for (int i = 0; i < key.length; i++) {
      key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec("TXVodPlayer stand-in".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(key)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
