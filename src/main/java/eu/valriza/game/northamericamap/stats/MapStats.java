package eu.valriza.game.northamericamap.stats;

import android.database.sqlite.SQLiteException;

import eu.valriza.game.northamericamap.tools.AppUtils;
import eu.valriza.game.northamericamap.tools.DateUtils;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;
import eu.valriza.game.northamericamap.database.BaseEntity;
import eu.valriza.game.northamericamap.database.HiDetail;
import eu.valriza.game.northamericamap.database.HiRoundInfo;
import eu.valriza.game.northamericamap.database.MapCountry;

import java.util.List;

/**
 * Reads and writes play records for one map through the application database; every query except
 * loadMoves is keyed by the mapId given at construction.
 */
public class MapStats {

	private TMApplication application;
	private long mapId;
	private int historyRange;
	
	public MapStats(TMApplication application, long mapId, int historyRange) {
		super();
		this.application = application;
		this.mapId = mapId;
		this.historyRange = historyRange;
	}

	public void logLinkMoves(long oldLinkId, long newLinkId, long targetMapId)
	{
		// Every exception is caught here, so a failed insert never reaches the caller.
		try {
			// Round is one past the highest recorded round, so it is 1 whenever that reads as
			// 0, including when that read fails.
			int round = getHighestRound() + 1;
			String values[] = new String[] { "02", AppUtils.longToString(newLinkId),
					AppUtils.longToString(DateUtils.currentTimeMillis()), AppUtils.intToString(round),
					AppUtils.longToString(oldLinkId), AppUtils.longToString(targetMapId) };
			application.getDatabase().updateHi(values);

		} catch (SQLiteException e) {
		} catch (Exception e) {
			e.getMessage();
		}

	}
	
	public void logCellMove(long cellId, long oldLinkId, long newLinkId)
	{
		try {
			int round = getHighestRound() + 1;
			// Field order differs from logLinkMoves: cell, old link, new link, timestamp, round.
			String values[] = new String[] { "01", AppUtils.longToString(cellId),
					AppUtils.longToString(oldLinkId), AppUtils.longToString(newLinkId),
					AppUtils.longToString(DateUtils.currentTimeMillis()), AppUtils.intToString(round) };
			application.getDatabase().updateHi(values);

		} catch (Exception e) {

		}

	}
	
	public int getRound()
	{
        // Returns 0 when no MapCountry row exists for mapId.
        MapCountry m = DbUtils.findMapById(application, mapId);
        return (m != null ? m.getRound() : 0);
	}
	
	public HiRoundInfo loadMoveCount() {
		HiRoundInfo info = null;
		String params01[] = new String[] { "05", AppUtils.longToString(mapId) };
		// Returns null when the query throws.
		try {
			info = application.getDatabase()
					.getHiRoundInfo(params01);
		} catch (SQLiteException e) {
		} catch (Exception e) {
			e.getMessage();
		}
		return info;
	}
	
	public int getHighestRound() {
		int result = 0;
		String params01[] = new String[] { "01", AppUtils.longToString(mapId) };
		// A null row makes ".round" throw; the catch turns that into a count of 0.
		try {
			result = application.getDatabase()
					.getHiRoundInfo(params01).round;

		} catch (SQLiteException e) {
		} catch (Exception e) {
			e.getMessage();
		}
		return result;
	}
	
	public HiRoundInfo loadRounds() {
		HiRoundInfo info = null;
		String params01[] = new String[] { "02", AppUtils.longToString(mapId) };
		try {
			info = application.getDatabase()
					.getHiRoundInfo(params01);
		} catch (SQLiteException e) {

		} catch (Exception e) {
			e.getMessage();

		}
		return info;
	}


	public List<HiDetail> loadMoves(long targetMapId, long round) {
		List<HiDetail> list = null;
		// Keyed by targetMapId and round, not by mapId; the result is null when the query throws.
		String params01[] = new String[] { "1031", AppUtils.longToString(targetMapId),
				AppUtils.longToString(round) };
		try {
			list = application
					.getDatabase().listHiDetails(params01);
		} catch (Exception e) {

		}
		return list;
	}
	
	public HiRoundInfo loadLastRound() {
		HiRoundInfo info = null;
		String params01[] = new String[] { "04", AppUtils.longToString(mapId) };
		try {
			info = application.getDatabase()
					.getHiRoundInfo(params01);
		} catch (SQLiteException e) {

		} catch (Exception e) {
			e.getMessage();

		}
		return info;
	}
	public HiRoundInfo loadFirstRound() {
		HiRoundInfo info = null;
		String params01[] = new String[] { "03", AppUtils.longToString(mapId) };
		try {
			info = application.getDatabase()
					.getHiRoundInfo(params01);
		} catch (SQLiteException e) {

		} catch (Exception e) {
			e.getMessage();

		}
		return info;
	}
	
	// A value of 0 means "increment the stored round by one".
	public void setRound(int val)
	{
		try {
	        MapCountry map = DbUtils.findMapById(application, mapId);
	        // Nothing is written when the map row is missing.
	        if (map != null)
	        {
	        	if (val == 0)
	        	{
	        		// For example, a stored round of 4 becomes 5.
	        		val = map.getRound() + 1;
	        	}
	        	map.setRound(val);
	        	application.getDatabase().saveMapCountry(map);
	        }
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * Behaves exactly like setRound, including 0 meaning increment.
	 */
	public void setRoundValue(int val)
	{
		try {
	        MapCountry map = DbUtils.findMapById(application, mapId);
	        if (map != null)
	        {
	        	if (val == 0)
	        	{
	        		val = map.getRound() + 1;
	        	}
	        	map.setRound(val);
	        	application.getDatabase().saveMapCountry(map);
	        }
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * Nothing here catches exceptions, so a missing map row or a database error reaches the
	 * caller.
	 */
	public void dropRoundsAfterCurrent() {
		int newValue = getHighestRound();
		MapCountry map = DbUtils
				.findMapById(application, mapId);
		// Deletes only when the highest recorded round exceeds the stored round, for example 5
		// against a stored round of 3.
		if (newValue > map.getRound()) {
			String params09[] = new String[] { "02",
					AppUtils.longToString(map.getId()),
					AppUtils.intToString(map.getRound()) };
			application.getDatabase().deleteHi(params09);
		}

	}
	
	public void trimHistory()
	{
		int rnd = getHighestRound();
		loadFirstRound();
		HiRoundInfo info = loadMoveCount();
		BaseEntity map = DbUtils
				.findMapById(application, mapId);
		// Deletes only once the move count reaches historyRange; that count is read
		// before this check.
		if (info != null && info.round >= historyRange) {
			String params09[] = new String[] { "03",
					AppUtils.longToString(map.getId()),
					AppUtils.intToString(rnd - historyRange + 2) };
			application.getDatabase().deleteHi(params09);

		}
		
	}
	
	public void redoRound( long targetMapId, long round)
	{
		try {
			getHighestRound();
			String values[] = new String[] { "04", AppUtils.longToString(targetMapId),
					AppUtils.longToString(round) };
			application.getDatabase().updateHi(values);

		} catch (SQLiteException e) {
			e.getMessage();
		} catch (Exception e) {

		}

	}
	
	public void undoRound(long targetMapId, long round)
	{
		try {
			getHighestRound();
			String values[] = new String[] { "03", AppUtils.longToString(targetMapId),
					AppUtils.longToString(round) };
			application.getDatabase().updateHi(values);
		} catch (SQLiteException e) {
			e.getMessage();
		} catch (Exception e) {

		}
	}	
	
	// A value of 0 means "decrement the stored round by one, not below zero".
	public void decrementRound(int val)
	{
		try {
	        MapCountry map = DbUtils.findMapById(application, mapId);
	        if (map != null)
	        {
	        	if (val == 0)
	        	{
	        		// A stored 3 becomes 2, and a stored 0 stays 0; a nonzero val is stored as
	        		// given.
	        		if (map.getRound() > 0)
	        			val = map.getRound() - 1;
	        		else
	        			val = 0;
	        	}
	        	map.setRound(val);
	        	application.getDatabase().saveMapCountry(map);
	        }
		} catch (Exception e)
		{
		}
	}

	@Override
	public String toString() {
		return "MapId=" + mapId;
	}
	
}
