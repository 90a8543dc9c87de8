package eu.valriza.game.northamericamap.map;

/**
 * Callback from the map view: a pinch, a button tap, or the request to save the view after the
 * first recenter, each in a single call.
 */
public interface MapActionListener {

	void onMapAction(MapRegion region, int action, boolean fromPinch,
			boolean fromButton, float scale, int lockStatus,
			long selectedId, int selectionStatus, String code,
			String title, int configMode, int mapSetType);

}
