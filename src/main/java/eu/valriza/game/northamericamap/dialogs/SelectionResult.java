package eu.valriza.game.northamericamap.dialogs;

/** The country code chosen in the country filter dialog, sent to MainActivity's handler with message 30. */
public class SelectionResult {
	private final String value;

	public SelectionResult(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
