/*
 * Three volume constants: LOUDER, NORMAL and MUTE.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum Volume {
  LOUDER,
  NORMAL,
  MUTE
}
