/*
 * Checks MapStats round history against the filled database. One test records a single province
 * move, then steps it back and forward. Another undoes and redoes one round that moved two cells,
 * one cell at a time. The last makes sure trimHistory copes with an unopened data source. Owners
 * are read back through DbUtils as country codes.
 */
package eu.valriza.game.northamericamap.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.valriza.game.northamericamap.database.ProvinceCell;
import eu.valriza.game.northamericamap.map.ShippedMap;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

@RunWith(RobolectricTestRunner.class)
public class MapStatsTest {

    @Test
    public void ownershipChangeIsRecordedSteppedBackAndSteppedForward() throws Exception {
        TMApplication app = ShippedMap.open();
        long mapId = DbUtils.findMapByParent(app, 1L).getId();
        ProvinceCell cell = DbUtils.findCellByCode(app, "L_US01", mapId);
        long oldLink = cell.getMcId();
        long newLink = DbUtils.findLinkByPair(app, mapId, DbUtils.findCountryByCode(app, "L_MX").getId()).getId();
        // Before any move the round is 0.
        MapStats stats = new MapStats(app, mapId, 10);

        // MapFragment's province change: truncate, trim, record, save the cell, store the round
        stats.dropRoundsAfterCurrent();
        stats.trimHistory();
        // Starting from round 0, the move is logged as round 1, and getHighestRound then returns
        // that.
        stats.logCellMove(cell.getId(), oldLink, newLink);
        cell.setMcId(newLink);
        DbUtils.saveCell(app, cell);
        stats.setRound(stats.getHighestRound());
        assertEquals(1, stats.getRound());
        assertEquals(1, stats.loadLastRound().round);
        assertEquals("L_MX", DbUtils.findCellByCode(app, "L_US01", mapId).getCoCode());
        // The logged move keeps the previous owner's code.
        assertEquals("L_US", stats.loadMoves(mapId, 1).get(0).getColdCode());

        // Previous
        stats.undoRound(mapId, 1);
        // The counter is set separately from the cell change, which undoRound makes on its own.
        stats.decrementRound(0);
        assertEquals(0, stats.getRound());
        assertEquals("L_US", DbUtils.findCellByCode(app, "L_US01", mapId).getCoCode());

        // Next
        stats.redoRound(mapId, 1);
        stats.setRound(1);
        assertEquals(1, stats.getRound());
        assertEquals("L_MX", DbUtils.findCellByCode(app, "L_US01", mapId).getCoCode());
    }

    private static String owner(TMApplication app, String province, long mapId) {
        return DbUtils.findCellByCode(app, province, mapId).getCoCode();
    }

    @Test
    public void roundMovingTwoCellsIsSteppedBackAndForwardCellByCell() throws Exception {
        TMApplication app = ShippedMap.open();
        long mapId = DbUtils.findMapByParent(app, 1L).getId();
        ProvinceCell us = DbUtils.findCellByCode(app, "L_US01", mapId);
        ProvinceCell mx = DbUtils.findCellByCode(app, "L_MX01", mapId);
        long usLink = us.getMcId(), mxLink = mx.getMcId();
        MapStats stats = new MapStats(app, mapId, 10);

        // round 1 swaps the owners of the two cells
        app.getDatabase().updateHi(new String[]{"01", "" + us.getId(), "" + usLink, "" + mxLink, "1", "1"});
        app.getDatabase().updateHi(new String[]{"01", "" + mx.getId(), "" + mxLink, "" + usLink, "1", "1"});
        us.setMcId(mxLink);
        mx.setMcId(usLink);
        // The cells are saved with swapped owners so the current state matches the history before
        // the undo.
        DbUtils.saveCell(app, us);
        DbUtils.saveCell(app, mx);

        // The owners are swapped, so pairing a history row with the wrong cell would leave a wrong
        // owner behind.
        stats.undoRound(mapId, 1);
        assertEquals("L_US", owner(app, "L_US01", mapId));
        assertEquals("L_MX", owner(app, "L_MX01", mapId));

        stats.redoRound(mapId, 1);
        assertEquals("L_MX", owner(app, "L_US01", mapId));
        assertEquals("L_US", owner(app, "L_MX01", mapId));
    }

    @Test
    public void trimIsSkippedWhenTheMoveCountCannotBeRead() {
        // no data source is open, so every history query fails
        new MapStats((TMApplication) RuntimeEnvironment.getApplication(), 1L, 10).trimHistory();
    }
}
