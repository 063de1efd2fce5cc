/*
 * Process-wide user list with one current user, seeded with seven test users: ID "0" is an admin
 * named "ADMIN" and IDs "1" to "6" are "User 1" to "User 6". Each gets a generated passcode and
 * the user code L, L, R, R.
 */
package tw.com.lordelia.smartdoorlock.model;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import tw.com.lordelia.smartdoorlock.data.UserData;
import tw.com.lordelia.smartdoorlock.utinities.Tools;

/*
 * 程式類別：UserDataModel
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class UserDataModel {

	// Static state shared across the whole process. userDataList is filled only by getTestData,
	// when the class is first used.
	private static UserData currentUser;
	private static ArrayList<UserData> userDataList;

	static {
		getTestData();
	}

	// Positions outside the list range throw, and an empty list makes every position throw.
	public static void setCurrentUser(int position) {
		currentUser = userDataList.get(position);
	}

	// Selects index 0 when nothing is selected yet, so it throws if the list has been emptied.
	public static UserData getCurrentUser() {
		if (currentUser == null) {
			setCurrentUser(0);
		}
		return currentUser;
	}

	public static ArrayList<UserData> getUserDataList() {
		return userDataList;
	}

	// Only creates the user with a fresh passcode; the user stays out of the list until addUser is
	// called.
	public static UserData generateNewUser() {
		UserData userData = new UserData();
		userData.setPasscode(Tools.generatePasscode());
		return userData;
	}

	public static void addUser(@NonNull UserData userData) {
		userDataList.add(userData);
	}

	public static boolean removeUser(@NonNull UserData userData) {
		return userDataList.remove(userData);
	}

	private static void getTestData() {
		if (userDataList == null) {
			userDataList = new ArrayList<>();
			for (int i = 0; i < 7; i++) {
				UserData data = new UserData();
				if (i == 0) {
					data.setId(i + "");
					data.setAdmin(true);
					data.setName("ADMIN");
				} else {
					data.setId(i + "");
					data.setAdmin(false);
					data.setName("User " + i);
				}
				data.setPasscode(Tools.generatePasscode());
				ArrayList<String> userCode = new ArrayList<>();
				userCode.add("L");
				userCode.add("L");
				userCode.add("R");
				userCode.add("R");
				data.setUserCode(userCode);
				userDataList.add(data);
			}
		}
	}
}
