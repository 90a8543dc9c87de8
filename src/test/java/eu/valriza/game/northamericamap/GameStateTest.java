/*
 * Runs GameState on the shipped map without the UI. build() gives each primary region to the lake
 * country L_LX and each other region to the map named by its label, then runs the build phases.
 * The tests play one turn and check who owns which places, the score reports, the ranking and the
 * cell saved to the database.
 */
package eu.valriza.game.northamericamap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import eu.valriza.game.northamericamap.map.CountryStats;
import eu.valriza.game.northamericamap.map.MapCountry;
import eu.valriza.game.northamericamap.map.MapRegion;
import eu.valriza.game.northamericamap.map.Place;
import eu.valriza.game.northamericamap.map.ShippedMap;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    /**
     * Goes from the place code to its owner id, then to the owning country, and returns that
     * country's province code, so the asserts compare owners by code.
     */
    private static String owner(GameState game, String code) {
        return game.getCountry(game.findPlace(code).getOwnerId()).getProvince().getCode();
    }

    /** A game map (type 3) as MapBuildTask mode 4 builds it: the land neutral but each player's capital. */
    private static GameState build() throws InterruptedException {
        GameState game = ShippedMap.load();
        // The game's map id is the map whose parent is 1, so saveState and findCellByCode below
        // work on that map's rows.
        game.setMapId(DbUtils.findMapByParent((TMApplication) RuntimeEnvironment.getApplication(), 1L).getId());
        MapCountry lake = game.findMapByCode("L_LX");
        for (MapRegion region : game.getProvinces()) {
            // Primary regions start with the lake country; every other region goes to the map
            // whose code equals the region's label.
            MapCountry source = region.getKind() == GameState.KIND_PRIMARY ? lake : game.findMapByCode(region.getLabel());
            game.addPlace(new Place(source.getProvince().getId(), region.getInfo(), region.getName(),
                    region.getLineWidth(), 0, 0, 0, 0, 0, 0, null, 0));
        }
        for (MapCountry map : game.getMaps()) {
            game.addCountryStats(new CountryStats(map.getProvince(), 10000, 0, 0));
        }
        game.runPhase(0, null);
        game.finishBuild();
        game.runPhase(1, null);
        return game;
    }

    @Test
    public void oneTurnTakesNeutralLandNextToEachCapitalSavesItAndReportsScores() throws Exception {
        GameState game = build();
        TMApplication app = (TMApplication) RuntimeEnvironment.getApplication();
        assertEquals(3, game.getPlayerCount());
        assertEquals("L_US", owner(game, "L_US02"));
        assertEquals("L_LX", owner(game, "L_US04"));

        final ArrayList<Integer> points = new ArrayList<>();
        // Only type 1 reports are kept, so points holds one value for each such report.
        game.setScoreListener((country, type, value, progress1, extra, progress2) -> {
            if (type == 1) {
                points.add(value);
            }
        });
        game.beginTurn();
        game.executeTurn(1, null);
        // saveState writes the turn's result to the database; the last assert reads it back
        // through DbUtils.
        game.saveState(app);

        assertEquals(1, game.getTurn());
        // Three type 1 reports, each with value 1, in a game of three players.
        assertEquals(Arrays.asList(1, 1, 1), points);
        assertEquals(3, game.getCountryStateByCode("L_LX").getLoss());
        assertEquals(2, game.getRanking().get(0).getPoints());
        assertEquals("L_US", owner(game, "L_US01"));
        assertEquals("L_MX", owner(game, "L_US04"));
        assertEquals("L_CA", owner(game, "L_CA02"));
        assertEquals("L_MX", DbUtils.findCellByCode(app, "L_US04", game.getMapId()).getCoCode());
    }

    @Test
    public void thePlayerStepsAlongTheShortestRouteToTheRegionHeSelected() throws Exception {
        GameState game = build();
        assertEquals("L_US", game.getActivePlayer().getCode());
        // Selecting L_US452 sends the US player toward it, so the turn gives L_US04 to L_US, where
        // the first test sees it go to L_MX.
        game.markSelected(game.findRegion("L_US452").getInfo().getId());
        game.beginTurn();
        game.executeTurn(1, null);
        assertEquals("L_US", owner(game, "L_US04"));
    }
}
