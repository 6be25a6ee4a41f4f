/*
 * Moves file content between streams and platform storage. writeFile puts a stream into the
 * temporary file cache, storeFile uploads it to the attachment file service, and writeZipFile
 * packs strings into an in-memory zip before passing it to writeFile. Reading goes the other way
 * through InputStreamLoader extensions, chosen either by an explicit type code or by the first
 * StreamType in the static map whose match accepts the URL. The write methods close the stream
 * they are given and turn failures into KDBizException carrying the full stack trace text.
 */
package kd.swc.hsbp.business.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsbp.business.api.ResourceLoader;
import kd.swc.hsbp.business.newexport.stream.InputStreamLoader;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 上传下载文件的公共工具类
 */
public class StreamUtil {

    /**
     * 记录日志
     */
    private static final Log LOGGER = LogFactory.getLog(StreamUtil.class);

    /**
     * InputStreamLoader 拓展插件
     */
    private static ExtensionFactory<InputStreamLoader> LOADER_MAP = ExtensionFactory.getExtensionFacotry(InputStreamLoader.class);
    
    /**
     * 流的类型
     */
    private static Map<String, StreamType> STREAM_TYPE_MAP = new HashMap<>();
    
    static {
        // The map is filled once when the class loads, and loadResource only reads it afterwards,
        // so a stream type the loader does not supply is never matched.
        ResourceLoader.load(StreamTypeLoader.class, STREAM_TYPE_MAP);
    }

    /**
     * 将流保存到临时文件缓存
     * @param fileName 文件名
     * @param inStream 文件流
     * @return 临时文件的url
     */
    public static String writeFile(final String fileName, final InputStream inStream) {
        try {
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, inStream, 10000);
        } catch (Exception e) {
            LOGGER.warn("Error occurs when writeFile", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            // The input stream is closed on success and on failure alike, so callers must not
            // reuse it after this call.
            closeSafely(inStream);
        }
    }
    
    
    public static String storeFile(final String fileName, final InputStream inStream) {
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            RequestContext requestContext = RequestContext.get();
            // The storage path is built from the current tenant id, account id, the fixed category
            // "taxDataInGuide" and the given file name, and the path returned by the upload is
            // then expanded into a full attachment URL.
            String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(),
                    requestContext.getAccountId(), "taxDataInGuide", fileName);
            FileItem item = new FileItem(fileName, pathParam, inStream);
            String path = fileService.upload(item);
            return UrlService.getAttachmentFullUrl(path);
        } catch (Exception e) {
            LOGGER.warn("Error occurs when writeFile", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            closeSafely(inStream);
        }
    }
    
    /**
     * 将map<string,string> 内容打印到文件file，其中map每一项代表压缩文件里的每一个文件
     * @param content 文件名 - 文件内容
     * @param fileName 压缩文件名
     * @return 临时文件的url
     */
    public static String writeZipFile(final Map<String, String> content,final String fileName) {
        //压缩流
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(outputStream);  
        try {
            // All entries are written before finish, and finish must run before toByteArray, or
            // the buffer would lack the zip's closing records and the stored file would be
            // incomplete.
            for (Map.Entry<String, String> entry : content.entrySet()) {
                //从map读取每个项，打印到文件
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                // Each map value is encoded as UTF-8 and stored under its key as the entry name;
                // for example {"a.txt": "hi"} yields one entry a.txt holding 2 bytes.
                zos.write(entry.getValue().getBytes(Charset.forName("UTF-8")));
                //关闭当前项
                zos.closeEntry();
            }
            //完成压缩数据的写入
            zos.finish();
            //压缩流转流下载
            return writeFile(fileName,new ByteArrayInputStream(outputStream.toByteArray()));
        } catch (IOException e) {
            LOGGER.warn("Error occurs when writeFile", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }finally {
            // Both streams match the OutputStream varargs overload, and close errors are ignored,
            // so they never replace the returned URL or the exception already thrown.
            closeSafely(zos,outputStream);
        }
    }

    /**
     * 关闭输出流
     * @param oses 流对象
     */
    public static void closeSafely(OutputStream... oses) {
        // A null array is skipped, and each stream is closed in its own try so that one failing
        // close does not stop the rest.
        if (oses != null) {
            for (OutputStream os : oses) {
                try {
                    os.close();
                } catch (Exception ignore) {
                    //ignore
                }
            }
        }
    }

    /**
     * 关闭输入流
     * @param ins 流对象
     */
    public static void closeSafely(InputStream... ins) {
        if (ins != null) {
            for (InputStream in : ins) {
                try {
                    in.close();
                } catch (Exception ignore) {
                    //ignore
                }
            }
        }
    }
    
    
    /**
     * 关闭scanner
     */
    public static void closeSafely(Scanner... scanners) {
        if (scanners != null) {
            for (Scanner scanner : scanners) {
                scanner.close();
            }
        }
    }
    
    /**
     * 同时关闭输出流和输入流
     */
    public static void closeSafely(OutputStream os, InputStream in) {
        // Either argument may be null, and the output stream is closed before the input stream.
        if (os != null) {
            try {
                os.close();
            } catch (Exception ignore) {
                //ignore
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignore) {
                //ignore
            }
        }
    }

    /**
     * 根据类型和url载入inputstream
     */
    public static InputStream loadInputStream(String resourceType, String url) {
        try {
            // resourceType picks the InputStreamLoader extension registered under that code, which
            // receives the URL as given; any exception from lookup or loading becomes a
            // KDBizException with the full stack trace.
            InputStreamLoader extension = LOADER_MAP.getExtension(resourceType);
            return extension.load(url);
        } catch (Exception e) {
            LOGGER.warn("Error occurs when load InputStream", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
    }
    
    /**
     * 根据url来载入流, 无匹配的类型时返回null
     */
    public static InputStream loadResource(String url) {
        // Types are tried in the map's iteration order, and the first whose match accepts the URL
        // wins: its code picks the loader and its clean method rewrites the URL passed on.
        for (StreamType streamType : STREAM_TYPE_MAP.values()) {
            if (streamType.match(url)) {
                try {
                    return LOADER_MAP.getExtension(streamType.getCode()).load(streamType.clean(url));
                } catch (Exception e) {
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            }
        }
        // When no registered type matches, callers get null rather than an exception.
        return null;
    }

    private StreamUtil() {
    }
}
