package eu.valriza.game.northamericamap.map;

/**
 * Callback that receives all game settings in a single call.
 */
public interface GameConfigListener {

	void onGameConfigured(MapRegion region, int rounds, boolean pictures,
			boolean magnifier, float arrowScale, int arrowShapeId,
			long music, int pictureApi, String pictureThemes,
			String sounds, int colorBackground, int colorFilter);

}
