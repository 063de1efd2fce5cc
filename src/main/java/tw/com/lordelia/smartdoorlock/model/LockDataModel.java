/*
 * Process-wide store of lock entries with one selected as current, seeded with fifteen test locks
 * named "New Lock 0" to "New Lock 14", the first of them flagged current.
 */
package tw.com.lordelia.smartdoorlock.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.data.LockData;

/*
 * 程式類別：LockDataModel
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class LockDataModel {
	// Static state shared across the whole process. lockDataList is filled only by getTestData,
	// when the class is first used.
	private static LockData currentLock;
	private static ArrayList<LockData> lockDataList;

	static {
		getTestData();
	}

	// Positions outside 0 to size minus one throw, and the current flags on the entries are left
	// untouched here.
	public static void setCurrentLock(int position) {
		currentLock = lockDataList.get(position);
	}

	public static LockData getCurrentLock() {
		if (currentLock == null) {
			setCurrentLock(0);
		}
		return currentLock;
	}

	public static ArrayList<LockData> getLockDataList() {
		return lockDataList;
	}

	// Needs a current lock to be set already, for example through getCurrentLock, because the old
	// lock's flag is cleared first.
	public static LockData changeLock(@NonNull LockData lockData) {
		currentLock.setCurrent(false);
		currentLock = lockData;
		currentLock.setCurrent(true);
		return currentLock;
	}

	private static void getTestData() {
		if (lockDataList == null) {
			lockDataList = new ArrayList<>();
			for (int i = 0; i < 15; i++) {
				LockData data = new LockData();
				data.setName("New Lock " + i);
				if (i == 0) {
					data.setCurrent(true);
				}
				lockDataList.add(data);
			}
		}
	}
}
