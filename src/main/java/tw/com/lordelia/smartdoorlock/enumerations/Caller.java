/*
 * Eight constants, NEW_LOCK through MAIN_PAGE, each naming a calling context.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum Caller {
  NEW_LOCK,
  NEW_USER,
  EDITING_ADMIN,
  EDITING_USER,
  ADDING_USER,
  ADVANCED_SETTINGS,
  EDITING_GEOFENCE,
  MAIN_PAGE
}
