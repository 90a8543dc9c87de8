package eu.valriza.game.northamericamap;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import eu.valriza.game.northamericamap.database.ProvinceCell;
import eu.valriza.game.northamericamap.database.MapCountryLink;
import eu.valriza.game.northamericamap.map.CountryStats;
import eu.valriza.game.northamericamap.map.DiplomaticLink;
import eu.valriza.game.northamericamap.map.DiplomaticStatus;
import eu.valriza.game.northamericamap.map.MapCountry;
import eu.valriza.game.northamericamap.map.MapRegion;
import eu.valriza.game.northamericamap.map.NationScore;
import eu.valriza.game.northamericamap.map.Place;
import eu.valriza.game.northamericamap.map.ProgressStat;
import eu.valriza.game.northamericamap.map.Province;
import eu.valriza.game.northamericamap.map.RouteResult;
import eu.valriza.game.northamericamap.map.ScoreEntry;
import eu.valriza.game.northamericamap.map.ScoreListener;
import eu.valriza.game.northamericamap.routing.GraphRouter;
import eu.valriza.game.northamericamap.tools.DbUtils;
import eu.valriza.game.northamericamap.tools.TMApplication;

/**
 * The live map/game model: every region (the same MapRegion objects MapData draws), the countries
 * ("maps"), one Place per region of the current map with its owner, and the game state of each
 * country. Region kinds (pr_mode) and country modes (co_mode) share one number space, and so do
 * the geography types of regions (province slot 5) and countries (co_mode).
 */
public class GameState {
	// geography: MapRegion.getType() and MapCountry.getType()
	public static final int TYPE_LAND = 3;
	public static final int TYPE_ISLAND = 4;
	public static final int TYPE_TERRITORY = 5;
	public static final int TYPE_SEA = 6;
	public static final int TYPE_OCEAN = 7;
	public static final int TYPE_VOID = 8;
	// editability: MapRegion.getKind() (pr_mode) and MapCountry.getKind() (co_mode); 3 = playable
	public static final int TYPE_OPEN = 3;
	public static final int TYPE_OPEN_HIDDEN = 4;
	public static final int TYPE_HIDDEN = 5;
	public static final int TYPE_BLOCKED = 9;
	public static final int TYPE_RESERVED = 10;
	public static final int KIND_PRIMARY = 3;
	public static final int KIND_SECONDARY = 4;
	// co_mode of countries that are no real country
	public static final int MODE_CONTINENT = 11;
	public static final int MODE_REGION = 12;
	public static final int MODE_WATER = 7;
	public static final int MODE_CITY = 13;

	// neutral land is taken before another player's
	private static final double PLAYER_COST = 1000000;

	private long mapId;
	private int phase;
	private int mapMode;
	private int mapType;
	private int playerCount;
	private int flagMode;
	private int playerSlot;
	private int selectedCount;
	private int turn;
	private long selectedRegion;
	private ArrayList<MapRegion> provinces = new ArrayList<>();
	private ArrayList<MapCountry> maps = new ArrayList<>();
	private ArrayList<Place> places = new ArrayList<>();
	private ArrayList<CountryStats> regions = new ArrayList<>();
	private ArrayList<ProgressStat> progressStats = new ArrayList<>();
	private ArrayList<ScoreEntry> ranking = new ArrayList<>();
	private ArrayList<ScoreEntry> scoreLog = new ArrayList<>();
	private ArrayList<Place> moved = new ArrayList<>();
	private ArrayList<String[]> regionLinks = new ArrayList<>();
	private TreeMap<Long, ArrayList<DiplomaticLink>> relations = new TreeMap<>();
	private TreeMap<Integer, Long> linkedCountries = new TreeMap<>();
	// the countries linked to a game map (table mc); null on other maps
	private List<MapCountryLink> links;
	private ScoreListener scoreListener;

	public long getMapId() { return mapId; }
	public void setMapId(long mapId) { this.mapId = mapId; }
	public ArrayList<MapRegion> getProvinces() { return provinces; }
	public void setProvinces(ArrayList<MapRegion> provinces) { this.provinces = provinces; }
	public void clearProvinces() { provinces.clear(); }
	public ArrayList<MapCountry> getMaps() { return maps; }
	public void setMaps(ArrayList<MapCountry> maps) { this.maps = maps; }
	public void clearMaps() { maps.clear(); }
	public ArrayList<Place> getPlaces() { return places; }
	public void setPlaces(ArrayList<Place> places) { this.places = places; }
	public void addPlace(Place place) { places.add(place); }
	public void clearPlaces() { places.clear(); }
	/** The game state of every country on the current map; a new map starts a new game. */
	public ArrayList<CountryStats> getRegions() { return regions; }
	public void setRegions(ArrayList<CountryStats> regions) {
		this.regions = regions;
		relations.clear();
		ranking.clear();
		scoreLog.clear();
		turn = 0;
	}
	public void addCountryStats(CountryStats stats) { regions.add(stats); }
	public void clearCountries() {
		regions.clear();
		setRegions(regions);
	}
	public void setPhase(int phase) { this.phase = phase; }
	public int getMapMode() { return mapMode; }
	public void setMapMode(int mapMode) { this.mapMode = mapMode; }
	public int getMapType() { return mapType; }
	public void setMapType(int mapType) { this.mapType = mapType; }
	public int getPlayerCount() { return playerCount; }
	public void setPlayerCount(int playerCount) { this.playerCount = playerCount; }
	public int getFlagMode() { return flagMode; }
	public void setFlagMode(int flagMode) { this.flagMode = flagMode; }
	public int getPlayerSlot() { return playerSlot; }
	public void setPlayerSlot(int playerSlot) { this.playerSlot = playerSlot; }
	public int getSelectedCount() { return selectedCount; }
	public void setSelectedCount(int selectedCount) { this.selectedCount = selectedCount; }
	public ArrayList<ProgressStat> getProgressStats() { return progressStats; }
	public void setProgressStats(ArrayList<ProgressStat> progressStats) { this.progressStats = progressStats; }
	public void setScoreListener(ScoreListener scoreListener) { this.scoreListener = scoreListener; }
	public int getTurn() { return turn; }
	public ArrayList<ScoreEntry> getScoreLog() { return scoreLog; }
	public List<MapCountryLink> getLinks() { return links; }
	public void setLinks(List<MapCountryLink> links) { this.links = links; }

	/** Slot 1 holds the ocean country. */
	public void linkCountry(int slot, long countryId) { linkedCountries.put(slot, countryId); }

	/** An extra link between two regions (e.g. across a strait), by region code. */
	public void addRegionLink(String code, String name) { regionLinks.add(new String[] {code, name}); }

	/** The region the player picked as the target of his next move. */
	public void markSelected(long regionId) { selectedRegion = regionId; }

	public MapCountry findMapByCode(String code) {
		for (MapCountry map : maps) {
			if (map.getProvince().getCode().equals(code)) {
				return map;
			}
		}
		return null;
	}

	public MapCountry getCountry(long countryId) {
		for (MapCountry map : maps) {
			if (map.getProvince().getId() == countryId) {
				return map;
			}
		}
		return null;
	}

	public Place findPlace(String code) {
		for (Place place : places) {
			if (place.getDetail().getCode().equals(code)) {
				return place;
			}
		}
		return null;
	}

	public Place getPlaceById(long regionId) {
		for (Place place : places) {
			if (place.getDetail().getId() == regionId) {
				return place;
			}
		}
		return null;
	}

	public Place findPlaceByCountry(String countryCode) {
		MapCountry map = findMapByCode(countryCode);
		ArrayList<Place> owned = map == null ? new ArrayList<Place>() : getPlacesOfCountry(map.getProvince().getId());
		return owned.isEmpty() ? null : owned.get(0);
	}

	public ArrayList<Place> getPlacesOfCountry(long countryId) {
		ArrayList<Place> result = new ArrayList<>();
		for (Place place : places) {
			if (place.getOwnerId() == countryId) {
				result.add(place);
			}
		}
		return result;
	}

	public int countRegions(long countryId) { return getPlacesOfCountry(countryId).size(); }

	public MapRegion findRegion(String code) {
		for (MapRegion region : provinces) {
			if (region.getInfo().getCode().equals(code)) {
				return region;
			}
		}
		return null;
	}

	public MapRegion getRegionById(long regionId) {
		for (MapRegion region : provinces) {
			if (region.getInfo().getId() == regionId) {
				return region;
			}
		}
		return null;
	}

	public CountryStats getCountryState(long countryId) {
		for (CountryStats state : regions) {
			if (state.getDetail().getId() == countryId) {
				return state;
			}
		}
		return null;
	}

	public CountryStats getCountryStateByCode(String code) {
		MapCountry map = findMapByCode(code);
		return map == null ? null : getCountryState(map.getProvince().getId());
	}

	public CountryStats getCountryStateByRegion(long regionId) {
		return getCountryState(getPlaceById(regionId).getOwnerId());
	}

	/** The active player's country. */
	public Province getActivePlayer() { return regions.get(playerSlot).getDetail(); }

	/** Relations of a country; neutral towards every country until a war starts. */
	public ArrayList<DiplomaticLink> getRelations(CountryStats state) {
		ArrayList<DiplomaticLink> links = relations.get(state.getDetail().getId());
		if (links == null) {
			links = new ArrayList<>();
			relations.put(state.getDetail().getId(), links);
		}
		return links;
	}

	private DiplomaticStatus getStatus(CountryStats state, long otherId) {
		for (DiplomaticLink link : getRelations(state)) {
			if (link.getCountry().getDetail().getId() == otherId) {
				return link.getStatus();
			}
		}
		return DiplomaticStatus.dsNeutralSet;
	}

	/** Province code to country code: the province changes owner. */
	public void assign(String code, String value) {
		Place place = findPlace(code);
		MapCountry map = findMapByCode(value);
		if (place != null && map != null) {
			place.setOwnerId(map.getProvince().getId());
		}
	}

	/** The whole country owning the province passes to the country with code value. */
	public void unassign(String code, String value) {
		Place place = findPlace(code);
		MapCountry map = findMapByCode(value);
		if (place != null && map != null) {
			for (Place owned : getPlacesOfCountry(place.getOwnerId())) {
				owned.setOwnerId(map.getProvince().getId());
			}
		}
	}

	public ArrayList<ScoreEntry> getRanking() {
		if (ranking.isEmpty()) {
			rank();
		}
		return ranking;
	}

	public ScoreEntry getScoreEntry(String code) {
		for (ScoreEntry entry : getRanking()) {
			if (entry.getCountryCode().equals(code)) {
				return entry;
			}
		}
		return null;
	}

	/** Ranks the playable countries by the number of regions they own. */
	private void rank() {
		ArrayList<ScoreEntry> result = new ArrayList<>();
		for (CountryStats state : regions) {
			if (isPlayer(state.getDetail().getId())) {
				ScoreEntry entry = new ScoreEntry(state.getDetail().getId(), state.getDetail().getCode(),
						state.getDetail().getName(), countRegions(state.getDetail().getId()));
				int n = 0;
				while (n < result.size() && result.get(n).getPoints() >= entry.getPoints()) {
					n++;
				}
				result.add(n, entry);
			}
		}
		for (int n = 0; n < result.size(); n++) {
			result.get(n).setRank(n + 1);
		}
		ranking = result;
	}

	/**
	 * Phase 0 counts the players and makes the first playable country the active one; phase 1
	 * starts the game at turn 0 with a fresh ranking.
	 */
	public void runPhase(int phase, Object param) {
		if (phase == 0) {
			playerCount = 0;
			for (int n = regions.size() - 1; n >= 0; n--) {
				if (isPlayer(regions.get(n).getDetail().getId())) {
					playerCount++;
					playerSlot = n;
				}
			}
		} else if (phase == 1) {
			turn = 0;
			scoreLog.clear();
			rank();
		}
	}

	/** Every playable country starts the game owning its central province, unless a player holds it. */
	public void finishBuild() {
		for (MapCountry map : maps) {
			if (isPlayer(map.getProvince().getId())) {
				Place place = findPlace(map.getProvinceCode().equals("") ? map.getProvince().getCode() + "01"
						: map.getProvinceCode());
				if (place != null && !isPlayer(place.getOwnerId())) {
					place.setOwnerId(map.getProvince().getId());
				}
			}
		}
	}

	public void beginTurn() {
		turn++;
		scoreLog.clear();
		moved.clear();
		for (CountryStats state : regions) {
			state.setGain(0);
			state.setLoss(0);
		}
	}

	/**
	 * Each playable country takes one open region next to its own: the active player the first
	 * region on the shortest way to the region he selected, the others their nearest neighbour,
	 * neutral land before another player's.
	 * Regions of allies, of countries at peace or in a pact, and regions taken this turn are
	 * spared; an attacked country goes to war with the attacker. Every region gained earns a
	 * point and every region lost costs one; the changes are reported to the score listener, and
	 * then the finished turn as progress 100.
	 */
	public void executeTurn(int mode, Object holder) {
		GraphRouter router = new GraphRouter();
		for (MapRegion region : provinces) {
			for (NationScore neighbour : region.getNeighbors()) {
				router.addEdge(region.getInfo().getCode(), neighbour.getNation().getCode(), neighbour.getScore());
			}
		}
		for (String[] link : regionLinks) {
			router.addEdge(link[0], link[1], 1);
			router.addEdge(link[1], link[0], 1);
		}
		router.computeShortestPaths(scoreListener);
		for (int n = 0; n < regions.size(); n++) {
			CountryStats state = regions.get(n);
			if (!isPlayer(state.getDetail().getId())) {
				continue;
			}
			Place target = null;
			Place goal = n == playerSlot ? getPlaceById(selectedRegion) : null;
			if (goal != null && goal.getOwnerId() == state.getDetail().getId()) {
				goal = null;
			}
			double best = Double.MAX_VALUE;
			for (Place own : getPlacesOfCountry(state.getDetail().getId())) {
				if (goal != null) {
					RouteResult route = router.findRoute(own.getDetail().getCode(), goal.getDetail().getCode());
					if (route.getLength() > 0 && route.getLength() < best
							&& canTake(state, findPlace(route.getPath().get(1)))) {
						best = route.getLength();
						target = findPlace(route.getPath().get(1));
					}
				} else {
					for (NationScore neighbour : getRegionById(own.getDetail().getId()).getNeighbors()) {
						Place other = getPlaceById(neighbour.getNation().getId());
						double cost = other != null && isPlayer(other.getOwnerId()) ? neighbour.getScore() + PLAYER_COST
								: neighbour.getScore();
						if (cost < best && canTake(state, other)) {
							best = cost;
							target = other;
						}
					}
				}
			}
			if (target != null) {
				CountryStats loser = getCountryState(target.getOwnerId());
				if (loser != null) {
					loser.setLoss(loser.getLoss() + 1);
					if (isPlayer(target.getOwnerId())) {
						declareWar(state, loser);
						declareWar(loser, state);
					}
				}
				target.setOwnerId(state.getDetail().getId());
				state.setGain(state.getGain() + 1);
				moved.add(target);
			}
		}
		for (CountryStats state : regions) {
			if (state.getGain() != 0 || state.getLoss() != 0) {
				int points = state.getGain() - state.getLoss();
				state.setTotal(state.getTotal() + points);
				if (scoreListener != null && isPlayer(state.getDetail().getId())) {
					scoreListener.onScoreChanged(getCountry(state.getDetail().getId()), 1, points, -9999, 0, 100);
				}
			}
		}
		rank();
		if (scoreListener != null) {
			scoreListener.onScoreChanged(null, 3, 0, 100, 0, 100);
		}
	}

	/** An open country; on a game map only one linked to the map. */
	private boolean isPlayer(long countryId) {
		MapCountry map = getCountry(countryId);
		boolean linked = links == null;
		for (int n = 0; !linked && n < links.size(); n++) {
			linked = links.get(n).getCountryId() == countryId;
		}
		return linked && map != null && map.getKind() == TYPE_OPEN;
	}

	private boolean canTake(CountryStats state, Place place) {
		if (place == null || place.getOwnerId() == state.getDetail().getId() || moved.contains(place)) {
			return false;
		}
		MapRegion region = getRegionById(place.getDetail().getId());
		if (region == null || (region.getKind() != TYPE_OPEN && region.getKind() != TYPE_OPEN_HIDDEN)) {
			return false;
		}
		DiplomaticStatus status = getStatus(state, place.getOwnerId());
		return status != DiplomaticStatus.dsAlliance && status != DiplomaticStatus.dsPeace
				&& status != DiplomaticStatus.dsPact;
	}

	private void declareWar(CountryStats state, CountryStats enemy) {
		ArrayList<DiplomaticLink> links = getRelations(state);
		for (int n = 0; n < links.size(); n++) {
			if (links.get(n).getCountry() == enemy) {
				links.remove(n);
				break;
			}
		}
		links.add(new DiplomaticLink(enemy, 0, 0, DiplomaticStatus.dsWar));
	}

	/** Stores the owners of the regions that changed hands this turn in the map's cells. */
	public void saveState(TMApplication app) {
		for (Place place : moved) {
			ProvinceCell cell = DbUtils.findCellByIds(app, place.getDetail().getId(), mapId);
			MapCountryLink owner = DbUtils.findLinkByPair(app, mapId, place.getOwnerId());
			if (cell != null && owner != null) {
				cell.setMcId(owner.getId());
				DbUtils.saveCell(app, cell);
			}
		}
	}
}
