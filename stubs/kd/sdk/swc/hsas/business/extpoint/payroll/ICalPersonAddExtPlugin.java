/* Stand-in for the payroll application's SDK: extension point for adding calculation persons by a
   list rule; a plugin sees the per-file data maps before the rule's conditions are judged. */
package kd.sdk.swc.hsas.business.extpoint.payroll;

import kd.sdk.swc.hsas.common.events.calperson.AfterQueryDataForRuleEventArgs;

public interface ICalPersonAddExtPlugin {

    default void afterQueryDataForRule(AfterQueryDataForRuleEventArgs event) {
    }
}
