/*
 * Three constants for battery levels: NORMAL, WEAK and DEAD.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum BatteryState {
  NORMAL,
  WEAK,
  DEAD
}
