package eu.valriza.game.northamericamap.tools;

/** Outcome of an export, sent to MainActivity's handler with message 50. */
public class ExportResult {
	public String message;
}
