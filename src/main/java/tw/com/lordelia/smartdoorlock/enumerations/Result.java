/*
 * Four outcome constants: SUCCESS, ERROR, DONE and INITIALIZE.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum Result {
  SUCCESS,
  ERROR,
  DONE,
  INITIALIZE
}
