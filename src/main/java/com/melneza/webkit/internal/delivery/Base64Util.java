/*
 * Converts bytes to Base64 text and back. On API 26 and above both directions go through the
 * nested Base64Backend, which wraps java.util.Base64; below that, a manual loop runs. The
 * character table and error messages are built at call time from slices of the shared lookupTable
 * by external decode helpers.
 */
package com.melneza.webkit.internal.delivery;

import android.os.Build;

import java.util.Base64;

import org.tukaani.xz.index.IndexStrings;
import org.tukaani.xz.lzma.LzmaStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsA;
import org.tukaani.xz.rangecoder.RangeCoderStringsB;
import org.tukaani.xz.simple.SimpleStringsA;

final class Base64Util {
    /**
     * Read by offset and length: 0–63 at class load, 64–127 as the encode table, 128–191 as the
     * decode table, 192–221 and 222–249 as exception messages.
     */
    private static final short[] lookupTable = {425, 426, 427, 428, 429, 430, 431, 416, 417, 418, 419, 420, 421, 422, 423,
            440, 441, 442, 443, 444, 445, 446, 447, 432, 433, 434, 393, 394, 395, 396, 397, 398, 399, 384, 385, 386,
            387, 388, 389, 390, 391, 408, 409, 410, 411, 412, 413, 414, 415, 400, 401, 402, 472, 473, 474, 475, 476,
            477, 478, 479, 464, 465, 451, 455, 3284, 3287, 3286, 3281, 3280, 3283, 3282, 3293, 3292, 3295, 3294, 3289,
            3288, 3291, 3290, 3269, 3268, 3271, 3270, 3265, 3264, 3267, 3266, 3277, 3276, 3279, 3316, 3319, 3318, 3313,
            3312, 3315, 3314, 3325, 3324, 3327, 3326, 3321, 3320, 3323, 3322, 3301, 3300, 3303, 3302, 3297, 3296, 3299,
            3298, 3309, 3308, 3311, 3237, 3236, 3239, 3238, 3233, 3232, 3235, 3234, 3245, 3244, 3262, 3258, 1751, 1748,
            1749, 1746, 1747, 1744, 1745, 1758, 1759, 1756, 1757, 1754, 1755, 1752, 1753, 1734, 1735, 1732, 1733, 1730,
            1731, 1728, 1729, 1742, 1743, 1740, 1783, 1780, 1781, 1778, 1779, 1776, 1777, 1790, 1791, 1788, 1789, 1786,
            1787, 1784, 1785, 1766, 1767, 1764, 1765, 1762, 1763, 1760, 1761, 1774, 1775, 1772, 1702, 1703, 1700, 1701,
            1698, 1699, 1696, 1697, 1710, 1711, 1725, 1721, 2693, 2722, 2746, 2733, 2720, 2725, 2728, 2796, 2734, 2733,
            2751, 2725, 2735, 2796, 2702, 2733, 2751, 2729, 2810, 2808, 2796, 2735, 2724, 2733, 2750, 2733, 2735, 2744,
            2729, 2750, 1030, 1057, 1081, 1070, 1059, 1062, 1067, 1135, 1069, 1070, 1084, 1062, 1068, 1135, 1037, 1070,
            1084, 1066, 1145, 1147, 1135, 1087, 1070, 1067, 1067, 1062, 1057, 1064};
    private static final String storedText = SimpleStringsA.decode(lookupTable, 0, 64, 488);

    private Base64Util() {
    }

    static String encodeBase64(byte[] data) {
        // platform codec from API 26 on, own implementation below that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64Backend.encode(data);
        }
        // Every started group of three bytes yields four characters, so 5 bytes give (5+2)/3*4 =
        // 8.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        int pos = 0;
        while (pos < data.length) {
            int remaining = data.length - pos;
            byte first = data[pos];
            int second = remaining > 1 ? (data[pos + 1] & 0xff) << 8 : 0;
            int third = remaining > 2 ? data[pos + 2] & 0xff : 0;
            // Packs up to three bytes into a 24-bit value, with missing bytes as zero; bytes 0x4D
            // 0x61 give 0x4D6100.
            int triple = third | ((first & 0xff) << 16 | second);
            // Rebuilt on every pass; the 6-bit indices below select from its 64 characters.
            String table = LzmaStringsA.decode(lookupTable, 64, 64, 3221);
            // The top index needs no mask because the packed value never exceeds 24 bits.
            sb.append(table.charAt(triple >>> 18)).append(table.charAt(triple >>> 12 & 0x3f));
            // With one byte left, both trailing characters become '='; with two left, only the
            // last does.
            sb.append(remaining > 1 ? table.charAt(triple >>> 6 & 0x3f) : '=');
            sb.append(remaining > 2 ? table.charAt(triple & 0x3f) : '=');
            pos += 3;
        }
        return sb.toString();
    }

    static byte[] decodeBase64(String str) {
        // platform codec from API 26 on, own implementation below that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64Backend.decode(str);
        }
        int length = str.length();
        int padding = 0;
        // strip trailing '=' characters
        while (length > 0 && str.charAt(length - 1) == '=') {
            length--;
            padding++;
        }
        // A single leftover character carries only 6 bits, too few for a byte, so it is rejected.
        int rest = length & 3;
        if (rest == 1 || padding > 2) {
            throw new IllegalArgumentException(IndexStrings.decode(lookupTable, 222, 28, 1103));
        }
        // Padding is optional, but when present the full length must be a multiple of 4 and the
        // padding must complete the last group; "TWE=" has 3 data characters, so it needs exactly
        // 1.
        if (padding > 0 && ((str.length() & 3) != 0 || padding != 4 - rest)) {
            throw new IllegalArgumentException(IndexStrings.decode(lookupTable, 222, 28, 1103));
        }
        // Full groups give 3 bytes each, and 2 or 3 leftover characters give 1 or 2 bytes; "TWE"
        // gives 0*3+2 = 2.
        byte[] out = new byte[length / 4 * 3 + (rest == 0 ? 0 : rest - 1)];
        int bits = 0;
        int buffer = 0;
        int outPos = 0;
        for (int pos = 0; pos < length; pos++) {
            char c = str.charAt(pos);
            // The character's position in the decode table is its 6-bit value, and -1 means it is
            // not in the table.
            int sextet = RangeCoderStringsA.decode(lookupTable, 128, 64, 1686).indexOf(c);
            if (sextet < 0) {
                throw new IllegalArgumentException(RangeCoderStringsB.decode(lookupTable, 192, 30, 2764));
            }
            // Bits shifted out past the top of the int are never read again, because each byte
            // takes only the 8 bits just above the remaining count.
            buffer = buffer << 6 | sextet;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[outPos] = (byte) (buffer >>> bits);
                outPos++;
            }
        }
        return out;
    }

    /**
     * java.util.Base64 exists only from API 26, so it is reached only behind the version checks
     * above.
     */
    private static final class Base64Backend {
        static String encode(byte[] data) {
            return Base64.getEncoder().encodeToString(data);
        }

        static byte[] decode(String str) {
            return Base64.getDecoder().decode(str);
        }
    }
}
