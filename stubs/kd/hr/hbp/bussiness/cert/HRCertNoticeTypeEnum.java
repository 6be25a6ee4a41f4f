/* Stand-in for the HR licence server: the kinds of licence notice, by name. */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {

    WARNING("warning"),
    EXCEED("exceed"),
    FORBIDDEN("forbidden");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
