package obmevan;

final class ValueTable {
	/**
	 * The target score of each level, indexed as [world][level]: reaching it gives 5 stars.
	 */
	public static final int[][] targetScores = new int[][] { { 1380, 1900, 2900, 3200, 4300, 6100, 3100, 3700, 2700, 4500 },
			{ 2370, 2800, 2550, 4200, 4500, 3700, 3300, 3200, 2700, 5000 },
			{ 2700, 4300, 4000, 4700, 4300, 4800, 4100, 5000, 4000, 5000 } };
}
