/*
 * Shared part of the item tree services: findDataBySearch keeps the rows whose name or number
 * contains the search text. No text keeps every row; no rows give an empty list.
 */
package kd.swc.hsbp.business.cal.calitemtree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public abstract class BaseItemTreeService implements ICalItemTreeService {

    protected List<Map<String, Object>> findDataBySearch(String searchText, List<Map<String, Object>> dataList) {
        if (dataList == null) {
            return new ArrayList<>(0);
        }
        if (SWCStringUtils.isEmpty(searchText)) {
            return dataList;
        }
        return dataList.stream().filter(data -> contains(MapUtils.getString(data, "name"), searchText)
                || contains(MapUtils.getString(data, "number"), searchText)).collect(Collectors.toList());
    }

    private static boolean contains(String value, String searchText) {
        return value != null && value.contains(searchText);
    }
}
