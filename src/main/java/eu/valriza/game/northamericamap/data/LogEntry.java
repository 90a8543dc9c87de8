/*
 * Holds one logged message with its timestamp and category as public fields set by the
 * constructor.
 */
package eu.valriza.game.northamericamap.data;

/** One line of the LogBuffer. */
public class LogEntry {
	public long timestamp;
	public String message;
	public int category;

	public LogEntry(long timestamp, String message, int category) {
		this.timestamp = timestamp;
		this.message = message;
		this.category = category;
	}
}
