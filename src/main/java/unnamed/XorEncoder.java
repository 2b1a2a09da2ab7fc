/*
 * Produces a digit string from text by XORing each character with a key character and writing each
 * result as zero-padded decimal. The key index restarts at zero whenever it reaches the key
 * length.
 */
package unnamed;

public final class XorEncoder {

    // XORs the text with the repeating key and writes each code as four decimal digits
    public static String xorEncode(String text, String key) {
        int[] codes = new int[text.length()];
        int i = 0;
        int k = 0;
        String result = "";
        String padded = "";
        while (i < text.length()) {
            // Wrapping the index lets a short key repeat: with key "ab", a five-character text
            // uses a, b, a, b, a.
            if (k == key.length()) {
                k = 0;
            }
            codes[i] = text.charAt(i) ^ key.charAt(k);
            i++;
            k++;
        }
        // For example, 'A' (65) XOR 'B' (66) is 3, which becomes "0003"; a code of 120 becomes
        // "0120".
        for (int s = 0; s < text.length(); s++) {
            if (codes[s] < 10) {
                padded = "000" + codes[s];
            } else if (codes[s] < 100) {
                padded = "00" + codes[s];
            } else if (codes[s] < 1000) {
                padded = "0" + codes[s];
            }
            result += padded;
        }
        return result;
    }
}
