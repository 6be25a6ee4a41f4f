package kd.swc.hsbp.business.addperson.rulefilte;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonAddExtPlugin;
import kd.sdk.swc.hsas.common.events.calperson.AfterQueryDataForRuleEventArgs;

/** An extension plugin as a customer would register it: keeps the data maps it is shown. */
public class RecordingCalPersonAddPlugin implements ICalPersonAddExtPlugin {

    static final List<Map<String, Object>> SEEN = new CopyOnWriteArrayList<>();

    @Override
    public void afterQueryDataForRule(AfterQueryDataForRuleEventArgs event) {
        SEEN.addAll(event.getDataList());
    }
}
