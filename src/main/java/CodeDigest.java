/**
 * MD5 (RFC 1321) of a string's UTF-8 bytes as 32 lowercase hex characters. CLDC has no
 * MessageDigest, so the game carries its own.
 */
public final class CodeDigest
{
    /**
     * Pads the input bytes out to whole 64-byte blocks and runs each block through 64 steps that
     * mix the four words a to d using K, SHIFTS and the block's sixteen words. It adds each
     * block's result into h, then writes h out as hex. Everything else is local, so separate calls
     * never share state.
     */
    private static final int[] K = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };
    /**
     * Four rotate amounts for each round of 16 steps, picked by (round << 2) | (i & 3). For
     * example, step 21 is round 1 and 21 & 3 is 1, so it uses index 5, a rotate of 9.
     */
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    public final String digest(String s)
    {
        byte[] data;
        try
        {
            data = s.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            // If the UTF-8 encoding throws, the platform's default charset is used instead.
            data = s.getBytes();
        }
        // Padding: 0x80, zeros, then the bit length (little-endian), to a whole 64-byte block.
        int n = data.length;
        // Leaves room for the 0x80 byte and the 8 length bytes, rounded up to 64. With n 55 this
        // gives 64 bytes; with n 56 it gives 128, because the length no longer fits after the
        // marker.
        byte[] msg = new byte[((n + 8) / 64 + 1) * 64];
        System.arraycopy(data, 0, msg, 0, n);
        msg[n] = (byte) 0x80;
        long bits = (long) n * 8;
        for (int i = 0; i < 8; i++)
        {
            // Byte i takes bits 8i to 8i + 7, so the low byte comes first.
            msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] w = new int[16];
        for (int off = 0; off < msg.length; off += 64)
        {
            for (int i = 0; i < 16; i++)
            {
                int p = off + 4 * i;
                // Each message word is read little-endian from four bytes.
                w[i] = (msg[p] & 0xff) | (msg[p + 1] & 0xff) << 8 | (msg[p + 2] & 0xff) << 16 | (msg[p + 3] & 0xff) << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++)
            {
                int round = i >> 4;
                int f;
                int g;
                if (round == 0)
                {
                    f = (b & c) | (~b & d);
                    g = i;
                }
                else if (round == 1)
                {
                    f = (d & b) | (~d & c);
                    // Each step draws on one of the block's 16 message words. For example, i 16
                    // gives (5 * 16 + 1) & 15, which is word 1.
                    g = (5 * i + 1) & 15;
                }
                else if (round == 2)
                {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                }
                else
                {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int x = a + f + K[i] + w[g];
                int shift = SHIFTS[(round << 2) | (i & 3)];
                a = d;
                d = c;
                c = b;
                // Rotates x left by shift and adds b; the other words each move one place along.
                b = b + ((x << shift) | (x >>> (32 - shift)));
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        StringBuffer hex = new StringBuffer(32);
        for (int i = 0; i < 16; i++)
        {
            // Each word of h is written low byte first. For example, i 5 takes bits 8 to 15 of
            // h[1].
            int v = (h[i >> 2] >>> (8 * (i & 3))) & 0xff;
            hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
        }
        return hex.toString();
    }
}
