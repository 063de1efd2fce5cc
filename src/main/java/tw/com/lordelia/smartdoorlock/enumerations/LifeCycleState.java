/*
 * Eleven constants, DEFAULT first, naming activity and fragment lifecycle stages.
 */
package tw.com.lordelia.smartdoorlock.enumerations;

public enum LifeCycleState {
  DEFAULT,
  ON_CREATE,
  ON_CONTENT_CHANGED,
  ON_START,
  ON_RESTART,
  ON_RESUME,
  ON_RESUME_FRAGMENT,
  ON_POST_RESUME,
  ON_PAUSE,
  ON_SAVE_INSTANCE,
  ON_STOP
}
