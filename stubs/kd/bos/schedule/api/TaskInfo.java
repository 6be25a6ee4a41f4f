/* Stand-in for the host platform: one scheduler task as stored in the stand-in's sch_task entity. */
package kd.bos.schedule.api;

public class TaskInfo {

    public static final String STATUS_SCHEDULED = "SCHEDULED";
    public static final String STATUS_RUNNING = "RUNNING";
    public static final String STATUS_COMPLETED = "COMPLETED";
    public static final String STATUS_FAILED = "FAILED";

    private final String id;
    private final String scheduleId;
    private final String status;

    public TaskInfo(String id, String scheduleId, String status) {
        this.id = id;
        this.scheduleId = scheduleId;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public String getStatus() {
        return status;
    }

    public boolean isTaskEnd() {
        return STATUS_COMPLETED.equals(status) || STATUS_FAILED.equals(status);
    }
}
