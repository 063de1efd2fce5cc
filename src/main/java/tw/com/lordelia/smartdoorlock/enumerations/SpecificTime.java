/*
 * Four constants naming the hour and minute fields of a start and end time.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum SpecificTime {
  START_HOUR,
  START_MINUTE,
  END_HOUR,
  END_MINUTE
}
