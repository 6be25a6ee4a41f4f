/*
 * Stores the shared encryption key in hsas_secretkey in table form: every hex digit of the key is
 * replaced through a fixed substitution table. getEncryptKey gives the stored form of a key,
 * getDecryptKey turns a stored form back into the key. Characters outside the table are kept.
 */
package kd.swc.hsbp.business.encrypt.util;

public class SecretTableUtil {

    private static final String PLAIN_TABLE = "0123456789abcdef";

    private static final String SECRET_TABLE = "7e2b9f04c6d1a538";

    private SecretTableUtil() {
    }

    public static String getEncryptKey(String key) {
        return translate(key, PLAIN_TABLE, SECRET_TABLE);
    }

    /**
     * One table serves every scheme type; the type decides only how the caller cuts the key.
     */
    public static String getDecryptKey(String encryptType, String secretKey) {
        return translate(secretKey, SECRET_TABLE, PLAIN_TABLE);
    }

    private static String translate(String key, String from, String to) {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(key.length());
        for (char c : key.toCharArray()) {
            int index = from.indexOf(c);
            sb.append(index < 0 ? c : to.charAt(index));
        }
        return sb.toString();
    }
}
