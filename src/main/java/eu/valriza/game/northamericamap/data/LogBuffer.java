/*
 * Keeps an in-memory history of timestamped log messages, each tagged with a numeric category,
 * plus a separate list of timed input events. Messages are formatted newest first and can be
 * filtered by category, while the events feed a check for a quick tap sequence.
 */
package eu.valriza.game.northamericamap.data;

import java.util.ArrayList;

import eu.valriza.game.northamericamap.tools.DateUtils;

/**
 * Collects logs. It contains a limited number of
 * entries, oldest entry is dropped if count is greater than limit.
 * 
 */
public class LogBuffer {
	private ArrayList<LogEntry> logs = new ArrayList<LogEntry>();
	private ArrayList<TimedEvent> events = new ArrayList<TimedEvent>();
	private long createdTime;

	private long startTime;

	public LogBuffer() {
		createdTime = DateUtils.currentTimeMillis();
	}

	public void addEvent(long timestamp, TimedEvent.EventType eventType) {
		TimedEvent te = new TimedEvent(timestamp, eventType);
		events.add(te);
	}

	/**
	 * Stamps the message with the current time; the limit enforced below is 100 entries.
	 */
	public void addLog(String message, int type) {
		LogEntry logEntry = new LogEntry(DateUtils.currentTimeMillis(), message, type);
		logs.add(logEntry);

		// trim the buffer if it gets too high
		if (logs.size() > 100) {
			for (int i = 0; i < logs.size() - 100; i++) {
				logs.remove(i);
			}
		}
	}

	public void clearLogs() {
		logs.clear();
	}

	/**
	 * Only supports second-tap events at this point.
	 */
	public boolean isDoubleTap() {
		// Needs at least four events, and is true only when the newest is B_TYPE_SECOND and came
		// under 2000 ms after the fourth-newest; for example, timestamps 1000 and 2500 give 1500.
		if (events.size() > 3) {
			TimedEvent t4 = events.get(events.size() - 1);
			TimedEvent t3 = events.get(events.size() - 2);
			TimedEvent t2 = events.get(events.size() - 3);
			TimedEvent t1 = events.get(events.size() - 4);

			if (t4.eventType == TimedEvent.EventType.B_TYPE_SECOND) {
				long diff = t4.timestamp - t1.timestamp;
				if (diff < 2000L) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		int size = logs.size();
		return "count=" + size;
	}

	public long getStartTime() {
		return startTime;
	}

	public String formatLogs(int logType) {
		String result = "";
		// Walks backwards so the newest entry is printed first.
		for (int i = logs.size() - 1; i >= 0; i--) {
			LogEntry log = logs.get(i);
			// Category 0 acts as a wildcard that matches every entry.
			if (logType == 0 || log.category == logType) {
				result += DateUtils.formatDate(log.timestamp, "HH:mm:ss.SSS") + ": " + log.message + System.getProperty("line.separator");
			}
		}
		return result;
	}

	public long getCreatedTime() {
		return createdTime;
	}
}
