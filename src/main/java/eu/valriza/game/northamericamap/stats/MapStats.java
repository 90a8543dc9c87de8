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
 * loadRecordList is keyed by the mapId given at construction.
 */
public class MapStats {

	private TMApplication application;
	private long mapId;
	private int penalty;
	
	public MapStats(TMApplication application, long mapId, int penalty) {
		super();
		this.application = application;
		this.mapId = mapId;
		this.penalty = penalty;
	}

	public void logPlay(long bundleId, long score, long total)
	{
		// Every exception is caught here, so a failed insert never reaches the caller.
		try {
			// Round is one past the stored attempt count, so it is 1 whenever the count reads as
			// 0, including when that read fails.
			int round = getAttemptCount() + 1;
			String values[] = new String[] { "02", AppUtils.longToString(score),
					AppUtils.longToString(DateUtils.currentTimeMillis()), AppUtils.intToString(round),
					AppUtils.longToString(bundleId), AppUtils.longToString(total) };
			application.getDatabase().updateHi(values);

		} catch (SQLiteException e) {
		} catch (Exception e) {
			e.getMessage();
		}

	}
	
	public void logResult(long score, long total, long elapsed)
	{
		try {
			int round = getAttemptCount() + 1;
			// Field order differs from logPlay: score, total, elapsed, timestamp, round.
			String values[] = new String[] { "01", AppUtils.longToString(score),
					AppUtils.longToString(total), AppUtils.longToString(elapsed),
					AppUtils.longToString(DateUtils.currentTimeMillis()), AppUtils.intToString(round) };
			application.getDatabase().updateHi(values);

		} catch (Exception e) {

		}

	}
	
	public int getScore()
	{
        // Returns 0 when no MapCountry row exists for mapId.
        MapCountry m = DbUtils.findMarkerById(application, mapId);
        return (m != null ? m.getRound() : 0);
	}
	
	public HiRoundInfo loadStatusRecord() {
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
	
	public int getAttemptCount() {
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
	
	public HiRoundInfo loadBestRecord() {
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


	public List<HiDetail> loadRecordList(long mediaId, long total) {
		List<HiDetail> list = null;
		// Keyed by mediaId and total, not by mapId; the result is null when the query throws.
		String params01[] = new String[] { "1031", AppUtils.longToString(mediaId),
				AppUtils.longToString(total) };
		try {
			list = application
					.getDatabase().listHiDetails(params01);
		} catch (Exception e) {

		}
		return list;
	}
	
	public HiRoundInfo loadSummary() {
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
	public HiRoundInfo loadStateRecord() {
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
	
	// A value of 0 means "increment the stored score by one".
	public void setScore(int val)
	{
		try {
	        MapCountry map = DbUtils.findMarkerById(application, mapId);
	        // Nothing is written when the map row is missing.
	        if (map != null)
	        {
	        	if (val == 0)
	        	{
	        		// For example, a stored score of 4 becomes 5.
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
	 * Behaves exactly like setScore, including 0 meaning increment.
	 */
	public void setScoreValue(int val)
	{
		try {
	        MapCountry map = DbUtils.findMarkerById(application, mapId);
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
	public void saveBestScore() {
		int newValue = getAttemptCount();
		MapCountry map = DbUtils
				.findMarkerById(application, mapId);
		// Deletes only when the attempt count exceeds the stored score, for example 5 attempts
		// against a score of 3.
		if (newValue > map.getRound()) {
			String params09[] = new String[] { "02",
					AppUtils.longToString(map.getId()),
					AppUtils.intToString(map.getRound()) };
			application.getDatabase().deleteHi(params09);
		}

	}
	
	public void applyPenalty()
	{
		int rnd = getAttemptCount();
		loadStateRecord();
		HiRoundInfo info = loadStatusRecord();
		BaseEntity map = DbUtils
				.findMarkerById(application, mapId);
		// Deletes only once the status record's round reaches the penalty; that record is read
		// before this check.
		if (info != null && info.round >= penalty) {
			String params09[] = new String[] { "03",
					AppUtils.longToString(map.getId()),
					AppUtils.intToString(rnd - penalty + 2) };
			application.getDatabase().deleteHi(params09);

		}
		
	}
	
	public void logWin( long score, long total)
	{
		try {
			getAttemptCount();
			String values[] = new String[] { "04", AppUtils.longToString(score),
					AppUtils.longToString(total) };
			application.getDatabase().updateHi(values);

		} catch (SQLiteException e) {
			e.getMessage();
		} catch (Exception e) {

		}

	}
	
	public void logLoss(long score, long total)
	{
		try {
			getAttemptCount();
			String values[] = new String[] { "03", AppUtils.longToString(score),
					AppUtils.longToString(total) };
			application.getDatabase().updateHi(values);
		} catch (SQLiteException e) {
			e.getMessage();
		} catch (Exception e) {

		}
	}	
	
	// A value of 0 means "decrement the stored score by one, not below zero".
	public void decrementScore(int val)
	{
		try {
	        MapCountry map = DbUtils.findMarkerById(application, mapId);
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
