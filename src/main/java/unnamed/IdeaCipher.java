/*
 * Decrypts hex-encoded text with the IDEA block cipher (64-bit blocks, 128-bit key, eight rounds
 * plus an output transform), applying the same key to each 8-byte block on its own. setKey must be
 * called first. It stores the key bytes that decrypt passes to processBlocks, and if it has not
 * been called, decrypt catches the resulting exception and returns an empty string. processBlocks
 * pads the data, expands the key into 52 16-bit subkeys, builds the decryption schedule with
 * mulInv, and runs the rounds using mul, readUShort and writeShort.
 */
package unnamed;

public final class IdeaCipher {
    private byte[] keyBytes = null;

    // Pads the key with '0' up to 16 characters, or cuts it to 16
    public final byte[] setKey(String str) {
        // For example, "abc" becomes "abc0000000000000". The bytes come from the platform default
        // encoding.
        int len;
        if ((len = str.length()) < 16) {
            for (int i = 0; i < 16 - len; i++) {
                str = str.concat("0");
            }
        } else {
            str = str.substring(0, 16);
        }
        keyBytes = str.getBytes();
        return keyBytes;
    }

    // Decrypts a hex string and drops the last 6 characters of the plain text
    public final String decrypt(String str) {
        String ret = "";
        try {
            // Any exception inside is caught and yields an empty string. Examples are odd-length
            // or non-hex input, no key set, or plain text shorter than 6 characters.
            String raw = new String(processBlocks(keyBytes, hexToBytes(str.getBytes()), false));
            int end = raw.length() - 6;
            return raw.substring(0, end);
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        }
    }

    private static int readUShort(byte[] data, int offset) {
        // Reads big-endian: the bytes 0x12, 0xAB give 0x12AB, and the masks remove the sign
        // extension of Java bytes.
        return ((data[offset] << 8) & 0xFF00) + (data[offset + 1] & 0xFF);
    }

    private static void writeShort(int value, byte[] dest, int offset) {
        dest[offset] = (byte) (value >>> 8);
        dest[offset + 1] = (byte) value;
    }

    // Multiplication modulo 65537, with 0 standing for 65536
    private static int mul(int x, int y) {
        int result;
        // A zero operand means 65536, which is congruent to -1, so the product is 65537 minus the
        // other operand; 0 times 0 gives 65537 masked to 1.
        if (x == 0) {
            result = 65537 - y;
        } else if (y == 0) {
            result = 65537 - x;
        } else {
            int product;
            // Since 65536 ≡ -1 mod 65537, high*65536+low reduces to low-high, plus one when that
            // is negative. For example, 65535*65535 gives high 65534 and low 1, so 1-65534+1 =
            // -65532, which masks to 4. Using >>> keeps high correct even when the int product
            // overflows.
            int low = (product = x * y) & 0xFFFF;
            int high = product >>> 16;
            result = low - high + (low < high ? 1 : 0);
        }
        return result & 0xFFFF;
    }

    private int[] expandKey(byte[] key) {
        int[] ek = new int[52];
        if (key.length < 16) {
            byte[] padded = new byte[16];
            System.arraycopy(key, 0, padded, padded.length - key.length, key.length);
            key = padded;
        }
        for (int i = 0; i < 8; i++) {
            ek[i] = readUShort(key, i << 1);
        }
        for (int i = 8; i < 52; i++) {
            // Each later group of eight is the previous 128 bits rotated left by 25. A subkey
            // joins the low 7 bits of one word with the top 9 bits of the next. Positions 6 and 7
            // of a group take their neighbours from the start of the previous group.
            if ((i & 7) < 6) {
                ek[i] = ((ek[i - 7] & 0x7F) << 9 | ek[i - 6] >> 7) & 0xFFFF;
            } else if ((i & 7) == 6) {
                ek[i] = ((ek[i - 7] & 0x7F) << 9 | ek[i - 14] >> 7) & 0xFFFF;
            } else {
                ek[i] = ((ek[i - 15] & 0x7F) << 9 | ek[i - 14] >> 7) & 0xFFFF;
            }
        }
        return ek;
    }

    // Multiplicative inverse modulo 65537
    private static int mulInv(int x) {
        // 0, which stands for 65536 and is its own inverse, and 1 are returned unchanged.
        if (x < 2) {
            return x;
        }
        // Runs the extended Euclidean algorithm on 65537 and x, with coefficients kept mod 65536.
        // For x=2, t1 is 32768 and the remainder is 1, so the loop is skipped and the result is
        // 32769; 2*32769 = 65538 ≡ 1.
        int t0 = 1;
        int t1 = 65537 / x;
        int y = 65537 % x;
        while (y != 1) {
            int q = x / y;
            x %= y;
            t0 = (t0 + t1 * q) & 0xFFFF;
            if (x == 1) {
                return t0;
            }
            q = y / x;
            y %= x;
            t1 = (t1 + t0 * q) & 0xFFFF;
        }
        return (1 - t1) & 0xFFFF;
    }

    // Pads to a multiple of blockSize; every pad byte holds the pad length
    private static byte[] pad(byte[] data, int blockSize) {
        int len = data.length;
        // Always adds at least one byte: 5 bytes with blockSize 8 gain three 3s, and 8 bytes gain
        // eight 8s.
        int pad = blockSize - (len % blockSize);
        int total = len + pad;
        byte[] out = new byte[total];
        System.arraycopy(data, 0, out, 0, len);
        for (int i = len; i < total; i++) {
            out[i] = (byte) pad;
        }
        return out;
    }

    private byte[] processBlocks(byte[] key, byte[] data, boolean encrypt) {
        // A 16-byte key grows to 32 bytes here, but only the first 16 are copied into keyCopy.
        // Data already a multiple of 8 gains a whole extra block, which is processed like the
        // others.
        byte[] paddedKey = pad(key, 16);
        byte[] paddedData = pad(data, 8);
        int numBlocks = paddedData.length / 8;
        byte[] output = new byte[paddedData.length];

        for (int i = 0; i < numBlocks; i++) {
            byte[] keyCopy = new byte[16];
            byte[] block = new byte[8];
            System.arraycopy(paddedKey, 0, keyCopy, 0, 16);
            System.arraycopy(paddedData, i << 3, block, 0, 8);
            byte[] blockOut = new byte[8];

            int[] roundKeys;
            if (!encrypt) {
                // Decrypt: expand key, then invert and negate all subkeys in reverse order
                int[] expanded = expandKey(keyCopy);
                int[] dk = new int[52];
                int src = 0;
                int dst = 52;
                int t0 = mulInv(expanded[src++]);
                int t1 = 0 - expanded[src++] & 0xFFFF;
                int t2 = 0 - expanded[src++] & 0xFFFF;
                int t3 = mulInv(expanded[src++]);
                dst -= 1; dk[dst] = t3;
                dst -= 1; dk[dst] = t2;
                dst -= 1; dk[dst] = t1;
                dst -= 1; dk[dst] = t0;

                // Middle rounds store their two additive subkeys swapped (t1 after t2) because
                // each round exchanges x1 and x2. The outer groups keep their order, and the two
                // multiply-add subkeys are copied unchanged.
                for (int round = 1; round < 8; round++) {
                    int mc1 = expanded[src++];
                    int mc2 = expanded[src++];
                    dst -= 1; dk[dst] = mc2;
                    dst -= 1; dk[dst] = mc1;

                    t0 = mulInv(expanded[src++]);
                    t1 = 0 - expanded[src++] & 0xFFFF;
                    t2 = 0 - expanded[src++] & 0xFFFF;
                    t3 = mulInv(expanded[src++]);
                    dst -= 1; dk[dst] = t3;
                    dst -= 1; dk[dst] = t1;
                    dst -= 1; dk[dst] = t2;
                    dst -= 1; dk[dst] = t0;
                }

                int mc1 = expanded[src++];
                int mc2 = expanded[src++];
                dst -= 1; dk[dst] = mc2;
                dst -= 1; dk[dst] = mc1;

                t0 = mulInv(expanded[src++]);
                t1 = 0 - expanded[src++] & 0xFFFF;
                t2 = 0 - expanded[src++] & 0xFFFF;
                t3 = mulInv(expanded[src]);
                dst -= 1; dk[dst] = t3;
                dst -= 1; dk[dst] = t2;
                dst -= 1; dk[dst] = t1;
                dst -= 1; dk[dst] = t0;

                roundKeys = dk;
            } else {
                roundKeys = expandKey(keyCopy);
            }

            // IDEA rounds
            int idx = 0;
            int x0 = readUShort(block, 0);
            int x1 = readUShort(block, 2);
            int x2 = readUShort(block, 4);
            int x3 = readUShort(block, 6);

            for (int round = 0; round < 8; round++) {
                int m0 = mul(x0, roundKeys[idx++]);
                int s1 = (x1 + roundKeys[idx++]) & 0xFFFF;
                int s2 = (x2 + roundKeys[idx++]) & 0xFFFF;
                int m3 = mul(x3, roundKeys[idx++]);
                int tmp1 = s1, tmp2 = s2;
                int mt = mul((s2 ^ m0) & 0xFFFF, roundKeys[idx++]);
                int mu = mul(((s1 ^ m3) + mt) & 0xFFFF, roundKeys[idx++]);

                x0 = m0 ^ mu;
                x3 = m3 ^ ((mu + mt) & 0xFFFF);
                x1 = mu ^ tmp2;
                x2 = ((mu + mt) & 0xFFFF) ^ tmp1;
            }

            int y0 = mul(x0, roundKeys[idx++]);
            // The output transform takes x2 before x1, which undoes the last round's exchange. y1
            // and y2 are left unmasked because writeShort keeps only their low 16 bits.
            int y1 = x2 + roundKeys[idx++];
            int y2 = x1 + roundKeys[idx++];
            int y3 = mul(x3, roundKeys[idx]);
            writeShort(y0, blockOut, 0);
            writeShort(y1, blockOut, 2);
            writeShort(y2, blockOut, 4);
            writeShort(y3, blockOut, 6);

            System.arraycopy(blockOut, 0, output, i << 3, 8);
        }
        return output;
    }

    private static byte[] hexToBytes(byte[] hex) {
        if (hex.length % 2 != 0) {
            // A non-hex pair makes parseInt throw NumberFormatException.
            throw new IllegalArgumentException("Length Not Double Num");
        }
        byte[] bytes = new byte[hex.length / 2];
        for (int i = 0; i < hex.length; i += 2) {
            String pair = new String(hex, i, 2);
            bytes[i / 2] = (byte) Integer.parseInt(pair, 16);
        }
        return bytes;
    }
}
