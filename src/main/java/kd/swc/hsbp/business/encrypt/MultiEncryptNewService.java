/*
 * Encrypts and decrypts strings in one or three layers. Every value first goes through the
 * platform scheme, looked up by name in the constructor. At the high level, the result is then
 * wrapped with AES/GCM using a shared key read from hsas_secretkey. It is wrapped once more with a
 * per-caller key derived by SHA-256 from a list of strings. Decoding peels the layers in reverse
 * order (person key, shared key, then platform scheme) and needs the same key list, in the same
 * order, that was used to encode.
 */
package kd.swc.hsbp.business.encrypt;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.encrypt.util.SecretTableUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.EncryptLevelEnum;
import kd.swc.hsbp.common.enums.EncryptTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.codec.binary.Hex;

/**
 * <p>
 * <li>加密标准AES-256
 */
public class MultiEncryptNewService {
    private static final Log log = LogFactory.getLog(MultiEncryptNewService.class);
    private Long encryptId;
    private Long secretKeyId;
    private String secretKey;
    private EncryptTypeEnum encryptType;
    private EncryptLevelEnum encryptLevel;

    /**
     * The ids start at 0 so that initEncryptId's zero check triggers the scheme lookup.
     * initSecretKeyData runs after the type and level fields are set, because it reads both.
     */
    public MultiEncryptNewService(EncryptTypeEnum encryptType, EncryptLevelEnum encryptLevel) {
        this.encryptType = encryptType;
        this.encryptLevel = encryptLevel;
        this.encryptId = 0L;
        this.secretKeyId = 0L;
        initEncryptId();
        initSecretKeyData();
    }

    public Long getEncryptId() {
        return encryptId;
    }

    public Long getSecretKeyId() {
        return secretKeyId;
    }

    public String getSecretKey(String leaderKey) {

        // Hashes leaderKey with SHA-256, keeps the first 32 hex characters and hands them to
        // SecretTableUtil. The instance's own secretKey is neither used nor changed.
        String key1 = getHashcode(leaderKey);
        key1 = key1.substring(0, 32);
        key1 = key1.replaceAll("\0", "");
        String key2 = SecretTableUtil.getEncryptKey(key1);

        return key2;
    }


    /**
     * Returns the full 64-character hex hash of the concatenated strings, whereas
     * getPersonSecretKey keeps only 32. For example, ["ab","c"] and ["a","bc"] both join to "abc"
     * and give the same hash.
     */
    public String getEncryKey(List<String> secretKeyList) {
        String result = "";
        StringBuilder sb = new StringBuilder();
        secretKeyList.forEach(sb::append);
        try {
            result = getHashcode(sb.toString());
        } catch (Exception e) {
            log.error("encrypt error : {}", e.getMessage());
            throw e;
        }
        return result;
    }

    public String encode(List<String> secretKeyList, String content) {
        // The platform layer comes first, and if it yields an empty string the other layers are
        // skipped. At the high level the shared-key layer goes on before the person layer, and
        // decode relies on that order.
        String encodeStr = encode(content);
        if (SWCStringUtils.isEmpty(encodeStr)) {
            return encodeStr;
        }

        if (EncryptLevelEnum.ENCRYPT_LEVEL_HIGH == encryptLevel) {
            encodeStr = leaderEncode(encodeStr);
            encodeStr = personEncode(secretKeyList, encodeStr);
        }
        return encodeStr;
    }



    public String encode(String content) {
        JSONObject result = PermissionServiceHelper.encryptData(encryptId, content);
        // A failed platform call is logged and turned into "" instead of an exception.
        if (!result.getBoolean("success")) {
            log.info("PermissionServiceHelper encryptData error :{}", result.getString("description"));
            return "";
        }

        return result.getString("data");
    }

    public String decode(List<String> secretKeyList, String content) {
        try {
            // Layers come off in the reverse of encode's order. Any exception is logged and
            // rethrown.
            if (EncryptLevelEnum.ENCRYPT_LEVEL_HIGH == encryptLevel) {
                content = personDecode(secretKeyList, content);
                content = leaderDecode(content);
            }

            content = decode(content);
        } catch (Exception e) {
            log.error("decode error：{} msg ：", e.getMessage());
            throw e;
        }
        return content;
    }



    public String decode(String content) {
        JSONObject result = PermissionServiceHelper.decryptData(encryptId, content);
        if (!result.getBoolean("success")) {
            log.info("PermissionServiceHelper decryptData error :{}", result.getString("description"));
            throw new RuntimeException("PermissionServiceHelper decryptData error : " + result.getString("description"));
        }

        return result.getString("data");
    }

    private String getHashcode(String key) {
        String result = "";
        try {
            // Hex-encoded SHA-256 is always 64 lowercase characters, which is why callers can cut
            // it to 32.
            if (!"0".equals(encryptType.getCode())) { // 0表示不加密，其他加密类型，都需要对key进行Hash
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                byte[] hash = messageDigest.digest(key.getBytes(StandardCharsets.UTF_8));
                result = Hex.encodeHexString(hash);
            }
        } catch (Exception e) {
            log.info("getHashcode error : {}", e.getMessage());
            throw new RuntimeException(e);
        }
        return result;
    }

    private String leaderEncode(String content) {
        return encrypt(content, this.secretKey);
    }

    /**
     * 基于AES/GCM/NoPadding算法，利用secretKey进行加密
     *
     * @param originalStr
     * @param aesKey
     * @return
     */
    public String encrypt(String originalStr, String aesKey) {
        if (originalStr == null) {
            return null;
        }
        try {
            // Exceptions from MultiEncrypters are logged and rethrown unchanged.
            String encrypt = MultiEncrypters.encrypt("AES/GCM/NoPadding", aesKey, 256, originalStr);
            return encrypt;

        } catch (Exception ex) {
            log.info("encrypt error : {}", ex.getMessage());
            throw ex;
        }
    }

    /**
     * 基于AES/GCM/NoPadding算法，利用secretKey进行解密，返回原始字符串
     *
     * @param aesKey
     * @param encryptStr
     * @return
     */
    public String decrypt(String encryptStr, String aesKey) {
        if (encryptStr == null) {
            return null;
        }
        // Null input gives null, and unlike encrypt, failures propagate without being logged.
        return MultiEncrypters.decrypt("AES/GCM/NoPadding", aesKey, 256, encryptStr);
    }

    private String leaderDecode(String content) {
        return decrypt(content, this.secretKey);
    }

    private String personEncode(List<String> secretKeyList, String content) {
        String key = getPersonSecretKey(secretKeyList);
        return encrypt(content, key);
    }

    private String personDecode(List<String> secretKeyList, String content) {
        String key = getPersonSecretKey(secretKeyList);
        return decrypt(content, key);
    }

    /**
     * For example, ["u1","u2"] joins to "u1u2", and the first 32 of its 64 hash characters become
     * the AES key. The same strings in another order give a different key. A null list yields a
     * null key.
     */
    private String getPersonSecretKey(List<String> secretKeyList) {
        if (secretKeyList == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        secretKeyList.forEach(sb::append);
        String result = getHashcode(sb.toString());
        return result.substring(0, 32);
    }

    /**
     * 初始化加密ID
     */
    private void initEncryptId() {
        if (this.encryptId == null || this.encryptId == 0L) {
            // The scheme is found by name. If it is absent, encryptId stays 0, and 0 is what
            // encode and decode then pass to PermissionServiceHelper.
            EncryptionScheme scheme = SchemeUtil.getEncryptionScheme("STANDARD-AES-256");
            if (scheme != null) {
                this.encryptId = scheme.getPkId();
                log.info("encryptId is {}", encryptId);
            }
        }
    }

    /**
     * 若为高级加密,初始化secretKey及密文
     */
    private void initSecretKeyData() {
        if (EncryptLevelEnum.ENCRYPT_LEVEL_HIGH == encryptLevel) {
            if (SWCStringUtils.isEmpty(this.secretKey)) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
                // One row is read with no filter. If none exists, secretKey stays null and
                // secretKeyId stays 0.
                DynamicObject dynamicObject = helper.queryOne("id,secretkey", new QFilter[0]);
                if (dynamicObject != null) {
                    String dataSrcretKey = dynamicObject.getString("secretkey");
                    this.secretKey = SecretTableUtil.getDecryptKey(encryptType.getCode(), dataSrcretKey);
                    this.secretKeyId = dynamicObject.getLong("id");
                }
            }

            // For the international type, the decrypted key is cut to its first 32 characters
            // before use.
            if (EncryptTypeEnum.ENCRYPT_TYPE_INTERNATIONAL == encryptType && SWCStringUtils.isNotEmpty(this.secretKey)) {
                this.secretKey = this.secretKey.substring(0, 32);
            }
        }
    }
}
