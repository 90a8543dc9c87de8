/*
 * Sorts region groups into one list per diplomatic status for the owner identified by id. addGroup
 * picks the list by comparing the status against eight DiplomaticStatus constants. The getters
 * hand back those same lists, so callers see and can change the live contents. Any other status,
 * such as a proposal or dsAll, has no list and the group is dropped.
 */
package eu.valriza.game.northamericamap.map;

import eu.valriza.game.northamericamap.tools.AppUtils;

import java.util.ArrayList;

public class DiplomaticGroups {
	private long id;
	private ArrayList<RegionGroup> anonymous = new ArrayList<RegionGroup>();
	private ArrayList<RegionGroup> neutral = new ArrayList<RegionGroup>();
	private ArrayList<RegionGroup> pact = new ArrayList<RegionGroup>();
	private ArrayList<RegionGroup> peace = new ArrayList<RegionGroup>();
	private ArrayList<RegionGroup> alliance = new ArrayList<RegionGroup>();
	private ArrayList<RegionGroup> war = new ArrayList<RegionGroup>();
	private ArrayList<RegionGroup> seaWithPort = new ArrayList<RegionGroup>();
	private ArrayList<RegionGroup> seaWithoutPort = new ArrayList<RegionGroup>();

	public DiplomaticGroups(long id) {
		this.id = id;
	}

	/**
	 * Each call appends, so adding the same group twice lists it twice. A null status matches no
	 * branch and the group is discarded.
	 */
	public void addGroup(DiplomaticStatus status, RegionGroup group) {
		if (status == DiplomaticStatus.dsNeutralAnonymous) {
			anonymous.add(group);
		} else if (status == DiplomaticStatus.dsNeutralSet) {
			neutral.add(group);
		} else if (status == DiplomaticStatus.dsPact) {
			pact.add(group);
		} else if (status == DiplomaticStatus.dsPeace) {
			peace.add(group);
		} else if (status == DiplomaticStatus.dsAlliance) {
			alliance.add(group);
		} else if (status == DiplomaticStatus.dsWar) {
			war.add(group);
		} else if (status == DiplomaticStatus.dsNeutralSeaWithPort) {
			seaWithPort.add(group);
		} else if (status == DiplomaticStatus.dsNeutralSeaWithoutPort) {
			seaWithoutPort.add(group);
		}
	}

	public ArrayList<RegionGroup> getAnonymous() {
		return anonymous;
	}

	public ArrayList<RegionGroup> getNeutral() {
		return neutral;
	}

	public ArrayList<RegionGroup> getSeaWithPort() {
		return seaWithPort;
	}

	public ArrayList<RegionGroup> getSeaWithoutPort() {
		return seaWithoutPort;
	}

	@Override
	public String toString() {
		// With 3 anonymous and 2 neutral groups, the text ends in " - 3/2".
		return AppUtils.longToString(id) + " - " + anonymous.size() + "/"
				+ neutral.size();
	}

}
