/* Stand-in for the salary application's SDK shared with import extension plugins: arguments of the AfterEmployeeMatch import event. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

public class AfterEmployeeMatchEventArgs extends ImportBaseEventArgs {
}
