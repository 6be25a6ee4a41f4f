/*
 * Checks MultiEncryptNewService round trips at the normal and high levels, AES encrypt and decrypt
 * with an explicit key, key hashing, and CompressUtils. A BeforeAll step saves an encryption
 * scheme row and an hsas_secretkey row whose value comes from getSecretKey. High-level decoding
 * depends on that shared row, so the second test swaps it and then restores it. Each helper call
 * builds a fresh service of the international type.
 */
package kd.swc.hsbp.business.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsbp.business.encrypt.util.CompressUtils;
import kd.swc.hsbp.business.encrypt.util.SecretTableUtil;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;

class MultiEncryptNewServiceTest {

    /**
     * The order of this list matters at the high level: the reversed list fails to decode.
     */
    private static final List<String> KEYS = Arrays.asList("user-1", "tenant-7");
    private static DynamicObject secretKeyRow;

    @BeforeAll
    static void saveSchemeAndSharedKey() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("perm_encryptscheme");
        scheme.set("number", "STANDARD-AES-256");
        scheme.set("secret", "0123456789abcdef0123456789abcdef");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        secretKeyRow = BusinessDataServiceHelper.newDynamicObject("hsas_secretkey");
        // The stored value is the phrase passed through getSecretKey, which
        // SecretTableUtil.getDecryptKey turns back into a key in aesKeysAndHashes.
        secretKeyRow.set("secretkey", normal().getSecretKey("leader phrase"));
        SaveServiceHelper.save(new DynamicObject[]{secretKeyRow});
    }

    private static MultiEncryptNewService normal() {
        return new MultiEncryptNewService(EncryptTypeEnum.ENCRYPT_TYPE_INTERNATIONAL, EncryptLevelEnum.ENCRYPT_LEVEL_NORMAL);
    }

    private static MultiEncryptNewService high() {
        return new MultiEncryptNewService(EncryptTypeEnum.ENCRYPT_TYPE_INTERNATIONAL, EncryptLevelEnum.ENCRYPT_LEVEL_HIGH);
    }

    @Test
    void encodeAndDecodeRoundTripAtEachLevel() {
        String normalText = normal().encode(KEYS, "salary 12000.50");
        assertNotEquals("salary 12000.50", normalText);
        assertEquals("salary 12000.50", normal().decode(KEYS, normalText));

        String highText = high().encode(KEYS, "salary 12000.50");
        assertEquals("salary 12000.50", high().decode(KEYS, highText));
        // Text encoded at the high level cannot be decoded by a normal-level service.
        assertThrows(RuntimeException.class, () -> normal().decode(KEYS, highText));
    }

    @Test
    void highLevelNeedsTheSameKeyListAndSharedKey() {
        String highText = high().encode(KEYS, "bonus");
        assertThrows(RuntimeException.class, () -> high().decode(Arrays.asList("tenant-7", "user-1"), highText));

        // The original value is kept and written back in finally, so a failing assert here cannot
        // leave other tests with the wrong shared key.
        String stored = secretKeyRow.getString("secretkey");
        secretKeyRow.set("secretkey", normal().getSecretKey("another phrase"));
        SaveServiceHelper.save(new DynamicObject[]{secretKeyRow});
        try {
            assertThrows(RuntimeException.class, () -> high().decode(KEYS, highText));
        } finally {
            secretKeyRow.set("secretkey", stored);
            SaveServiceHelper.save(new DynamicObject[]{secretKeyRow});
        }
        assertEquals("bonus", high().decode(KEYS, highText));
    }

    @Test
    void aesKeysAndHashes() {
        MultiEncryptNewService service = normal();
        String aesKey = "fedcba9876543210fedcba9876543210";
        String encrypted = service.encrypt("net pay", aesKey);
        assertEquals("net pay", service.decrypt(encrypted, aesKey));
        // A different 32-character key throws instead of returning wrong text.
        assertThrows(RuntimeException.class, () -> service.decrypt(encrypted, "00000000000000000000000000000000"));
        // Null plain text comes back as null rather than being encrypted.
        assertNull(service.encrypt(null, aesKey));

        // getEncryKey joins the list in order before hashing: "ab" + "c" gives the SHA-256 hex of
        // "abc".
        assertEquals(DigestUtils.sha256Hex("abc"), service.getEncryKey(Arrays.asList("ab", "c")));
        // With mode "1", getDecryptKey recovers the first 32 hex characters of the phrase's
        // SHA-256 from the stored form, and the stored form itself differs from them.
        assertEquals(DigestUtils.sha256Hex("leader phrase").substring(0, 32),
                SecretTableUtil.getDecryptKey("1", service.getSecretKey("leader phrase")));
        assertNotEquals(DigestUtils.sha256Hex("leader phrase").substring(0, 32), service.getSecretKey("leader phrase"));
    }

    @Test
    void compressRoundTrip() {
        // Fifty repeats of "row" plus non-ASCII text make input that compression visibly changes.
        String text = "工资条 payslip ".concat(String.join(",", java.util.Collections.nCopies(50, "row")));
        String compressed = CompressUtils.compress(text);
        assertNotEquals(text, compressed);
        assertEquals(text, CompressUtils.uncompress(compressed));
        // Empty input stays empty.
        assertEquals("", CompressUtils.compress(""));
    }
}
