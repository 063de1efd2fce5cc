/*
 * A single event log entry holding date, time and message text, plus an optional username that
 * getEntireLog places before or after the message. getTestLogs builds sample entries grouped by
 * date.
 */
package tw.com.lordelia.smartdoorlock.model;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import tw.com.lordelia.smartdoorlock.enumerations.Position;
import tw.com.lordelia.smartdoorlock.utinities.DateTimeTool;

/*
 * 程式類別：EventLog
 */
@SuppressWarnings("WeakerAccess")
public final class EventLog {
	private String date = "";
	private String time = "";
	private String log = "";
	private Position position = Position.FRONT;
	private String username = "";

	public EventLog() {
		// Left blank
	}

	public @NonNull String getDate() {
		return date;
	}

	public void setDate(@NonNull String date) {
		this.date = date;
	}

	public @NonNull String getTime() {
		return time;
	}

	public void setTime(@NonNull String time) {
		this.time = time;
	}

	public @NonNull String getLog() {
		return log;
	}

	public void setLog(@NonNull String log) {
		this.log = log;
	}

	private @NonNull Position getUsernamePosition() {
		return this.position;
	}

	public void setUsernamePosition(@NonNull Position position) {
		this.position = position;
	}

	public @NonNull String getUsername() {
		return username;
	}

	/**
	 * Once a name is set, later calls append to it: setUsername("ad") followed by
	 * setUsername("min") leaves "admin".
	 */
	public void setUsername(@NonNull String username) {
		if (this.username.isEmpty()) {
			this.username = username;
		} else {
			this.username += username;
		}
	}

	/**
	 * An empty username gives the message alone; otherwise the quoted name goes in front for
	 * FRONT, as in "“admin” Unlocked", or behind for BEHIND, as in "Unlocked “admin”". Any other
	 * position gives an empty string.
	 */
	public @NonNull String getEntireLog() {
		if (username.isEmpty()) {
			return log;
		} else {
			switch (position) {
				case FRONT: {
					return "“" + username + "” " + log;
				}
				case BEHIND: {
					return log + " “" + username + "”";
				}
				default: {
					return "";
				}
			}
		}
	}

	/**
	 * Returns two groups, one for today and one for tomorrow, each keyed by the formatted date and
	 * holding entries "Log 0" to "Log 2" at "12:00 AM" with no username.
	 */
	public static ArrayList<Pair<String, ArrayList<EventLog>>> getTestLogs() {
		ArrayList<Pair<String, ArrayList<EventLog>>> logs = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.add(GregorianCalendar.DATE, i);
			String date = DateTimeTool.getDate(calendar);
			ArrayList<EventLog> eventLogs = new ArrayList<>();
			for (int j = 0; j < 3; j++) {
				EventLog log = new EventLog();
				log.setDate(date);
				log.setLog("Log " + j);
				log.setTime("12:00 AM");
				eventLogs.add(log);
			}
			logs.add(Pair.create(date, eventLogs));
		}
		return logs;
	}
}
