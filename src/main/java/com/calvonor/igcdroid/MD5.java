package com.calvonor.igcdroid;

/* Implementation of the MD5 algorithm, converted from a Python version.
 * Can calculate MD5 of strings via "update(String)" or "update(byte[])"
 * Algorithm: RFC 1321
 */

// Example usage :
// MD5 m = new MD5();
// m.update("Linux Journal");
// m.Finalize();
// m.hexdigest();
class MD5 {
    byte [] buffer = new byte[64];  // bytes that didn't fit in the last 64byte chunk
    long ByteCount;  // bytes processed so far
    /**
     * These are the four chaining words, updated after every 64-byte block.
     */
    int [] state = new int[4];  
    /**
     * This only holds a meaningful value once finalized is true.
     */
    byte [] digest = new byte[16];
    boolean finalized;  // is the digest already computed?

    MD5() { init(); } // constructor
    
    // per-round shift amounts:
    static final int S11 = 7;
    static final int S12 = 12;
    static final int S13 = 17;
    static final int S14 = 22;
    static final int S21 = 5;
    static final int S22 = 9;
    static final int S23 = 14;
    static final int S24 = 20;
    static final int S31 = 4;
    static final int S32 = 11;
    static final int S33 = 16;
    static final int S34 = 23;
    static final int S41 = 6;
    static final int S42 = 10;
    static final int S43 = 15;
    static final int S44 = 21;

    void Finalize() {  // MD5.Finalize just calculates the final digest of all bytes
        //if the original string is 'Hello,\nWorld!\n' , this does the following:
        //0. ByteCount = 14 because the string is 14 characters
        //1. append an 0x80 byte
        //"Hello,\nWorld!\n" -> "Hello,\nWorld!\n\x80"
        //2. pad with \x00 bytes so that the length mod 64 == 56
        //"Hello,\nWorld!\n\x80" -> "Hello,\nWorld!\n\x80\x00\x00\x00..." 
        //"Hello,\nWorld!\n\x80" is 15bytes, the next 41 bytes were padded with \x00
        //3. append 8 bytes with the 64 bit binary representation of the bit length, so:
        // 'Hello,\nWorld!\n\x80\x00\x00\x00...\x00\x70\x00\x00\x00\x00\x00\x00\x00'
        // (the \x70 byte is 112, as in 14 chars * 8 bits, and the rest are 0 bytes) 
        //where in the above string "..." represents \x00 bytes
        if (finalized == false) {
            //pad final buffer with the 64bit bitcount:
            int[] tmp = new int[2];
            // The bit count must be taken here, before any padding goes through update(), because
            // update() increments ByteCount for every padding byte too. A 14-byte input gives 112
            // bits: 0x70 in the low word and 0 in the high word.
            tmp[0] = (int)(8 * ByteCount);              //lower 32bits
            tmp[1] = (int)((8 * ByteCount) >>> 32);     //upper 32bits
            
            byte [] bits = encode(tmp); // final bitcount in 8bytes (stored little endian)

            // This is the number of bytes already waiting in the current 64-byte block.
            int index = (int)(ByteCount & (0x3F)); //get index to see what's in the buffer. 0x3F is 63
            int padLen;
            
            // After padding, the 0x80 byte, the zeros and the 8 length bytes always end exactly on
            // a block boundary. Index 14 pads 42 bytes (14+42+8=64). Index 60 pads 60 bytes
            // (60+60+8=128, two blocks).
            if ( index < 56 ) //must pad to 56 mod 64:
                padLen = 56 - index;  // if index = 0 we pad 56 bytes, therefore index < 56, padLen must be > 0
            else
                padLen = 120 - index; // if index = 56 we pad 64 bytes, etc., index can be at most 63, 120-63 is 57.
            
            // padLen is always at least 1 here, so the 0x80 marker byte is always written.
            if(padLen > 0) {
                update((byte)0x80); //append 0x080 byte
            }
	    for(int i=1;i<padLen;i++)
                update((byte)0);    // append (padLen-1) 0x00 bytes
            //normally, the final buffer should contain our string with 1 byte 0x080, padding 0x00 bytes and the final bitcount:
            update(bits);
            // The last update(bits) has just filled a block and run transform, so state now holds
            // the final chaining values. Each word is written low byte first.
            digest = encode(state);
            // Once set, later Finalize calls do nothing. init() must run before the object can
            // hash new input.
            finalized = true;
        }
    }    
    
    /**
     * This returns 32 lowercase hex characters, or an empty string if Finalize has not run.
     */
    String hexdigest() {
        String s;
        if( finalized == true ) {
            s = "";
            for(int i=0;i<16;i++) {
                // %02x on a byte prints its unsigned value, so negative bytes still give two
                // digits.
                s = s + String.format(java.util.Locale.US, "%02x",digest[i]);
            }            
            return s;
        }
        else 
            return "";
    }
    
    /**
     * These are the standard MD5 starting values for the four state words.
     */
    public void init() {
        init(0x67452301,0xefcdab89,0x98badcfe,0x10325476);
    }
    
    /**
     * This resets the byte count but not buffer or digest. Old buffer bytes are overwritten before
     * they are read again.
     */
    public void init(int f1, int f2, int f3, int f4) {
        // for testing purposes, a,b,c,d can be initialized with non-default values.
        // if this is called, then the init values will be those given by f1,f2,f3,f4
        // and not their default values
        finalized = false;
        ByteCount = 0;
        state[0] = f1;
        state[1] = f2;
        state[2] = f3;
        state[3] = f4;
    }
    
    //MD5 per RFC 1321
    //f(x,y,z) = (x and y) or (not x) and z
    static int F(int x, int y, int z) {
        return (~x & z) | (y & x);
    }

    static int G(int x, int y, int z) {
        return (x & z) | (y & ~z);
    }

    static int H(int x, int y, int z) {
        return x ^ y ^ z;
    }

    static int I(int x, int y, int z) {
        return y ^ (~z | x);
    }

    static int FF(int a, int b, int c, int d, int x, int s, int ac) {
        return b + rotate_left((a + F(b, c, d) + x + ac), s);
    }

    static int GG(int a, int b, int c, int d, int x, int s, int ac) {
        return b + rotate_left((a + G(b, c, d) + x + ac), s);
    }

    static int HH(int a, int b, int c, int d, int x, int s, int ac) {
        return b + rotate_left((a + H(b, c, d) + x + ac), s);
    }

    static int II(int a, int b, int c, int d, int x, int s, int ac) {
        return b + rotate_left((a + I(b, c, d) + x + ac), s);
    }

    /**
     * The bits shifted out on the left come back in on the right. The unsigned >>> stops sign bits
     * from filling in.
     */
    static int rotate_left(int x, int n) {
        int a =  x << n;
        int b =  x >>> (32-n);
        return a | b;
    }

    /**
     * The input length must be a multiple of 4. Words are read little-endian, so bytes 01 02 03 04
     * become 0x04030201.
     */
    int[] decode(byte[] bytes) { // converts array of bytes into array of int32
        int M[] = new int[bytes.length / 4];
        int j = 0;

        for (int i = 0; i < bytes.length; i += 4)
            M[j++] = ((bytes[i + 0] & 0xFF)) | ((bytes[i + 1] & 0xFF) << 8)
                    | ((bytes[i + 2] & 0xFF) << 16)
                    | ((bytes[i + 3] & 0xFF) << 24);
        return M;
    }

    /**
     * This is the reverse of decode: 0x67452301 becomes the bytes 01 23 45 67.
     */
    byte[] encode(int[] ints) {
        byte out[] = new byte[4 * ints.length];
        int j = 0;
        byte a;
        for (int vals : ints) {
            a = (byte) (0xFF & (vals));
            out[j + 0] = a;
            a = (byte) (0xFF & (vals >>> 8));
            out[j + 1] = a;
            a = (byte) (0xFF & (vals >>> 16));
            out[j + 2] = a;
            a = (byte) (0xFF & (vals >>> 24));
            out[j + 3] = a;
            j += 4;
        }
        return out;
    }

    /**
     * The block must be exactly 64 bytes, which gives 16 message words.
     */
    void transform(byte[] buffer) {
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        int M[] = decode(buffer);

        /* Round 1 */
        a = FF(a, b, c, d, M[0], S11, 0xd76aa478); /* 1 */
        // Each step writes a different register, rotating through a, d, c, b. Swapping argument
        // order changes the hash.
        d = FF(d, a, b, c, M[1], S12, 0xe8c7b756); /* 2 */
        c = FF(c, d, a, b, M[2], S13, 0x242070db); /* 3 */
        b = FF(b, c, d, a, M[3], S14, 0xc1bdceee); /* 4 */
        a = FF(a, b, c, d, M[4], S11, 0xf57c0faf); /* 5 */
        d = FF(d, a, b, c, M[5], S12, 0x4787c62a); /* 6 */
        c = FF(c, d, a, b, M[6], S13, 0xa8304613); /* 7 */
        b = FF(b, c, d, a, M[7], S14, 0xfd469501); /* 8 */
        a = FF(a, b, c, d, M[8], S11, 0x698098d8); /* 9 */
        d = FF(d, a, b, c, M[9], S12, 0x8b44f7af); /* 10 */
        c = FF(c, d, a, b, M[10], S13, 0xffff5bb1); /* 11 */
        b = FF(b, c, d, a, M[11], S14, 0x895cd7be); /* 12 */
        a = FF(a, b, c, d, M[12], S11, 0x6b901122); /* 13 */
        d = FF(d, a, b, c, M[13], S12, 0xfd987193); /* 14 */
        c = FF(c, d, a, b, M[14], S13, 0xa679438e); /* 15 */
        b = FF(b, c, d, a, M[15], S14, 0x49b40821); /* 16 */

        /* Round 2 */
        a = GG(a, b, c, d, M[1], S21, 0xf61e2562); /* 17 */
        d = GG(d, a, b, c, M[6], S22, 0xc040b340); /* 18 */
        c = GG(c, d, a, b, M[11], S23, 0x265e5a51); /* 19 */
        b = GG(b, c, d, a, M[0], S24, 0xe9b6c7aa); /* 20 */
        a = GG(a, b, c, d, M[5], S21, 0xd62f105d); /* 21 */
        d = GG(d, a, b, c, M[10], S22, 0x02441453); /* 22 */
        c = GG(c, d, a, b, M[15], S23, 0xd8a1e681); /* 23 */
        b = GG(b, c, d, a, M[4], S24, 0xe7d3fbc8); /* 24 */
        a = GG(a, b, c, d, M[9], S21, 0x21e1cde6); /* 25 */
        d = GG(d, a, b, c, M[14], S22, 0xc33707d6); /* 26 */
        c = GG(c, d, a, b, M[3], S23, 0xf4d50d87); /* 27 */
        b = GG(b, c, d, a, M[8], S24, 0x455a14ed); /* 28 */
        a = GG(a, b, c, d, M[13], S21, 0xa9e3e905); /* 29 */
        d = GG(d, a, b, c, M[2], S22, 0xfcefa3f8); /* 30 */
        c = GG(c, d, a, b, M[7], S23, 0x676f02d9); /* 31 */
        b = GG(b, c, d, a, M[12], S24, 0x8d2a4c8a); /* 32 */

        /* Round 3 */
        a = HH(a, b, c, d, M[5], S31, 0xfffa3942); /* 33 */
        d = HH(d, a, b, c, M[8], S32, 0x8771f681); /* 34 */
        c = HH(c, d, a, b, M[11], S33, 0x6d9d6122); /* 35 */
        b = HH(b, c, d, a, M[14], S34, 0xfde5380c); /* 36 */
        a = HH(a, b, c, d, M[1], S31, 0xa4beea44); /* 37 */
        d = HH(d, a, b, c, M[4], S32, 0x4bdecfa9); /* 38 */
        c = HH(c, d, a, b, M[7], S33, 0xf6bb4b60); /* 39 */
        b = HH(b, c, d, a, M[10], S34, 0xbebfbc70); /* 40 */
        a = HH(a, b, c, d, M[13], S31, 0x289b7ec6); /* 41 */
        d = HH(d, a, b, c, M[0], S32, 0xeaa127fa); /* 42 */
        c = HH(c, d, a, b, M[3], S33, 0xd4ef3085); /* 43 */
        b = HH(b, c, d, a, M[6], S34, 0x04881d05); /* 44 */
        a = HH(a, b, c, d, M[9], S31, 0xd9d4d039); /* 45 */
        d = HH(d, a, b, c, M[12], S32, 0xe6db99e5); /* 46 */
        c = HH(c, d, a, b, M[15], S33, 0x1fa27cf8); /* 47 */
        b = HH(b, c, d, a, M[2], S34, 0xc4ac5665); /* 48 */

        /* Round 4 */
        a = II(a, b, c, d, M[0], S41, 0xf4292244); /* 49 */
        d = II(d, a, b, c, M[7], S42, 0x432aff97); /* 50 */
        c = II(c, d, a, b, M[14], S43, 0xab9423a7); /* 51 */
        b = II(b, c, d, a, M[5], S44, 0xfc93a039); /* 52 */
        a = II(a, b, c, d, M[12], S41, 0x655b59c3); /* 53 */
        d = II(d, a, b, c, M[3], S42, 0x8f0ccc92); /* 54 */
        c = II(c, d, a, b, M[10], S43, 0xffeff47d); /* 55 */
        b = II(b, c, d, a, M[1], S44, 0x85845dd1); /* 56 */
        a = II(a, b, c, d, M[8], S41, 0x6fa87e4f); /* 57 */
        d = II(d, a, b, c, M[15], S42, 0xfe2ce6e0); /* 58 */
        c = II(c, d, a, b, M[6], S43, 0xa3014314); /* 59 */
        b = II(b, c, d, a, M[13], S44, 0x4e0811a1); /* 60 */
        a = II(a, b, c, d, M[4], S41, 0xf7537e82); /* 61 */
        d = II(d, a, b, c, M[11], S42, 0xbd3af235); /* 62 */
        c = II(c, d, a, b, M[2], S43, 0x2ad7d2bb); /* 63 */
        b = II(b, c, d, a, M[9], S44, 0xeb86d391); /* 64 */

        // The round result is added onto the previous state rather than replacing it, which links
        // each block to the ones before.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;

    }

    void update(byte[] inp) {
        // update digest with contents of byte array "inp"
        for (byte b : inp)
            update(b);
    }

    /**
     * Each char keeps only its low 8 bits. Characters above 0xFF do not hash as their UTF-8 bytes
     * would.
     */
    void update(String inp) {  //updates buffer
        // update digest with contents of string "inp"
        for (int i = 0; i < inp.length(); i++)
            update((byte) inp.charAt(i));
    }

    void update(byte inp) {
        // updates digest with one byte

        // how many bytes have already been added
        int index = (int) (ByteCount & (0x3F)); //0x3F is 63, to get its index in the 64byte buffer

        // ByteCount counts every byte, including the padding added by Finalize.
        ByteCount++;

        // add byte to buffer
        buffer[index] = inp;

        // Filling the 64th slot hashes the block. The next byte then starts again at index 0 and
        // overwrites the buffer.
        if (index == 63) // if last index
            transform(buffer);  // perform transform
    }
}
