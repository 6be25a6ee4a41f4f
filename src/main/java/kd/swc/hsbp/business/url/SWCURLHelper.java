/*
 * Builds download links for export and attachment files and turns stored full URLs back into
 * paths. getSafeUrl first saves an export-log record holding the original URL through
 * buildExportLogObj. The private convertUrl then derives an attachment id from the app, the entity
 * and that record's id, and wraps it in the domain's download endpoint. The three-argument
 * convertUrl caches a path-based permission parameter instead of writing a record, while
 * setAttachmentData and getRelativePath strip the domain and query prefix from attachment URLs.
 */
package kd.swc.hsbp.business.url;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.UrlUtil;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCURLHelper {

    /**
     * 记录导出记录并转换成安全下载链接
     * @param appNumber 应用标识
     * @param  rSId 实体标识
     * @param  url 下载链接
     * @return
     */
    public static String getSafeUrl(String appNumber, String rSId, String url) {
        // An empty URL is returned as is, and so is a URL longer than 255 characters, with no
        // export-log record written; only shorter URLs are logged and converted.
        String exportUrl = url;
        if (SWCStringUtils.isEmpty(exportUrl)) {
            return exportUrl;
        }
        //超长url，不做处理
        if (exportUrl.length() > 255) {
            return exportUrl;
        }
        DynamicObject obj = buildExportLogObj(rSId, url);
        // The returned link refers to the saved record by its generated id, not to the raw URL.
        exportUrl = convertUrl(appNumber, rSId, obj.getLong("id"));
        return exportUrl;
    }

    private static String convertUrl(String appId, String entityNum, long pkId) {
        final String acctPermFileExt = "bos_exportlog";
        // The attachment id is built with bos_exportlog as the file-kind argument, which ties the
        // link to the export-log record rather than to a stored file.
        final String attachId = PermissionParam.genAttacId(appId, entityNum, acctPermFileExt, pkId, "");
        String url = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId;

        //允许配置私密模式
        boolean isPrivate = ((IAttachmentService) ServiceFactory.getService(IAttachmentService.class)).checkFilePermission();
        // The "&a=t" suffix is appended on both branches, so every returned link carries it.
        String downloadLink = url + "&a=t";
        //是否启用文件私密模式
        if (isPrivate) {
            String acctModeFilePath = UrlUtil.getParam(url, "attachId");
            List<Map<String, Object>> params = PermissionParam.getPermissionParamList(acctModeFilePath);
            if (!CollectionUtils.isEmpty(params)) {
                String substituteAttachId = PermissionParam.cachePermissionParam(params.get(0));
                downloadLink = url.replace(acctModeFilePath, substituteAttachId) + "&a=t";
            }
        }
        return downloadLink;
    }

    /**
     * 对文件路径等进行缓存，返回下载链接
     * @param pageId
     * @param path
     * @param fileName
     * @return
     */
    public static String convertUrl(String pageId, String path, String fileName) {
        // The cached parameters hold the path, a count of 1, the page id as entityNum and the file
        // name as permItem. The returned id goes into customAttachId, not attachId.
        Map<String, Object> params = new HashMap<String, Object>(16);
        params.put("path", path);
        params.put("count", 1);
        params.put("entityNum", pageId);
        params.put("permItem", fileName);

        String tempAttachId = PermissionParam.cachePermissionParam(params);

        String downloadLink = UrlService.getDomainContextUrl() + "/attachment/download.do?customAttachId=" + tempAttachId;
        downloadLink = downloadLink + "&a=t";
        return downloadLink;
    }

    /**
     * 记录导出记录
     * @param entityNum 实体标识
     * @param url 下载链接
     * @return 导出记录业务对象
     */
    public static DynamicObject buildExportLogObj(String entityNum, String url) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject obj = (DynamicObject) type.createInstance();

        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        // The bill number comes from the code rule service for the new object before any of its
        // fields are set.
        String billNo = codeRuleService.getNumber("bos_exportlog", obj, null);

        obj.set("bizobject", entityNum);
        // The record is created already in bill status C and export status 0, stamped with the
        // current user and server time.
        obj.set("billstatus", "C");
        obj.set("exportstatus", "0");
        obj.set("createtime", TimeServiceHelper.now());
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("expttype", "");
        obj.set("billno", billNo);
        // The id is set from the global generator before saving, so callers such as getSafeUrl can
        // read it straight from the returned object.
        obj.set("id", DBServiceHelper.genGlobalLongId());

        obj.set("downloadurl", url);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_exportlog");
        helper.saveOne(obj);
        return obj;
    }


    //上传附件时，url中包含了域名，转换一下
    public static void setAttachmentData(Map<String, Object> m) {
        // String.valueOf turns a missing key into the text "null", which getRelativePath returns
        // unchanged because it contains no "path=".
        String url = String.valueOf(m.get("url"));
        String previewurl = String.valueOf(m.get("previewurl"));
        m.put("url", getRelativePath(url));
        m.put("previewurl", getRelativePath(previewurl));
    }

    public static String getRelativePath(String fullUrl) {
        // The URL is percent-decoded as UTF-8 first. Everything up to and including "path=" is
        // then dropped, and repeated leading slashes are cut to one. For example,
        // ".../download.do?path=%2F%2Fa%2Fb.txt" decodes to "...path=//a/b.txt" and becomes
        // "/a/b.txt". A URL without "path=" is returned decoded but otherwise whole.
        if (SWCStringUtils.isEmpty(fullUrl)) {
            return fullUrl;
        }
        String downloadUrl;
        try {
            downloadUrl = URLDecoder.decode(fullUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDBizException(e.getMessage());
        }
        if (downloadUrl.contains("path=")) {
            downloadUrl = downloadUrl.substring(downloadUrl.indexOf("path="));
            if (downloadUrl.startsWith("path=")) {
                downloadUrl = downloadUrl.replaceFirst("path=", "");
            }
            while (downloadUrl.startsWith("//")) {
                downloadUrl = downloadUrl.substring(1);
            }
        }
        return downloadUrl;
    }
}
