/*
 * Wraps one Random instance to draw bounded integers.
 */
package eu.valriza.game.northamericamap.data;

import java.util.Random;

public class RandomHelper {
	private Random random = new Random();

	public int nextInRange(int max, int min) {
		int rnd = random.nextInt(max);
		// Values below min become min, so max 10 and min 3 yield 3 through 9.
		rnd = rnd < min ? min : rnd;
		rnd = rnd > max ? max : rnd;
		return rnd;
	}
}
