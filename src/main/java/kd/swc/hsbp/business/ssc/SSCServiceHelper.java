/*
 * Forwards task requests to the ssc application's ITaskService through
 * DispatchServiceHelper.invokeBizService: querying tasks by bill id, terminating tasks, and
 * deleting tasks by task id. Each method passes the caller's parameter map as the only argument
 * and casts the returned object to a map without checking its type. Failures are logged at info
 * level, with only the exception message, and then rethrown.
 */
package kd.swc.hsbp.business.ssc;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 服务中心接口调用
 */
public class SSCServiceHelper {
    private static final Log logger = LogFactory.getLog(SSCServiceHelper.class);

    /**
     * 服务中心任务管理-待办任务-查询-根据单据Id查询
     */
    public static Map<String, Object> taskQueryByBillId(Map<String, Object> paramMap) {
        try {
            // The cast is unchecked, so a result that is not a map raises ClassCastException,
            // which is logged and rethrown like any service failure.
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper
                .invokeBizService("ssc", "task", "ITaskService", "taskQueryByBillId", new Object[] {paramMap});
            return result;
        } catch (Exception exception) {
            logger.info("SSCServiceHelper  taskQueryByBillId error : {}", exception.getMessage());
            // The same exception object is rethrown, so its type and stack trace reach the caller
            // unchanged.
            throw exception;
        }
    }

    /**
     * 服务中心任务管理-待办任务-终止
     */
    public static Map<String, Object> taskApproveByTerminate(Map<String, Object> paramMap) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> terminateMap = (Map<String, Object>)DispatchServiceHelper
                .invokeBizService("ssc", "task", "ITaskService", "taskApproveByTerminate", new Object[] {paramMap});
            return terminateMap;
        } catch (Exception exception) {
            logger.info("SSCServiceHelper  taskApproveByTerminate error : {}", exception.getMessage());
            throw exception;
        }
    }

    /**
     * 服务中心任务管理-任务删除-根据任务ID删除
     */
    public static Map<String, Object> taskDeleteByTaskId(Map<String, Object> paramMap) {
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> deleteMap = (Map<String, Object>)DispatchServiceHelper
                .invokeBizService("ssc", "task", "ITaskService", "taskDeleteByTaskId", new Object[] {paramMap});
            return deleteMap;
        } catch (Exception exception) {
            logger.info("SSCServiceHelper  taskDeleteByTaskId error : {}", exception.getMessage());
            throw exception;
        }
    }
}
