/*
 * Result of HiDao.queryRoundInfo: a round number or count, or ordered child rounds.
 */
package eu.valriza.game.northamericamap.database;

import java.util.ArrayList;

public class HiRoundInfo {

    public int round;
    public ArrayList<HiRoundInfo> children;

    public HiRoundInfo() {
        this.children = new ArrayList<HiRoundInfo>();
    }
}
