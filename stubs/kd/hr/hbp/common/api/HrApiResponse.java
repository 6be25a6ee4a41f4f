/* Stand-in for the HR base platform: the answer of an HR service call, success flag, data and message. */
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {

    private final boolean success;
    private final T data;
    private final String message;

    private HrApiResponse(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, data, null);
    }

    public static <T> HrApiResponse<T> fail(String message) {
        return new HrApiResponse<>(false, null, message);
    }

    public boolean isSuccess() { return success; }
    public T getData() { return data; }
    public String getMessage() { return message; }
}
