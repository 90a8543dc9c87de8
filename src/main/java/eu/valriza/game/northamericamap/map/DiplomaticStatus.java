/*
 * Lists the diplomatic states, each tied to a fixed integer used when a status is parcelled.
 * fromValue maps an integer back by scanning every constant.
 */
package eu.valriza.game.northamericamap.map;

import eu.valriza.game.northamericamap.tools.AppUtils;

public enum DiplomaticStatus {

	dsNeutralAnonymous(0), dsNeutralSet(1), dsPropositionPact(2), dsPact(3), dsPropositionPeace(
			4), dsPeace(5), dsPropositionAlliance(6), dsAlliance(7), dsDeclarationWar(
			8), dsWar(9), dsNeutralSeaBasic(50), dsNeutralSeaWithPort(51), dsNeutralSeaWithoutPort(
			52), dsSelfA(100), dsSelfB(101), dsAll(200);

	private int value;

	DiplomaticStatus(int val) {
		value = val;
	}

	public static DiplomaticStatus fromValue(int value) {
		for (DiplomaticStatus l : DiplomaticStatus.values())
			if (l.getValue() == value)
				return l;
		// A number with no constant, for example 10, gives null.
		return null;
	}

	public int getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		// Prints the number, not the constant name.
		return AppUtils.intToString(value);
	}
}
