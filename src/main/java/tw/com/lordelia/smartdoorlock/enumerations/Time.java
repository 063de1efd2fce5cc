/*
 * Five constants naming date and time fields, including AM_PM.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum Time {
  DATE,
  TIME,
  HOUR_OF_DAY,
  MINUTE,
  AM_PM
}
