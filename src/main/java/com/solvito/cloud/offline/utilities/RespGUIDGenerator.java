package com.solvito.cloud.offline.utilities;

import java.security.SecureRandom;

/**
 * Random strings of hex digits of a fixed length (32 of them make a respondent GUID).
 */
public class RespGUIDGenerator {

    private static final char[] SYMBOLS = "0123456789abcdef".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final char[] buf;

    public RespGUIDGenerator(int length) {
        buf = new char[length];
    }

    public String nextString() {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buf);
    }
}
