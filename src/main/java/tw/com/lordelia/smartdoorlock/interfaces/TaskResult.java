/*
 * Reports whether an operation completed or failed, with no result data.
 */
package tw.com.lordelia.smartdoorlock.interfaces;

/*
 * 程式類別：TaskResult
 */
public interface TaskResult {

	void onComplete();

	void onFailure();

}
