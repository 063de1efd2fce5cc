/*
 * Four constants naming validity kinds, from FOREVER to TEMPORARY.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum ValidKind {
  FOREVER,
  FOR_ONCE,
  RECURRING,
  TEMPORARY
}
