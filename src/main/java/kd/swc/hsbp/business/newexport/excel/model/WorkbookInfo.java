/*
 * Describes one export workbook: its file name and extension, its sheets, the data lists that fill
 * them keyed by data key, and whether a template is needed. It can also hold an optional template
 * source, given as a loader type plus a URL. Generators fill it through setters and then call
 * ready(), which stores in the ready flag whether every SheetInfo reports ready. The resource pair
 * is written by setResource, checked by hasResource and opened by getResource through
 * InputStreamLoader.
 */
package kd.swc.hsbp.business.newexport.excel.model;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.swc.hsbp.business.newexport.stream.InputStreamLoader;
import kd.swc.hsbp.business.newexport.stream.StreamLoaderName;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * 工作簿信息
 */
@SuppressWarnings("unused")
public class WorkbookInfo implements Serializable {


    private static final long serialVersionUID = -8825198748413003932L;

    public static final String EXTENSION_NAME_2003 = ".xls";
    public static final String EXTENSION_NAME_2007 = ".xlsx";

    private int rowAccessWindowSize = 120;
    private String extensionName = WorkbookInfo.EXTENSION_NAME_2007;

    /**
     * 导出的Workbook的名称
     */
    private String fileName;

    /**
     * 工作表信息列表
     */
    private List<SheetInfo> sheetInfoList;
    private boolean ready;
    private boolean needTemplate;
    /**
     * key:数据的dataKey
     */
    private Map<String, List<?>> dataListMap;


    //===== resource file info ====
    private String resourceType;
    private String url;
    private Workbook workbook;
    //===== resource file info ====

    public String fullName() {
        // Plain concatenation of name and extension; for example fileName "report" with the
        // default extension gives "report.xlsx".
        return this.fileName + this.extensionName;
    }

    /**
     * Same as fullName() but with a name given by the caller; the stored fileName is not read.
     */
    public String fullName(String fileName) {
        return fileName + this.extensionName;
    }

    /**
     * sheetInfoList must be set first, because it is iterated without a null check. The first
     * sheet that is not ready stops the scan and leaves the flag false; an empty list counts as
     * ready.
     */
    public boolean ready() {
        ready = true;
        for (SheetInfo sheetInfo : this.sheetInfoList) {
            if (!sheetInfo.ready()) {
                ready = false;
                break;
            }
        }

        if (!ready) {
            return false;
        }

        ready = true;
        return true;
    }


    /**
     * A null loader name clears both the type and the URL, so hasResource() becomes false;
     * otherwise the URL is stored as given.
     */
    public void setResource(StreamLoaderName streamLoaderName, String url) {
        if (streamLoaderName == null) {
            this.setResourceType(null);
            this.setUrl(null);
        } else {
            this.setResourceType(streamLoaderName.getSpiName());
            this.setUrl(url);
        }
    }

    public InputStream getResource() {
        // Yields null instead of throwing when the type has no loader or loading fails, because
        // loadWith catches every exception.
        return InputStreamLoader.loadWith(getResourceType(), getUrl());
    }

    public boolean hasResource() {
        return StringUtils.isNotEmpty(getResourceType()) && StringUtils.isNotEmpty(getUrl());
    }

    public WorkbookInfo ofVersion2007() {
        this.setExtensionName(WorkbookInfo.EXTENSION_NAME_2007);
        return this;
    }

    public WorkbookInfo ofVersion2003() {
        this.setExtensionName(WorkbookInfo.EXTENSION_NAME_2003);
        return this;
    }


    /**
     * Linear scan that returns the first sheet whose data key equals the argument, or null if none
     * does; a null key matches a sheet whose data key is null.
     */
    public SheetInfo getSheetInfo(String dataKey) {
        for (SheetInfo sheetInfo : this.sheetInfoList) {
            if (Objects.equals(dataKey, sheetInfo.getDataKey())) {
                return sheetInfo;
            }
        }
        return null;
    }

    public int getRowAccessWindowSize() {
        return rowAccessWindowSize;
    }

    public void setRowAccessWindowSize(int rowAccessWindowSize) {
        this.rowAccessWindowSize = rowAccessWindowSize;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<SheetInfo> getSheetInfoList() {
        return sheetInfoList;
    }

    public void setSheetInfoList(List<SheetInfo> sheetInfoList) {
        this.sheetInfoList = sheetInfoList;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public Map<String, List<?>> getDataListMap() {
        return dataListMap;
    }

    public void setDataListMap(Map<String, List<?>> dataListMap) {
        this.dataListMap = dataListMap;
    }

    public boolean isNeedTemplate() {
        return needTemplate;
    }

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }
}
