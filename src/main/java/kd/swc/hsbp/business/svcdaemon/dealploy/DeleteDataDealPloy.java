/*
 * Releases business rows by deleting them outright, with the same selections as the field-clearing
 * policy. dealData removes rows whose linked daemon instance has a null modifytime and whose link
 * id is non-zero and non-null, and unlock removes the rows of one operation.
 */
package kd.swc.hsbp.business.svcdaemon.dealploy;

import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsbp.common.api.ISvcDaemonDealPloy;

public class DeleteDataDealPloy implements ISvcDaemonDealPloy {

    @Override
    public void dealData(String bizEntity, String relProp) {
        // 已关联守护实例(ID非0且非空), 但实例的修改时间为空, 则表示离线
        // 清除数据
        final HRBaseServiceHelper bizEntityService = new HRBaseServiceHelper(bizEntity);
        bizEntityService.deleteByFilter(new QFilter[] {
                new QFilter(relProp + ".modifytime", "is null", null),
                new QFilter(relProp + "_id", "!=", 0L),
                new QFilter(relProp + "_id", "is not null", null) });
    }

    @Override
    public void unlock(String bizEntity, String batchKeyPropName, String operateUuid,
            String bizKeyPropName, Collection<Object> bizKeys) {
        // 清除数据
        final HRBaseServiceHelper bizEntityService = new HRBaseServiceHelper(bizEntity);
        // Rows are narrowed to bizKeys only when both the key property and the key collection are
        // non-null; otherwise every row with the operateUuid is deleted.
        if (bizKeyPropName != null && bizKeys != null) {
            bizEntityService.deleteByFilter(new QFilter[] {
                    new QFilter(batchKeyPropName, "=", operateUuid),
                    new QFilter(bizKeyPropName, "in", bizKeys) });
        } else {
            bizEntityService.deleteByFilter(
                    new QFilter(batchKeyPropName, "=", operateUuid).toArray());
        }
    }
}
