/* Stand-in for the host platform: what the background-task dialog shows for a job, and the root page it sits on. */
package kd.bos.schedule.form;

public class JobFormInfo {

    private String rootPageId;

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }
}
