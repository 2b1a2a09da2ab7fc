/*
 * Computes the MD5 hash of a string and returns it as 32 lowercase hex characters. hash resets the
 * four-word state and the bit counter. It then feeds the string's bytes through update, which
 * buffers partial input and passes each full 64-byte block to transform. Finally it pads to 56
 * bytes mod 64, appends the 8-byte little-endian bit count and encodes the state. The 32-bit words
 * live in long fields, and state, counter and buffer are instance fields reused by every call, so
 * calls on one instance must not overlap.
 */
package unnamed;

public final class Md5
{
 
    /**
     * The four accumulators A to D. Only the low 32 bits count: sums may carry higher, and
     * encodeWords keeps just the low 32 bits.
     */
    private long[] state = new long[4];         
    /**
     * Message length in bits, low word in [0] and high word in [1]; encoded as the final 8 bytes
     * of padding.
     */
    private long[] bitCount = new long[2];      
    /**
     * Holds the bytes of an incomplete block between update calls; (bitCount[0] >>> 3) & 0x3f says
     * how many are valid.
     */
    private byte[] buffer = new byte[64];
    /**
     * The four state words written out as 16 little-endian bytes.
     */
    private byte[] digest = new byte[16];       
    private String hexDigest;      
    
    /*
     * Implementation of the 4 basic operations of MD5,
     * each followed by a 32-bit left rotation by s bits
     * return
     *   long: result of the operation
     */
    private static long FF(long a, long b, long c, long d, long x, long s, long ac) 
    {
        // F picks c's bits where b is set and d's where b is clear.
        long eax = a + ((b & c) | ((~b) & d)) + x + ac;
        // The int casts cut the sum to 32 bits so the shift pair rotates within a word, e.g.
        // 0x80000000 rotated by 7 gives 0x00000040; the result may be sign-extended or exceed 32
        // bits, which later masking tolerates.
        return ((int)eax << (int)s | (int)eax >>> (int)(32 - s)) + b;
    }

    private static long GG(long a, long b, long c, long d, long x, long s, long ac) 
    {
        // G picks b's bits where d is set and c's where d is clear.
        long eax = a + ((b & d) | (c & (~d))) + x + ac;
        return ((int)eax << (int)s | (int)eax >>> (int)(32 - s)) + b;
    }

    private static long HH(long a, long b, long c, long d, long x, long s, long ac) 
    {
        // H is the bitwise parity of b, c and d.
        long eax = a + (b ^ c ^ d) + x + ac;
        return ((int)eax << (int)s | (int)eax >>> (int)(32 - s)) + b;
    }

    private static long II(long a, long b, long c, long d, long x, long s, long ac) 
    {
        long eax = a + ((~d | b) ^ c) + x + ac;
        return ((int)eax << (int)s | (int)eax >>> (int)(32 - s)) + b;
    }

    /* 
     * Set up the buffer, ready to go 
     */
    private void reset() 
    {
        // The buffer need not be cleared, because after reset the index is 0 and every buffered
        // byte is overwritten before transform reads it.
        bitCount[0] = 0;
        bitCount[1] = 0;

        // The standard MD5 initial chaining values.
        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }


    /* 
     * Main update function 
     */
    private void update(byte[] buf, int length) 
    {
        byte[] block = new byte[64];
        int index;
        int partLen;
        int i;

        // Number of bytes already buffered, e.g. after 70 bytes bitCount[0] is 560, 560 >>> 3 is
        // 70, and 70 & 0x3f is 6.
        index = ((int)(bitCount[0] >>> 3) & 0x3f);

        // If the low count wraps after adding, carry one into the high word.
        if ((bitCount[0] += (length << 3)) < (length << 3)) 
        {
            bitCount[1]++;
        }
        // length >>> 29 gives the bits of length * 8 that lie above 32 bits.
        bitCount[1] += (length >>> 29);
        partLen = 64 - index;
        // Example with index 6 and length 130: partLen 58 completes the buffer, bytes 58 to 121 go
        // straight to transform, and the last 8 bytes land at buffer[0].
        if (length >= partLen) 
        {
            copyBytes(buffer, buf, index, 0, partLen);
            transform(buffer);

            for (i = partLen; i + 63 < length; i += 64) 
            {
                copyBytes(block, buf, 0, i, 64);
                transform(block);
            }
            index = 0;
        } 
        else 
        {
            // Too few bytes to finish a block, so everything is appended at index.
            i = 0;
        }
        copyBytes(buffer, buf, index, i, length - i);
    }

    /* 
     *  Array to destination array 
     */
    private static void copyBytes(byte[] dest, byte[] source, int d_pos, int s_pos, int l) 
    {
        // Copies l bytes; callers size l so that neither array is overrun.
        int i;
        for (i = 0; i < l; i++) 
        {
            dest[d_pos + i] = source[s_pos + i];
        }
    }

    /* 
    * The MD5 transformation of the four accumulators
    */
    private void transform(byte block[]) 
    {
        long a = state[0], b = state[1], c = state[2], d = state[3];
        long[] x = new long[16];
        int i;
        int j;

        // Decodes the block into 16 little-endian 32-bit words.
        for (i = 0, j = 0; j < 64; i++, j += 4) 
        {
            // toUnsigned stops a negative byte from sign-extending and filling the upper bits of
            // the OR.
            x[i] = (long)(toUnsigned(block[j]) | 
                         (toUnsigned(block[j + 1]) << 8) | 
                         (toUnsigned(block[j + 2]) << 16) | 
                         (toUnsigned(block[j + 3]) << 24));
        }

        /**** Round 1 */
        a = FF(a, b, c, d, x[ 0],  7, 0xd76aa478L); /* 1 */
        // Each step shifts the roles of a, b, c and d by one. Round 1 reads the words in order 0
        // to 15 with shifts 7, 12, 17 and 22.
        d = FF(d, a, b, c, x[ 1], 12, 0xe8c7b756L); /* 2 */
        c = FF(c, d, a, b, x[ 2], 17, 0x242070dbL); /* 3 */ 
        b = FF(b, c, d, a, x[ 3], 22, 0xc1bdceeeL); /* 4 */ 
        a = FF(a, b, c, d, x[ 4],  7, 0xf57c0fafL); /* 5 */ 
        d = FF(d, a, b, c, x[ 5], 12, 0x4787c62aL); /* 6 */ 
        c = FF(c, d, a, b, x[ 6], 17, 0xa8304613L); /* 7 */ 
        b = FF(b, c, d, a, x[ 7], 22, 0xfd469501L); /* 8 */ 
        a = FF(a, b, c, d, x[ 8],  7, 0x698098d8L); /* 9 */ 
        d = FF(d, a, b, c, x[ 9], 12, 0x8b44f7afL); /* 10 */
        c = FF(c, d, a, b, x[10], 17, 0xffff5bb1L); /* 11 */ 
        b = FF(b, c, d, a, x[11], 22, 0x895cd7beL); /* 12 */
        a = FF(a, b, c, d, x[12],  7, 0x6b901122L); /* 13 */ 
        d = FF(d, a, b, c, x[13], 12, 0xfd987193L); /* 14 */ 
        c = FF(c, d, a, b, x[14], 17, 0xa679438eL); /* 15 */ 
        b = FF(b, c, d, a, x[15], 22, 0x49b40821L); /* 16 */ 

        /**** Round 2 */
        a = GG(a, b, c, d, x[ 1],  5, 0xf61e2562L); /* 17 */ 
        // Round 2 reads word (1 + 5k) mod 16 with shifts 5, 9, 14 and 20.
        d = GG(d, a, b, c, x[ 6],  9, 0xc040b340L); /* 18 */ 
        c = GG(c, d, a, b, x[11], 14, 0x265e5a51L); /* 19 */ 
        b = GG(b, c, d, a, x[ 0], 20, 0xe9b6c7aaL); /* 20 */ 
        a = GG(a, b, c, d, x[ 5],  5, 0xd62f105dL); /* 21 */ 
        d = GG(d, a, b, c, x[10],  9, 0x02441453L); /* 22 */ 
        c = GG(c, d, a, b, x[15], 14, 0xd8a1e681L); /* 23 */ 
        b = GG(b, c, d, a, x[ 4], 20, 0xe7d3fbc8L); /* 24 */ 
        a = GG(a, b, c, d, x[ 9],  5, 0x21e1cde6L); /* 25 */ 
        d = GG(d, a, b, c, x[14],  9, 0xc33707d6L); /* 26 */ 
        c = GG(c, d, a, b, x[ 3], 14, 0xf4d50d87L); /* 27 */ 
        b = GG(b, c, d, a, x[ 8], 20, 0x455a14edL); /* 28 */ 
        a = GG(a, b, c, d, x[13],  5, 0xa9e3e905L); /* 29 */ 
        d = GG(d, a, b, c, x[ 2],  9, 0xfcefa3f8L); /* 30 */ 
        c = GG(c, d, a, b, x[ 7], 14, 0x676f02d9L); /* 31 */ 
        b = GG(b, c, d, a, x[12], 20, 0x8d2a4c8aL); /* 32 */ 

        /**** Round 3 */
        a = HH(a, b, c, d, x[ 5],  4, 0xfffa3942L); /* 33 */ 
        // Round 3 reads word (5 + 3k) mod 16 with shifts 4, 11, 16 and 23.
        d = HH(d, a, b, c, x[ 8], 11, 0x8771f681L); /* 34 */ 
        c = HH(c, d, a, b, x[11], 16, 0x6d9d6122L); /* 35 */
        b = HH(b, c, d, a, x[14], 23, 0xfde5380cL); /* 36 */
        a = HH(a, b, c, d, x[ 1],  4, 0xa4beea44L); /* 37 */ 
        d = HH(d, a, b, c, x[ 4], 11, 0x4bdecfa9L); /* 38 */ 
        c = HH(c, d, a, b, x[ 7], 16, 0xf6bb4b60L); /* 39 */ 
        b = HH(b, c, d, a, x[10], 23, 0xbebfbc70L); /* 40 */ 
        a = HH(a, b, c, d, x[13],  4, 0x289b7ec6L); /* 41 */
        d = HH(d, a, b, c, x[ 0], 11, 0xeaa127faL); /* 42 */ 
        c = HH(c, d, a, b, x[ 3], 16, 0xd4ef3085L); /* 43 */ 
        b = HH(b, c, d, a, x[ 6], 23, 0x04881d05L); /* 44 */ 
        a = HH(a, b, c, d, x[ 9],  4, 0xd9d4d039L); /* 45 */ 
        d = HH(d, a, b, c, x[12], 11, 0xe6db99e5L); /* 46 */ 
        c = HH(c, d, a, b, x[15], 16, 0x1fa27cf8L); /* 47 */ 
        b = HH(b, c, d, a, x[ 2], 23, 0xc4ac5665L); /* 48 */ 

        /**** Round 4 */
        a = II(a, b, c, d, x[ 0],  6, 0xf4292244L); /* 49 */ 
        // Round 4 reads word 7k mod 16 with shifts 6, 10, 15 and 21.
        d = II(d, a, b, c, x[ 7], 10, 0x432aff97L); /* 50 */ 
        c = II(c, d, a, b, x[14], 15, 0xab9423a7L); /* 51 */ 
        b = II(b, c, d, a, x[ 5], 21, 0xfc93a039L); /* 52 */ 
        a = II(a, b, c, d, x[12],  6, 0x655b59c3L); /* 53 */ 
        d = II(d, a, b, c, x[ 3], 10, 0x8f0ccc92L); /* 54 */ 
        c = II(c, d, a, b, x[10], 15, 0xffeff47dL); /* 55 */ 
        b = II(b, c, d, a, x[ 1], 21, 0x85845dd1L); /* 56 */ 
        a = II(a, b, c, d, x[ 8],  6, 0x6fa87e4fL); /* 57 */ 
        d = II(d, a, b, c, x[15], 10, 0xfe2ce6e0L); /* 58 */ 
        c = II(c, d, a, b, x[ 6], 15, 0xa3014314L); /* 59 */ 
        b = II(b, c, d, a, x[13], 21, 0x4e0811a1L); /* 60 */ 
        a = II(a, b, c, d, x[ 4],  6, 0xf7537e82L); /* 61 */ 
        d = II(d, a, b, c, x[11], 10, 0xbd3af235L); /* 62 */ 
        c = II(c, d, a, b, x[ 2], 15, 0x2ad7d2bbL); /* 63 */ 
        b = II(b, c, d, a, x[ 9], 21, 0xeb86d391L); /* 64 */ 

        // Adds the block result into the running state; any bits above 32 are dropped at encoding.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * A single 0x80 byte followed by zeros; hash takes the first 1 to 64 bytes of it as padding.
     */
    private static byte[] PADDING = new byte[64]; 
    
    /* 
     * Initialize as digest for finalization 
     */
    static 
    {
        PADDING[0] = (byte)0x80;
    }

    private static long toUnsigned(byte input) 
    {
        // Maps a byte to 0 to 255, e.g. -1 becomes 255.
        return ((input >= 0) ? (int)input : (input & 0xff));
    }

    /* 
     * Little-Endian Encoding, Int to Byte juggling 
     */
    private static void encodeWords(byte[] dest, long[] source, int size) 
    {
        // size is a byte count, so size / 4 words are written, low byte first; bits above 32 are
        // dropped.
        int i;
        int j;

        for (i = 0, j = 0; j < size; i++, j += 4) 
        {
            dest[j] = (byte)(source[i] & 0xff);
            dest[j + 1] = (byte)((source[i] >>> 8) & 0xff);
            dest[j + 2] = (byte)((source[i] >>> 16) & 0xff);
            dest[j + 3] = (byte)((source[i] >>> 24) & 0xff);
        }
    }
    
    public String hash(String source) 
    {
        // getBytes uses the platform default charset, so non-ASCII text can yield different bytes,
        // and hashes, on different platforms.
        byte[] byteString = source.getBytes();
        
        reset();
        update(byteString, byteString.length);

        // Pad to 56 bytes mod 64, then append the bit count
        byte[] bits = new byte[8];
        int index;
        int padLen;

        // The length is captured before padding, because the padding update also raises bitCount.
        encodeWords(bits, bitCount, 8);
        
        index = (int)(bitCount[0] >>> 3) & 0x3f;
        // Brings the length to 56 mod 64, e.g. index 3 pads 53 bytes and index 60 pads 60 bytes to
        // reach 120; the pad is always 1 to 64 bytes.
        padLen = (index < 56) ? (56 - index) : (120 - index);
        update(PADDING, padLen);

        // These 8 bytes complete the final block, so transform runs and the buffer ends empty.
        update(bits, 8);

        encodeWords(digest, state, 16);
        
        // Cleared on each call, since the field survives from the previous hash.
        hexDigest = "";
        for(int i=0; i<16; i++)
        {
            // Convert a byte to hex
            char[] hexDigits = 
            {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
            };
            char[] array = new char[2];

            // High nibble first; & 0xf discards the sign bits that >>> leaves on a negative byte,
            // so 0xab gives "ab".
            array[0] = hexDigits[(digest[i] >>> 4) & 0xf];
            array[1] = hexDigits[digest[i] & 0xf];

            hexDigest += new String (array);
        }
        
        return hexDigest;
    }
    
    /* 
     * Constructor - allocate & init buffers 
    */
    public Md5() 
    {
        // hash calls reset again, so one instance can hash several strings in turn.
        reset();
    }
    
    public static String md5(String data) 
    {
        // Uses a new instance per call, so calls share no state.
        return new Md5().hash(data);
    }
}
