/*
 * Gives a new bill its number from the platform's code rule service, by the bill's entity.
 */
package kd.swc.hsbp.business.coderule;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;

public class CodeRuleHelper {

    public static String getNumber(DynamicObject bill, String orgId) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        return codeRuleService.getNumber(bill.getDataEntityType().getName(), bill, orgId);
    }
}
