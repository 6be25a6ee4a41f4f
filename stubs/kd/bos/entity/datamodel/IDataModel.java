/* Stand-in for the host platform: a page's data model as the code sees it (entry rows by entry key). */
package kd.bos.entity.datamodel;

public interface IDataModel {

    int getEntryRowCount(String entryKey);

    Object getValue(String fieldKey, int row);
}
