/*
 * Holds one unit's fields; Roster stores typeId through hitPoints, but not flags, handle or stats.
 */
package unnamed;

final class Unit {
	byte typeId;
	byte rank;
	byte cost;
	byte power;

	byte[] moves;

	byte[] options;

	byte hitPoints;
	byte speed;
	byte flags;
	Offset handle;

	int[] stats;

	Unit(BattleController battle) {
		moves = new byte[6];
		options = new byte[2];
		stats = new int[4];
	}
}
