package game;

import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

/** Md5 hashes every byte of a string: a character outside the BMP is two chars but not two bytes. */
public class Md5Test {
    @Test
    public void hashesEveryByteOfTheString() throws Exception {
        String text = "\uD83D\uDE00";
        StringBuffer hex = new StringBuffer();
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        for (int i = 0; i < digest.length; i++) {
            hex.append(Integer.toHexString(digest[i] >> 4 & 15)).append(Integer.toHexString(digest[i] & 15));
        }
        assertEquals(hex.toString(), unnamed.Md5.md5(text));
    }
}
