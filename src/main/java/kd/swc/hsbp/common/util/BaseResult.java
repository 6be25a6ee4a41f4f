/*
 * Outcome of a service call: success flag, message, data and an optional status code. The of*
 * methods set one part and return the same result, so calls can be chained.
 */
package kd.swc.hsbp.common.util;

public class BaseResult<T> {

    private boolean success;

    private String status;

    private String message;

    private T data;

    public BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, data, "");
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, null, message);
    }

    public BaseResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public BaseResult<T> ofStatus(String status) {
        this.status = status;
        return this;
    }

    public BaseResult<T> ofData(T data) {
        this.data = data;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
