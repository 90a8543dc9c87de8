package eu.valriza.game.northamericamap.map;

/**
 * Callback passed the country, the change type, its value and the two progress values.
 */
public interface ScoreListener {

	void onScoreChanged(MapCountry country, int type,
			int value, int progress1, int extra,
			int progress2);

}
