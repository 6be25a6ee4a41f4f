/*
 * Turns a string into a compact text form and back: compress gzips the UTF-8 bytes and passes them
 * to SerializationUtils.serializeToBase64, and uncompress undoes both steps in reverse order. Only
 * strings produced by compress are valid input to uncompress.
 */
package kd.swc.hsbp.business.encrypt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CompressUtils {
    private static final Log log = LogFactory.getLog(CompressUtils.class);
    /**
     * 压缩字符串
     *
     * @param compressData 需要压缩的字符串
     * @return java.lang.String
     **/
    public static String compress(String compressData) {
        // Empty input, as judged by SWCStringUtils.isEmpty, is returned as it is with no encoding,
        // so uncompress also receives it unchanged.
        if (SWCStringUtils.isEmpty(compressData)) {
            return compressData;
        }

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipOut = new GZIPOutputStream(outputStream)) {
            gzipOut.write(compressData.getBytes(StandardCharsets.UTF_8));
            // Closing here writes the last deflated block and the gzip trailer into outputStream;
            // reading the bytes before this would give an incomplete stream. The later close by
            // the try block has nothing left to write.
            gzipOut.close();
            return SerializationUtils.serializeToBase64(outputStream.toByteArray());
        } catch (IOException e) {
            log.info("compress close error : {}", e.getMessage());
            // The failure is logged and rethrown unchecked, so callers never get a partial result.
            throw new RuntimeException(e);
        }

    }

    /**
     * 解压缩字符串
     *
     * @param unCompressData 需要解压缩的字符串
     * @return java.lang.String
     **/
    public static String uncompress(String unCompressData) {
        if (SWCStringUtils.isEmpty(unCompressData)) {
            return unCompressData;
        }

        // The decoded object is cast to a byte array, so input that compress did not create fails
        // either at that cast or when the gzip header is read.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ByteArrayInputStream in = new ByteArrayInputStream((byte[]) SerializationUtils.deSerializeFromBase64(unCompressData));
             GZIPInputStream ungZip = new GZIPInputStream(in)) {
            byte[] buffer = new byte[1024];
            int number;
            // Reads in 1024-byte chunks until read returns -1 at the end of the gzip data.
            while ((number = ungZip.read(buffer)) >= 0) {
                out.write(buffer, 0, number);
            }
            // Decodes as UTF-8 to match the encoding used in compress.
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            log.info("uncompress error : {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
