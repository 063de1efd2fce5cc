/*
 * Two constants, FRONT and BEHIND, that name a relative position.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum Position {
  FRONT,
  BEHIND
}
