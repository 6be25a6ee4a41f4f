/*
 * Tests the task and file helpers of the import. They cover creating a task record from a cached
 * upload, downloading and uploading files, and concurrent updates to cached task progress. Files
 * are written through ImportFileHelper and read back by URL with read, so each assertion compares
 * exact bytes. taskCount counts stored task records, which shows that a failed task creation
 * leaves no record behind.
 */
package kd.swc.hsbp.business.customimport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsbp.business.customimport.model.BizImpTaskInfo;

class ImportTaskFilesTest {

    /**
     * Copies the stream into a byte array until read returns -1, then closes the stream. With a
     * 4096-byte buffer, a return of 0 cannot occur at this point.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static int taskCount() {
        return QueryServiceHelper.query("hsbs_taskrecord", "id", new QFilter[0]).size();
    }

    @Test
    void startsAnImportTaskFromTheCachedFile() throws IOException {
        byte[] bytes = "Name,Amount\nAnn,10\n".getBytes(StandardCharsets.UTF_8);
        String url = ExcelReadHelperTest.cache("pay.csv", bytes);

        HiesTaskHelper.HiesTaskResult result = HiesTaskHelper.createHiesTask("app1", "hsbs_bizimpbill", url, "pay.csv", "19");

        DynamicObject task = BusinessDataServiceHelper.loadSingle(result.getTaskId(), "hsbs_taskrecord");
        JSONObject params = JSON.parseObject(task.getString("taskparams"));
        // The stored task parameters carry the uploaded file's server URL, the given file size as
        // text, the target form and "import" as the operation type.
        assertEquals(result.getServerUrl(), params.getString("uploadFileUrl"));
        assertEquals("19", params.getString("fileSize"));
        assertEquals("hsbs_bizimpbill", params.getString("formId"));
        assertEquals("import", params.getString("oprType"));
        assertArrayEquals(bytes, read(ImportFileHelper.getInputStream(result.getServerUrl())));

        int before = taskCount();
        // Swaps the cache id in the URL for one that holds no file. Creating the task then fails,
        // and the record count stays unchanged.
        String expired = url.replaceAll("id=[^&]+", "id=expired");
        assertThrows(KDBizException.class,
                () -> HiesTaskHelper.createHiesTask("app1", "hsbs_bizimpbill", expired, "pay.csv", "19"));
        assertEquals(before, taskCount());
    }

    @Test
    void downloadsAndUploadsImportFiles() throws IOException {
        byte[] bytes = "report".getBytes(StandardCharsets.UTF_8);
        String url = ExcelReadHelperTest.cache("r.txt", bytes);
        assertArrayEquals(bytes, read(ImportFileHelper.downloadTempFile(url).getInputStream()));
        // A URL with no query part cannot name a cached file, so the download is rejected with
        // KDBizException.
        assertThrows(KDBizException.class, () -> ImportFileHelper.downloadTempFile("http://localhost/no-query"));

        Map<String, String> uploaded = ImportFileHelper.uploadFile("r.txt", new ByteArrayInputStream(bytes));
        // The upload returns three keys. Its upload id equals the server URL, and the client URL
        // contains the file name.
        assertEquals(3, uploaded.size());
        assertEquals(uploaded.get(ImportFileHelper.KEY_UPLOAD_ID), uploaded.get(ImportFileHelper.KEY_SERVER_URL));
        assertTrue(uploaded.get(ImportFileHelper.KEY_CLIENT_URL).contains("r.txt"));
        assertArrayEquals(bytes, read(ImportFileHelper.getInputStream(uploaded.get(ImportFileHelper.KEY_SERVER_URL))));
    }

    @Test
    void countsEveryConcurrentProgressUpdate() throws Exception {
        // Uses System.nanoTime as the task id so that the run works on its own cache entry.
        Long taskId = System.nanoTime();
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // Six threads run sixty increments in total. Reading exactly 60 afterwards shows that
            // every read-modify-write applied without losing another thread's update.
            futures.add(pool.submit(() -> ImportLockManager.updateBizImpTaskInfoCache(taskId, info -> {
                info.setDealRows(info.getDealRows() + 1);
                return info;
            })));
        }
        for (Future<?> future : futures) {
            future.get();
        }
        pool.shutdown();
        BizImpTaskInfo info = ImportLockManager.getBizImpTaskInfo(taskId);
        assertEquals(60, info.getDealRows());
        // No update ever set a status, so RUN is the status the cache entry got when it was first
        // created.
        assertEquals(BizImpTaskInfo.RUN, info.getStatus());
    }
}
