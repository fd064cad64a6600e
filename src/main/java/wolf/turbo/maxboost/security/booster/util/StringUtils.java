/*
 * String helpers: a lowercase hex MD5 digest, a null-or-empty check and a regular expression check
 * for email addresses.
 */
package wolf.turbo.maxboost.security.booster.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import wolf.turbo.maxboost.security.booster.log.Logger;

public class StringUtils {
    public static String MD5Encode(String origin) {
        String resultString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest depends on it for
            // non-ASCII input.
            byte[] digest = md.digest(origin.getBytes());
            StringBuffer buf = new StringBuffer();
            for (byte b : digest) {
                // Masking with 255 turns a signed byte into 0 to 255, so -1 becomes "ff". A single
                // digit such as "a" is padded to "0a", giving 32 hex characters in total. Null is
                // returned if MD5 is unavailable.
                String hex = Integer.toHexString(b & 255);
                if (hex.length() == 1) {
                    buf.append(0);
                }
                buf.append(hex);
            }
            resultString = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e);
        }
        return resultString;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmail(String email) {
        return Pattern.compile("^[\\w!#$%&’*+/=?`{|}~^-]+(?:\\.[\\w!#$%&’*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$").matcher(email).matches();
    }
}
