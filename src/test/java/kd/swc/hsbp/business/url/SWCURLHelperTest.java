/*
 * Checks the URL helper that turns a temp-file download link into a permission-checked attachment
 * link. getSafeUrl is expected to save an export log row that keeps the original URL. It then
 * returns a link whose attachId decodes to the app, the entity and that log row's key. When the
 * URL is too long or empty, the input comes back unchanged. With the privacy property on, attachId
 * is a different token that decodes to the same values. convertUrl instead links through a
 * customAttachId that carries the path, count, page and file name. The last test covers cutting
 * download URLs down to their relative path.
 */
package kd.swc.hsbp.business.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.UrlUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;

class SWCURLHelperTest {

    /**
     * The URL in the temp-cache shape; its exact text is also what the export log row is looked up
     * by.
     */
    private static final String URL = "http://127.0.0.1/tempfile/download.do?configKey=tempfile&id=42";

    /**
     * Decodes one parameter of a link with the platform permission helper and returns the first
     * parameter map it yields.
     */
    private static Map<String, Object> params(String link, String name) {
        return PermissionParam.getPermissionParamList(UrlUtil.getParam(link, name)).get(0);
    }

    @Test
    void safeUrlLogsTheExportAndLinksToTheLogRow() {
        String link = SWCURLHelper.getSafeUrl("hsas", "hsas_calresult", URL);

        DynamicObject log = BusinessDataServiceHelper.loadSingle("bos_exportlog", "bizobject,downloadurl,billno,billstatus,creator",
                new QFilter[]{new QFilter("downloadurl", "=", URL)});
        assertEquals("hsas_calresult", log.getString("bizobject"));
        assertEquals("C", log.getString("billstatus"));
        assertTrue(log.getString("billno").startsWith("BOS_EXPORTLOG"));
        // The log row must be created as the current request user.
        assertEquals(RequestContext.get().getCurrUserId(), log.getLong("creator"));
        assertTrue(link.startsWith(UrlService.getDomainContextUrl() + "/attachment/download.do?attachId="));
        assertTrue(link.endsWith("&a=t"));
        Map<String, Object> attach = params(link, "attachId");
        assertEquals("hsas", attach.get("appId"));
        assertEquals("hsas_calresult", attach.get("entityNum"));
        assertEquals(log.getLong("id"), ((Number) attach.get("pkId")).longValue());

        // Thirty copies of a 10-character parameter add 300 characters; such a URL must come back
        // as given, with no log row written.
        String longUrl = URL + String.join("", java.util.Collections.nCopies(30, "&padding=1"));
        assertEquals(longUrl, SWCURLHelper.getSafeUrl("hsas", "hsas_calresult", longUrl));
        assertFalse(BusinessDataServiceHelper.load("bos_exportlog", "id", new QFilter[]{new QFilter("downloadurl", "=", longUrl)}).length > 0);
        assertEquals("", SWCURLHelper.getSafeUrl("hsas", "hsas_calresult", ""));
    }

    @Test
    void privateModeLinksThroughACachedParameter() {
        // The privacy switch is a JVM-wide system property, so it is cleared in finally to keep
        // other tests in plain mode.
        System.setProperty("attachment.privacy.enable", "true");
        try {
            String link = SWCURLHelper.getSafeUrl("hsas", "hsas_calresult", URL + "&private=1");
            long logId = BusinessDataServiceHelper.loadSingle("bos_exportlog", "id",
                    new QFilter[]{new QFilter("downloadurl", "=", URL + "&private=1")}).getLong("id");
            // In private mode the attachId must differ from the token genAttacId builds for the
            // same values, yet it must still decode to the log row's key.
            assertNotEquals(PermissionParam.genAttacId("hsas", "hsas_calresult", "bos_exportlog", logId, ""), UrlUtil.getParam(link, "attachId"));
            assertEquals(logId, ((Number) params(link, "attachId").get("pkId")).longValue());
            assertTrue(link.endsWith("&a=t"));
        } finally {
            System.clearProperty("attachment.privacy.enable");
        }
        String link = SWCURLHelper.convertUrl("page-1", "/t/a/file.xlsx", "file.xlsx");
        assertTrue(link.startsWith(UrlService.getDomainContextUrl() + "/attachment/download.do?customAttachId="));
        Map<String, Object> cached = params(link, "customAttachId");
        assertEquals("/t/a/file.xlsx", cached.get("path"));
        assertEquals(1, cached.get("count"));
        assertEquals("page-1", cached.get("entityNum"));
        assertEquals("file.xlsx", cached.get("permItem"));
        // Two conversions with different paths must give different cache keys.
        assertNotEquals(UrlUtil.getParam(link, "customAttachId"), UrlUtil.getParam(SWCURLHelper.convertUrl("page-1", "/x", "x"), "customAttachId"));
    }

    @Test
    void relativePathDropsDomainAndQueryPrefix() {
        // The path parameter is URL-decoded and its leading double slash becomes a single slash.
        assertEquals("/a/b.txt", SWCURLHelper.getRelativePath("http://h/ierp/download.do?path=%2F%2Fa%2Fb.txt"));
        // Without a path parameter the URL is only decoded: %20 becomes a space and the domain
        // stays.
        assertEquals("http://h/x y", SWCURLHelper.getRelativePath("http://h/x%20y"));
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", "http://h/download.do?path=/t/c.pdf");
        // The map is changed in place: url becomes the relative path and previewurl becomes the
        // four-letter string null, not a null value.
        SWCURLHelper.setAttachmentData(attachment);
        assertEquals("/t/c.pdf", attachment.get("url"));
        assertEquals("null", attachment.get("previewurl"));
    }
}
