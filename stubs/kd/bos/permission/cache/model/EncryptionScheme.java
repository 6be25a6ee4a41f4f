/* Stand-in for the host platform: an encryption scheme as stored in the stand-in's perm_encryptscheme entity. */
package kd.bos.permission.cache.model;

public class EncryptionScheme {

    private final Long pkId;
    private final String number;
    private final String secret;

    public EncryptionScheme(Long pkId, String number, String secret) {
        this.pkId = pkId;
        this.number = number;
        this.secret = secret;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getNumber() {
        return number;
    }

    public String getSecret() {
        return secret;
    }
}
