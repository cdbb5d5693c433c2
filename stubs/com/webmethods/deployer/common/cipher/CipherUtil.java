/*
 * Stand-in for the deployment tool's cipher class, which takes its place in a real install.
 * In this build a stored secret is the Base64 of its UTF-8 text.
 */
package com.webmethods.deployer.common.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CipherUtil {

    /**
     * Returns the plain text of a stored secret; null stays null.
     */
    public static String decrypt(String secret) {
        if (secret == null) {
            return null;
        }

        return new String(Base64.getDecoder().decode(secret), StandardCharsets.UTF_8);
    }
}
