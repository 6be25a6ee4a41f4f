/*
 * Starts an HR import task for an uploaded file. createHiesTask builds the task parameter map,
 * re-uploads the cached temporary file so its server URL and size are added to that same map, and
 * only then passes the map to HRImExptTaskServiceHelper.createTask. The order matters because the
 * task is created from whatever the map holds at that moment, and an expired file or failed upload
 * throws before any task exists. The returned HiesTaskResult pairs the new task id with the server
 * URL.
 */
package kd.swc.hsbp.business.customimport;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.api.HRImExptTaskServiceHelper;

/**
 * <h1>HIES 任务 Helper</h1>
 * <p>
 * 设计思路：
 * <ul>
 *   <li>职责：HIES 导入任务创建与管理</li>
 *   <li>包含 buildHiesTaskParams() 和 uploadFileToServer() 两个子方法</li>
 * </ul>
 * </p>
 *
 */
public class HiesTaskHelper {

    private static final Log log = LogFactory.getLog(HiesTaskHelper.class);

    private static final String RES_MODULE = "swc-hsbp-business";

    private HiesTaskHelper() {
        // 工具类，禁止实例化
    }

    /**
     * HIES 任务结果包装类
     */
    public static class HiesTaskResult {
        /**
         * Immutable pair handed to callers; the URL is the uploaded file's server location, not
         * the temporary URL passed in.
         */
        private final long taskId;
        private final String serverUrl;

        public HiesTaskResult(long taskId, String serverUrl) {
            this.taskId = taskId;
            this.serverUrl = serverUrl;
        }

        public long getTaskId() {
            return taskId;
        }

        public String getServerUrl() {
            return serverUrl;
        }
    }

    /**
     * 文件上传结果包装类
     */
    private static class FileUploadResult {
        private final String serverUrl;

        FileUploadResult(String serverUrl) {
            this.serverUrl = serverUrl;
        }

        String getServerUrl() {
            return serverUrl;
        }
    }

    /**
     * 创建 HIES 导入任务
     * <p>
     * 上传文件到服务器后，创建 HIES 任务。
     * </p>
     *
     * @param appId        应用ID
     * @param targetEntity 目标实体编码
     * @param tempUrl      临时文件URL
     * @param fileName     导入日志文件名
     * @param fileSize     导入日志文件大小
     * @return HIES 任务结果
     */
    public static HiesTaskResult createHiesTask(String appId, String targetEntity,
            String tempUrl, String fileName, String fileSize) {
        // 步骤 1：构建 HIES 任务参数
        Map<String, Object> taskParams = buildHiesTaskParams(appId, targetEntity);

        // 步骤 2：上传文件到服务器
        FileUploadResult fileResult = uploadFileToServer(taskParams, tempUrl, fileName, fileSize);

        // 步骤 3：创建 HIES 任务
        long taskId = HRImExptTaskServiceHelper.createTask(taskParams);

        return new HiesTaskResult(taskId, fileResult.getServerUrl());
    }

    /**
     * 构建 HIES 任务参数
     *
     * @param appId        应用ID
     * @param targetEntity 目标实体编码
     * @return HIES 任务参数
     */
    private static Map<String, Object> buildHiesTaskParams(String appId, String targetEntity) {
        // Every key here is fixed except formId, appId, serviceAppId and startTime; serviceAppId
        // comes from the target entity's metadata, so it can differ from the caller's appId.
        Map<String, Object> taskParams = new HashMap<>();
        taskParams.put("formId", targetEntity);
        taskParams.put("appId", appId);
        // 获取对应实体的应用ID
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetEntity);
        taskParams.put("serviceAppId", dataEntityType.getBizAppNumber());
        taskParams.put("oprType", "import");
        taskParams.put("oprCategory", "new");
        taskParams.put("entityType", "SE");
        // 设置开始时间，取系统时间
        taskParams.put("startTime", System.currentTimeMillis());

        return taskParams;
    }

    /**
     * 上传文件到服务器
     *
     * @param taskParams 任务参数（会被修改以添加文件信息）
     * @param tempUrl    临时文件URL
     * @param fileName   导入日志文件名
     * @param fileSize   导入日志文件大小
     * @return 文件上传结果
     * @throws KDBizException 如果文件过期或上传失败
     */
    private static FileUploadResult uploadFileToServer(Map<String, Object> taskParams, String tempUrl,
            String fileName, String fileSize) {
        // A null content means the temporary file is gone or expired, so the task is refused with
        // a business error.
        TempFileCacheDownloadable.Content content = ImportFileHelper.downloadTempFile(tempUrl);

        if (content == null) {
            // 如果文件为空或已经过期，不能创建任务
            throw new KDBizException(new ErrorCode("BizDataImportStart", ResManager
                    .loadKDString("导入文件已过期，请重新上传。", "HiesTaskHelper_0", RES_MODULE,
                            new Object[0])),
                    new Object[0]);
        }

        // try-with-resources closes the temporary stream whether the upload succeeds or throws.
        try (InputStream inputStream = content.getInputStream()) {
            // 上传文件到服务器，获取远程文件URL
            Map<String, String> uploadResult = ImportFileHelper.uploadFile(fileName, inputStream);

            String serverUrl = uploadResult.get("serverUrl");
            // These two entries are written into the caller's map, which createHiesTask passes to
            // createTask next.
            taskParams.put("uploadFileUrl", serverUrl);
            taskParams.put("fileSize", fileSize);

            return new FileUploadResult(serverUrl);
        } catch (KDBizException e) {
            // 业务异常直接抛出
            throw e;
        } catch (Exception e) {
            // KDBizException from the upload is rethrown unchanged by the clause above; any other
            // failure is logged with its cause, then replaced by a business error carrying the
            // request trace id, so the user sees the id while the stack trace stays in the log.
            log.error("createHiesTask: 上传文件到服务器失败", e);
            String traceId = RequestContext.get().getTraceId();
            throw new KDBizException(new ErrorCode("BizDataImportStart", ResManager
                    .loadKDString("上传文件到服务器失败，请联系管理员。traceId={0}。", "HiesTaskHelper_1", RES_MODULE,
                            new Object[]{traceId})),
                    new Object[0]);
        }
    }
}
