package eu.valriza.game.northamericamap.map;

/**
 * Callback passed the territory, the round counters and the current score.
 */
public interface ScoreListener {

	void onScoreChanged(MapCountry territory, int countryTerritory,
			int territoryToShow, int currentRound, int roundLimit,
			int currentScore);

}
