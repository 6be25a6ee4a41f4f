/* Stand-in for the salary application's SDK shared with import extension plugins: arguments of the AfterRowParse import event. */
package kd.sdk.swc.hsbp.business.extpoint.customimport.args;

public class AfterRowParseEventArgs extends ImportBaseEventArgs {
}
