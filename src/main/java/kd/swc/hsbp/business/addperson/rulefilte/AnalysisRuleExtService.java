/*
 * An empty implementation of the payroll calculation-person add extension point.
 */
package kd.swc.hsbp.business.addperson.rulefilte;

import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonAddExtPlugin;

public class AnalysisRuleExtService implements ICalPersonAddExtPlugin {

}
