/* Stand-in for the HR base platform: the history-page markers a form's hisPage parameter carries. */
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {

    NOT_HIS_PAGE("notHisPage"), VERSION_LIST_PAGE("versionListPage");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
