/*
 * Marker for the calculation item tree service; it declares no constants of its own.
 */
package kd.swc.hsbp.common.constants;

public interface CalItemTreeConstants {
}
