/* Stand-in for the salary application's SDK shared with import extension plugins: arguments of the AfterFieldProcess import event. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

public class AfterFieldProcessEventArgs extends ImportBaseEventArgs {
}
