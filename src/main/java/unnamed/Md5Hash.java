/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. digest packs
 * the characters into little-endian 32-bit words and appends the MD5 padding and bit length. It
 * then runs each 64-byte block through four rounds of sixteen steps built from ff, gg, hh and ii,
 * which share rotateAdd and add. The four chaining words are finally printed byte by byte with
 * toHex.
 */
package unnamed;

public final class Md5Hash {
    private String hexChars = "0123456789abcdef";

    // Little-endian hex of one 32-bit word
    private String toHex(int i) {
        String str = "";
        for (int i1 = 0; i1 <= 3; i1++) {
            str = new StringBuffer(String.valueOf(str))
                .append(hexChars.charAt(i >> (i1 << 3) + 4 & 0x0F))
                .append(hexChars.charAt(i >> (i1 << 3) & 0x0F))
                .toString();
        }
        return str;
    }

    private static int add(int i, int i1) {
        // Adds the low 31 bits of each operand, then XORs both sign bits into bit 31. This equals
        // 32-bit wrap-around addition, because bit 31 of a sum is the XOR of the two top bits and
        // the carry into it.
        return (i & 0x7FFFFFFF) + (i1 & 0x7FFFFFFF) ^ i & 0x80000000 ^ i1 & 0x80000000;
    }

    private int rotateAdd(int i, int i1, int i2, int i3, int i4, int i5) {
        // Computes b + rotl(a + f + x + t, s), with f from i, a from i1, b from i2, word x from
        // i3, shift s from i4 and constant t from i5. The shifts used here lie between 4 and 23,
        // so neither half of the rotation shifts by 32.
        int i6 = add(add(i1, i), add(i3, i5));
        int i7 = i4;
        return add(i6 << i7 | i6 >>> 32 - i7, i2);
    }

    /**
     * The four auxiliary functions select bits (ff, gg), take parity (hh) or mix with a complement
     * (ii). Each passes its result to rotateAdd together with the step's word, shift and constant.
     */
    private int ff(int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        return rotateAdd((i1 & i2) | (~i1 & i3), i, i1, i4, i5, i6);
    }

    private int gg(int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        return rotateAdd((i1 & i3) | (i2 & ~i3), i, i1, i4, i5, i6);
    }

    private int hh(int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        return rotateAdd(i1 ^ i2 ^ i3, i, i1, i4, i5, i6);
    }

    private int ii(int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        return rotateAdd(i2 ^ (i1 | ~i3), i, i1, i4, i5, i6);
    }

    public final String digest(String str) {
        String str1 = str;
        // Counts the 64-byte blocks needed for the text, the 0x80 marker and the 8-byte length.
        // With 55 characters, (63>>6)+1 = 1 block; with 56, (64>>6)+1 = 2, because 56+1+8 exceeds
        // 64.
        int blocks = (str1.length() + 8 >> 6) + 1;
        int[] x = new int[blocks << 4];

        for (int i = 0; i < blocks << 4; i++) {
            x[i] = 0;
        }

        int i;
        for (i = 0; i < str1.length(); i++) {
            // Character i goes into byte i%4 of word i/4, so "abc" puts 0x00636261 in word 0.
            x[i >> 2] |= str1.charAt(i) << (i % 4 << 3);
        }

        // When the loop ends, i equals the length, so the 0x80 marker lands in the byte right
        // after the last character.
        x[i >> 2] |= 128 << (i % 4 << 3);
        // The bit length goes into the second-to-last word, and the last word stays 0.
        x[(blocks << 4) - 2] = str1.length() << 3;

        int[] m = x;
        // These are the standard MD5 initial chaining values written as signed ints.
        int a = 1732584193;
        int b = -271733879;
        int c = -1732584194;
        int d = 271733878;

        for (int k = 0; k < m.length; k += 16) {
            // The saved values are added back after the four rounds as the per-block feed-forward.
            int oldA = a;
            int oldB = b;
            int oldC = c;
            int oldD = d;

            int ra = a;
            int rb = b;
            int rc = c;
            int rd = d;

            // Each step updates one register while the roles rotate a, d, c, b, with word order
            // and constants as set by the MD5 standard.
            ra = ff(ra, rb, rc, rd, m[k + 0], 7, -680876936);
            rd = ff(rd, ra, rb, rc, m[k + 1], 12, -389564586);
            rc = ff(rc, rd, ra, rb, m[k + 2], 17, 606105819);
            rb = ff(rb, rc, rd, ra, m[k + 3], 22, -1044525330);
            ra = ff(ra, rb, rc, rd, m[k + 4], 7, -176418897);
            rd = ff(rd, ra, rb, rc, m[k + 5], 12, 1200080426);
            rc = ff(rc, rd, ra, rb, m[k + 6], 17, -1473231341);
            rb = ff(rb, rc, rd, ra, m[k + 7], 22, -45705983);
            ra = ff(ra, rb, rc, rd, m[k + 8], 7, 1770035416);
            rd = ff(rd, ra, rb, rc, m[k + 9], 12, -1958414417);
            rc = ff(rc, rd, ra, rb, m[k + 10], 17, -42063);
            rb = ff(rb, rc, rd, ra, m[k + 11], 22, -1990404162);
            ra = ff(ra, rb, rc, rd, m[k + 12], 7, 1804603682);
            rd = ff(rd, ra, rb, rc, m[k + 13], 12, -40341101);
            rc = ff(rc, rd, ra, rb, m[k + 14], 17, -1502002290);
            rb = ff(rb, rc, rd, ra, m[k + 15], 22, 1236535329);

            ra = gg(ra, rb, rc, rd, m[k + 1], 5, -165796510);
            rd = gg(rd, ra, rb, rc, m[k + 6], 9, -1069501632);
            rc = gg(rc, rd, ra, rb, m[k + 11], 14, 643717713);
            rb = gg(rb, rc, rd, ra, m[k + 0], 20, -373897302);
            ra = gg(ra, rb, rc, rd, m[k + 5], 5, -701558691);
            rd = gg(rd, ra, rb, rc, m[k + 10], 9, 38016083);
            rc = gg(rc, rd, ra, rb, m[k + 15], 14, -660478335);
            rb = gg(rb, rc, rd, ra, m[k + 4], 20, -405537848);
            ra = gg(ra, rb, rc, rd, m[k + 9], 5, 568446438);
            rd = gg(rd, ra, rb, rc, m[k + 14], 9, -1019803690);
            rc = gg(rc, rd, ra, rb, m[k + 3], 14, -187363961);
            rb = gg(rb, rc, rd, ra, m[k + 8], 20, 1163531501);
            ra = gg(ra, rb, rc, rd, m[k + 13], 5, -1444681467);
            rd = gg(rd, ra, rb, rc, m[k + 2], 9, -51403784);
            rc = gg(rc, rd, ra, rb, m[k + 7], 14, 1735328473);
            rb = gg(rb, rc, rd, ra, m[k + 12], 20, -1926607734);

            ra = hh(ra, rb, rc, rd, m[k + 5], 4, -378558);
            rd = hh(rd, ra, rb, rc, m[k + 8], 11, -2022574463);
            rc = hh(rc, rd, ra, rb, m[k + 11], 16, 1839030562);
            rb = hh(rb, rc, rd, ra, m[k + 14], 23, -35309556);
            ra = hh(ra, rb, rc, rd, m[k + 1], 4, -1530992060);
            rd = hh(rd, ra, rb, rc, m[k + 4], 11, 1272893353);
            rc = hh(rc, rd, ra, rb, m[k + 7], 16, -155497632);
            rb = hh(rb, rc, rd, ra, m[k + 10], 23, -1094730640);
            ra = hh(ra, rb, rc, rd, m[k + 13], 4, 681279174);
            rd = hh(rd, ra, rb, rc, m[k + 0], 11, -358537222);
            rc = hh(rc, rd, ra, rb, m[k + 3], 16, -722521979);
            rb = hh(rb, rc, rd, ra, m[k + 6], 23, 76029189);
            ra = hh(ra, rb, rc, rd, m[k + 9], 4, -640364487);
            rd = hh(rd, ra, rb, rc, m[k + 12], 11, -421815835);
            rc = hh(rc, rd, ra, rb, m[k + 15], 16, 530742520);
            rb = hh(rb, rc, rd, ra, m[k + 2], 23, -995338651);

            ra = ii(ra, rb, rc, rd, m[k + 0], 6, -198630844);
            rd = ii(rd, ra, rb, rc, m[k + 7], 10, 1126891415);
            rc = ii(rc, rd, ra, rb, m[k + 14], 15, -1416354905);
            rb = ii(rb, rc, rd, ra, m[k + 5], 21, -57434055);
            ra = ii(ra, rb, rc, rd, m[k + 12], 6, 1700485571);
            rd = ii(rd, ra, rb, rc, m[k + 3], 10, -1894986606);
            rc = ii(rc, rd, ra, rb, m[k + 10], 15, -1051523);
            rb = ii(rb, rc, rd, ra, m[k + 1], 21, -2054922799);
            ra = ii(ra, rb, rc, rd, m[k + 8], 6, 1873313359);
            rd = ii(rd, ra, rb, rc, m[k + 15], 10, -30611744);
            rc = ii(rc, rd, ra, rb, m[k + 6], 15, -1560198380);
            rb = ii(rb, rc, rd, ra, m[k + 13], 21, 1309151649);
            ra = ii(ra, rb, rc, rd, m[k + 4], 6, -145523070);
            rd = ii(rd, ra, rb, rc, m[k + 11], 10, -1120210379);
            rc = ii(rc, rd, ra, rb, m[k + 2], 15, 718787259);
            rb = ii(rb, rc, rd, ra, m[k + 9], 21, -343485551);

            a = add(ra, oldA);
            b = add(rb, oldB);
            c = add(rc, oldC);
            d = add(rd, oldD);
        }

        return new StringBuffer(String.valueOf(toHex(a)))
            .append(toHex(b))
            .append(toHex(c))
            .append(toHex(d))
            .toString();
    }
}
