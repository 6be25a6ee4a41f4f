/*
 * Constants shared by the scheduled business jobs that extend SwcBizAbstractTask.
 */
package kd.swc.hsbp.business.schedule;

public interface SwcBizSchConfigConstants {
}
