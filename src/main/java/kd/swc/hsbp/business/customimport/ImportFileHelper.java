/*
 * Wraps the platform's temp-file cache and attachment file service for the custom import flow.
 * downloadTempFile reads a cached temp file back from a URL whose query string carries configKey
 * and id. uploadFile stores a stream under a fresh random folder and reports the stored location
 * in a map with three keys. getInputStream reopens a stored file by a stored-file path. The class
 * holds no state and offers only static methods.
 */
package kd.swc.hsbp.business.customimport;

import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

/**
 *
 *
 * 导入文件处理助手
 * 封装文件上传/下载操作
 *
 */
public class ImportFileHelper {

	private static final Log log = LogFactory.getLog(ImportFileHelper.class);

	/**
	 * 上传文件时返回结果的 key：服务端文件地址
	 */
	public static final String KEY_SERVER_URL = "serverUrl";

	/**
	 * 上传文件时返回结果的 key：上传后的文件 id
	 */
	public static final String KEY_UPLOAD_ID = "uploadId";

	/**
	 * 上传文件时返回结果的 key：客户端文件路径
	 */
	public static final String KEY_CLIENT_URL = "clientUrl";

	/**
	 * 下载临时文件
	 *
	 * @param tempUrl 临时文件 URL
	 * @return 临时文件内容
	 */
	public static TempFileCacheDownloadable.Content downloadTempFile(String tempUrl) {
		log.info("downloadTempFile: tempUrl={}", tempUrl);
		try {
			TempFileCacheDownloadable downLoad =
					(TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
			// getQuery returns null for a URL without a query string, so such a URL fails here and
			// ends in the wrapped business error below; a malformed URL fails the same way.
			String[] queryParams = new URL(tempUrl).getQuery().split("&");
			Map<String, String> downloadFileParams = Maps.newHashMapWithExpectedSize(queryParams.length);
			for (String queryParam : queryParams) {
				String[] paramArr = queryParam.split("=");
				// Pairs that don't split into exactly two parts are dropped, such as a bare key or
				// a value that itself contains '='; e.g. "id=7&configKey=a&x" keeps only id and
				// configKey. A repeated key overwrites the earlier one, and values are used
				// without URL decoding.
				if (paramArr.length == 2) {
					downloadFileParams.put(paramArr[0], paramArr[1]);
				}
			}
			// If configKey or id was absent from the query, null is passed to the cache for it.
			return downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
		} catch (Exception ex) {
			// Every failure here becomes one business error carrying the request trace id,
			// including the cache cast and URL parsing; the caught exception is neither logged nor
			// chained.
			throw new KDBizException(
					new ErrorCode("ImportFileHelper#downloadTempFile",
							ResManager.loadKDString("下载文件失败，请联系管理员。traceId={0}。", "ImportFileHelper_0",
									"swc-hsbp-business",
									RequestContext.get().getTraceId())));
		}
	}

	/**
	 * 上传文件到文件服务并返回文件地址
	 *
	 * @param fileName    文件名
	 * @param inputStream 文件流
	 * @return 包含 serverUrl, uploadId, clientUrl 的结果 Map
	 * @throws IOException 上传失败异常
	 */
	public static Map<String, String> uploadFile(String fileName, InputStream inputStream) throws IOException {
		// try-with-resources closes the buffered wrapper, and closing it also closes the caller's
		// stream.
		try (BufferedInputStream buffInputStream = new BufferedInputStream(inputStream)) {
			// The random UUID folder keeps two uploads with the same file name apart, e.g.
			// customimport/<uuid>/salary.xlsx.
			String serverPath = "customimport/" + UUID.randomUUID() + "/" + fileName;
			FileItem fileItem = new FileItem(fileName, serverPath, buffInputStream);
			log.info("uploadFile: serverPath={}", serverPath);
			FileService service = FileServiceFactory.getAttachmentFileService();
			String uploadId = service.upload(fileItem);
			String clientUrl = UrlService.getAttachmentFullUrl(uploadId);
			// serverUrl and uploadId end up holding the same value, the id returned by the upload.
			String actualServerUrl = uploadId;
			Map<String, String> result = Maps.newHashMapWithExpectedSize(3);
			result.put(KEY_SERVER_URL, actualServerUrl);
			result.put(KEY_UPLOAD_ID, uploadId);
			result.put(KEY_CLIENT_URL, clientUrl);
			log.info("uploadFile: uploadId={}, clientUrl={}", uploadId, clientUrl);
			return result;
		} catch (Exception e) {
			// The failure is logged with the file name and then rethrown unchanged.
			log.error("uploadFile failed: fileName={}", fileName, e);
			throw e;
		}
	}

	/**
	 * 获取输入流
	 *
	 * @param serverUrl 服务端文件 URL
	 * @return 输入流
	 */
	public static InputStream getInputStream(String serverUrl) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		return service.getInputStream(serverUrl);
	}

	private ImportFileHelper() {
		// 工具类，禁止实例化
	}

}
