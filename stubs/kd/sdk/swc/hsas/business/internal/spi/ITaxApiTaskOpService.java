/* Stand-in for the salary accounting application (hsas): the tax API task service. A task is
 * stored as an hsas_taxcalapitask row whose bizdataparams holds the caller's parameters and the
 * ids of the records it covers. */
package kd.sdk.swc.hsas.business.internal.spi;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;

import java.util.Map;

public interface ITaxApiTaskOpService {

    static ITaxApiTaskOpService getInstance() {
        return new TaxApiTaskOpService();
    }

    void createTaskApiTask(TaxApiTaskTypeEnum taskType, DynamicObjectCollection bizDataList, Map<String, Object> params);
}
