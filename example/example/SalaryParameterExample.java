/*
 * Example: does the host's part and no more. It saves a parameter configuration and its salary
 * parameters through the platform's save service, then asks the salary-parameter service (found
 * through the host's service lookup) for the whole configuration and for one key.
 */
package example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.swc.hsbp.business.internal.spi.ISalaryParameterService;

public final class SalaryParameterExample {
    private SalaryParameterExample() {
    }

    public static void main(String[] args) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryparamcfg");
        config.set("number", "hsbs_taxdirectconfig");
        config.set("name", "Tax direct connection");
        SaveServiceHelper.save(new DynamicObject[] {config});

        DynamicObject parameters = BusinessDataServiceHelper.newDynamicObject("hsbs_salaryparam");
        parameters.set("paramcfg", config);
        parameters.set("data", "{\"enable\":true,\"timeout\":30}");
        SaveServiceHelper.save(new DynamicObject[] {parameters});

        ISalaryParameterService service = ServiceFactory.getService(ISalaryParameterService.class);
        System.out.println("hsbs_taxdirectconfig = " + service.getSalaryParam("hsbs_taxdirectconfig"));
        System.out.println("hsbs_taxdirectconfig.timeout = " + service.getSalaryParam("hsbs_taxdirectconfig", "timeout"));
    }
}
