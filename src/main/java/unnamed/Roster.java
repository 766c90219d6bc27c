/*
 * Holds saved game state and stores it as two records through the FontRenderer's reader and
 * writer. The record at blocks[898] holds the header fields, queue, levels, 11 units and the four
 * id groups, and the other holds the slot list. Each record starts and ends with the same random
 * short, and a read is accepted only when the two match. place and placeAny add ids to the four
 * groups, which can hold up to 40 each and are kept ordered by battle cost. removeAt shrinks the
 * active queue.
 */
package unnamed;

final class Roster {
	int count;
	Header[] slots;

	byte[] groupSizes;

	byte[][] groupIds;

	byte[][] groupFlags;

	int money;
	int headerB;
	byte careerRank;
	byte[] nameBytes;
	byte savedCount;
	byte activeCount;
	byte trailerByte;
	byte eligibilityMask;
	byte[] levels;
	byte[] queue;
	int lastPlaced;

	Roster() {
		slots = new Header[40];
		groupSizes = new byte[4];
		groupIds = new byte[4][40];
		groupFlags = new byte[4][40];
		nameBytes = new byte[13];
		levels = new byte[7];
		queue = new byte[12];
	}

	/**
	 * Reads in exactly the order writeState writes: the name, money, headerB, five single bytes,
	 * queue, levels, 14 bytes per unit (speed before hitPoints), then each group's size and its
	 * id/flag pairs. Returns false if the record cannot be opened or the closing short differs
	 * from the opening one. Fields are overwritten as they are read, so a mismatch still leaves
	 * the read values in place.
	 */
	final boolean readState(FontRenderer fontRenderer, Unit[] units) {
		if (!fontRenderer.reader.openResource(fontRenderer.blocks[898]))
			return false;
		short startCheck = fontRenderer.reader.readShort();
		for (int i = 0; i < 13; i++)
			nameBytes[i] = fontRenderer.reader.readByte();
		money = fontRenderer.reader.readInt();
		headerB = fontRenderer.reader.readInt();
		careerRank = fontRenderer.reader.readByte();
		savedCount = fontRenderer.reader.readByte();
		activeCount = fontRenderer.reader.readByte();
		trailerByte = fontRenderer.reader.readByte();
		eligibilityMask = fontRenderer.reader.readByte();
		for (int i = 0; i < 12; i++)
			queue[i] = fontRenderer.reader.readByte();
		for (int i = 0; i < 7; i++)
			levels[i] = fontRenderer.reader.readByte();
		for (int i = 0; i < 11; i++) {
			units[i].typeId = fontRenderer.reader.readByte();
			units[i].rank = fontRenderer.reader.readByte();
			units[i].cost = fontRenderer.reader.readByte();
			units[i].power = fontRenderer.reader.readByte();
			for (int move = 0; move < 6; move++)
				units[i].moves[move] = fontRenderer.reader.readByte();
			units[i].options[0] = fontRenderer.reader.readByte();
			units[i].options[1] = fontRenderer.reader.readByte();
			units[i].speed = fontRenderer.reader.readByte();
			units[i].hitPoints = fontRenderer.reader.readByte();
		}
		for (int i = 0; i < 4; i++) {
			groupSizes[i] = fontRenderer.reader.readByte();
			for (int entry = 0; entry < groupSizes[i]; entry++) {
				groupIds[i][entry] = fontRenderer.reader.readByte();
				groupFlags[i][entry] = fontRenderer.reader.readByte();
			}
		}
		short endCheck = fontRenderer.reader.readShort();
		fontRenderer.reader.close();
		if (startCheck == endCheck)
			return true;
		return false;
	}

	final void writeState(FontRenderer fontRenderer, Unit[] units) {
		if (fontRenderer.writer.openResource(fontRenderer.blocks[898])) {
			// With 4-byte ints the fixed part is 207 bytes (2+13+4+4+5+12+7+154+4+2), which leaves
			// 326 bytes, room for 163 id/flag pairs; four full groups need 160.
			byte[] buf = new byte[533];
			int random = fontRenderer.nextRandom();
			StoreReader.writeShort(buf, 0, random);
			int offset = 2;
			for (int i = 0; i < 13; i++)
				buf[offset++] = nameBytes[i];
			// The value writeInt returns is added to offset, so each int moves offset past the
			// bytes it took.
			offset += StoreReader.writeInt(buf, offset, money);
			offset += StoreReader.writeInt(buf, offset, headerB);
			buf[offset++] = careerRank;
			buf[offset++] = savedCount;
			buf[offset++] = activeCount;
			buf[offset++] = trailerByte;
			buf[offset++] = eligibilityMask;
			for (int i = 0; i < 12; i++)
				buf[offset++] = queue[i];
			for (int i = 0; i < 7; i++)
				buf[offset++] = levels[i];
			for (int i = 0; i < 11; i++) {
				buf[offset++] = units[i].typeId;
				buf[offset++] = units[i].rank;
				buf[offset++] = units[i].cost;
				buf[offset++] = units[i].power;
				for (int move = 0; move < 6; move++)
					buf[offset++] = units[i].moves[move];
				buf[offset++] = units[i].options[0];
				buf[offset++] = units[i].options[1];
				buf[offset++] = units[i].speed;
				buf[offset++] = units[i].hitPoints;
			}
			for (int i = 0; i < 4; i++) {
				buf[offset++] = groupSizes[i];
				for (int entry = 0; entry < groupSizes[i]; entry++) {
					buf[offset++] = groupIds[i][entry];
					buf[offset++] = groupFlags[i][entry];
				}
			}
			// the same random value closes the record as a check
			int length = offset + StoreReader.writeShort(buf, offset, random);
			// Only length bytes are stored, so any unused tail of the 533-byte buffer is not
			// written.
			fontRenderer.writer.writeRecord(buf, length);
			fontRenderer.writer.close();
		}
	}

	/**
	 * Each slot is read in the layout writeSlots uses. Returns the slot count, or -1 if the record
	 * cannot be opened (count is then left unchanged) or if the check shorts differ.
	 */
	final int readSlots(FontRenderer fontRenderer, int index) {
		if (!fontRenderer.reader.openResource(fontRenderer.blocks[index]))
			return -1;
		short startCheck = fontRenderer.reader.readShort();
		count = fontRenderer.reader.readByte();
		for (int slot = 0; slot < count; slot++) {
			slots[slot].nameLength = fontRenderer.reader.readByte();
			// nameLength is the number of name bytes stored, including the string terminator.
			fontRenderer.reader.readBytes(slots[slot].name, slots[slot].nameLength);
			fontRenderer.reader.readBytes(slots[slot].partIds, 4);
			slots[slot].flags = fontRenderer.reader.readByte();
			slots[slot].length = fontRenderer.reader.readInt();
			slots[slot].offset = fontRenderer.reader.readInt();
			fontRenderer.reader.readBytes(slots[slot].partPercents, 4);
		}
		short endCheck = fontRenderer.reader.readShort();
		fontRenderer.reader.close();
		if (startCheck == endCheck)
			return count;
		// Zeroing count stops a rejected record's slots from counting as loaded, although their
		// bytes stay in the Header objects.
		count = 0;
		return -1;
	}

	/**
	 * Builds all 40 slots from scratch. Each name comes from block 457 combined with the number i
	 * + 1, each part id is random in 0..39, and flags, length, offset and percents get fixed
	 * starting values.
	 */
	final void initDefaults(FontRenderer fontRenderer) {
		byte[] record = new byte[50];
		fontRenderer.ensureLoaded(457);
		activeCount = savedCount;
		for (int i = 0; i < 12; i++)
			queue[i] = -1;
		count = 40;
		for (int i = 0; i < count; i++) {
			fontRenderer.platform
					.writeIntField(record, fontRenderer.blocks[457], i + 1);
			// The +1 keeps the terminator, so the copy loop and writeSlots include it.
			slots[i].nameLength = (byte) (ScreenRenderer.cStringLength(record, 0) + 1);
			for (int j = 0; j < slots[i].nameLength; j++)
				slots[i].name[j] = record[j];
			for (int j = 0; j < 4; j++)
				slots[i].partIds[j] = (byte) fontRenderer.randomBelow(40);
			slots[i].flags = 2;
			slots[i].length = 100;
			slots[i].offset = 400;
			for (int j = 0; j < 4; j++)
				slots[i].partPercents[j] = 100;
			// Only the first activeCount queue entries get slot numbers, and the rest stay -1; for
			// example, savedCount 3 gives 0, 1, 2, -1, and so on.
			if (i < activeCount)
				queue[i] = (byte) i;
		}
		// This is paired with ensureLoaded(457) at the start.
		fontRenderer.clearBlocks(457);
	}

	final void writeSlots(FontRenderer fontRenderer) {
		if (!fontRenderer.writer.openResource(fontRenderer.blocks[895]))
			return;
		// Each slot takes 18 bytes plus nameLength, so 31 per slot holds only while nameLength is
		// at most 13. The 5 covers both checks and the count byte, so 40 slots need 1245.
		byte[] buf = new byte[5 + 31 * count];
		int random = fontRenderer.nextRandom();
		StoreReader.writeShort(buf, 0, random);
		int offset = 2;
		buf[offset++] = (byte) count;
		for (int slot = 0; slot < count; slot++) {
			buf[offset++] = slots[slot].nameLength;
			for (int j = 0; j < slots[slot].nameLength; j++)
				buf[offset++] = slots[slot].name[j];
			for (int j = 0; j < 4; j++)
				buf[offset++] = slots[slot].partIds[j];
			buf[offset++] = slots[slot].flags;
			offset += StoreReader.writeInt(buf, offset, slots[slot].length);
			offset += StoreReader.writeInt(buf, offset, slots[slot].offset);
			for (int j = 0; j < 4; j++)
				buf[offset++] = slots[slot].partPercents[j];
		}
		int length = offset + StoreReader.writeShort(buf, offset, random);
		fontRenderer.writer.writeRecord(buf, length);
		fontRenderer.writer.close();
	}

	/**
	 * Returns the slot's own array rather than a copy, so writes through it change the stored
	 * name.
	 */
	final byte[] getSlotName(int index) {
		return slots[index].name;
	}

	final void copyPartIds(int index, int[] counts) {
		for (int i = 0; i < 4; i++)
			counts[i] = slots[index].partIds[i];
	}

	final void setSlotName(FontRenderer fontRenderer, int index, byte[] buf) {
		ScreenRenderer.copyCString(slots[index].name, 0, buf, 0);
		// nameLength is recomputed from buf so writeSlots writes the new string's length plus
		// terminator.
		slots[index].nameLength = (byte) (ScreenRenderer.cStringLength(buf, 0) + 1);
	}

	/**
	 * The shift binds tighter than &, so this tests bit bucketIndex(id) of eligibilityMask; for
	 * example, bucket 2 against mask 5 gives 4 & 5 = 4, which passes. An id already in the group
	 * is refused as a duplicate.
	 */
	final boolean canPlace(BattleController battle, int group, int id) {
		if ((1 << battle.bucketIndex(id) & eligibilityMask) == 0)
			return false;
		for (int k = 0; k < groupSizes[group]; k++)
			if (groupIds[group][k] == id)
				return false;
		return true;
	}

	final void place(BattleController battle, int group, int id) {
		if (!canPlace(battle, group, id))
			return;
		// The post-increment gives the old size as the write position; a group of size 3 writes at
		// index 3 and then holds 4.
		byte slot = groupSizes[group]++;
		groupIds[group][slot] = (byte) id;
		groupFlags[group][slot] = 1;
		// Encodes group and id as one number; group 2 with id 7 gives 87.
		lastPlaced = group * 40 + id;
		// bubble sort the group by cost, then by id
		int swapped = 1;
		while (swapped != 0) {
			swapped = 0;
			byte prevId = groupIds[group][0];
			byte prevFlag = groupFlags[group][0];
			int prevCost = battle.costs[group][prevId];
			for (int k = 1; k < groupSizes[group]; k++) {
				byte curId = groupIds[group][k];
				byte curFlag = groupFlags[group][k];
				int curCost = battle.costs[group][curId];
				// Orders by ascending battle.costs for the group, and equal costs put the smaller
				// id first; each flag moves with its id.
				if (prevCost > curCost || prevCost == curCost && prevId > curId) {
					groupIds[group][k] = prevId;
					groupIds[group][k - 1] = curId;
					groupFlags[group][k] = prevFlag;
					groupFlags[group][k - 1] = curFlag;
					swapped = 1;
				}
				prevId = curId;
				prevFlag = curFlag;
				prevCost = curCost;
			}
		}
	}

	/**
	 * Only groups that are set in groupMask and have fewer than 40 entries are searched. Every
	 * placeable id in them becomes a code id + group * 40, and one code is picked uniformly
	 * through battle.engine.randomBelow. Returns false when no group or no id qualifies.
	 */
	final boolean placeAny(BattleController battle, int groupMask) {
		int availableMask = 0;
		for (int group = 0; group < 4; group++)
			if ((groupMask & 1 << group) != 0 && groupSizes[group] < 40)
				availableMask |= 1 << group;
		if (availableMask == 0)
			return false;
		int candidateCount = 0;
		int[] candidates = new int[4 * 40];
		for (int group = 0; group < 4; group++)
			if ((availableMask & 1 << group) != 0)
				for (int id = 0; id < 40; id++)
					if (canPlace(battle, group, id))
						candidates[candidateCount++] = id + group * 40;
		if (candidateCount == 0)
			return false;
		int pick = battle.engine.randomBelow(candidateCount);
		// Decodes the pick; code 87 gives id 87 % 40 = 7 in group 87 / 40 = 2.
		int id = candidates[pick] % 40;
		place(battle, candidates[pick] / 40, id);
		return true;
	}

	/**
	 * Gives the position of the slot's part id in the group. Not found also yields 0, the same as
	 * the first position.
	 */
	final int indexOf(int slot, int group) {
		// partIds holds one id per group, so group chooses which of the slot's four ids to look
		// up.
		byte value = slots[slot].partIds[group];
		for (int k = 0; k < groupSizes[group]; k++)
			if (groupIds[group][k] == value)
				return k;
		return 0;
	}

	/**
	 * Resets one entry of levels to its fixed starting value; an index outside 0..6 changes
	 * nothing.
	 */
	final void setLevel(int index) {
		switch (index) {
		case 0:
			levels[index] = 5;
			return;
		case 1:
			levels[index] = -6;
			return;
		case 2:
			levels[index] = 100;
			return;
		case 3:
			levels[index] = 50;
			return;
		case 4:
			levels[index] = 1;
			return;
		case 5:
			levels[index] = 1;
			return;
		case 6:
			levels[index] = 1;
			break;
		}
	}

	/**
	 * Drops queue entry index, shifts later entries left and marks the freed last place -1. For
	 * example, with activeCount 3 and queue 5, 8, 2, removeAt(1) leaves 5, 2, -1 and a count of 2.
	 */
	final void removeAt(int index) {
		if (activeCount > 0)
			activeCount--;
		for (int k = index; k < activeCount; k++)
			queue[k] = queue[k + 1];
		queue[activeCount] = -1;
	}

	/**
	 * Clears only the flags; group sizes and ids stay as they are.
	 */
	final void clearFlags() {
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 40; j++)
				groupFlags[i][j] = 0;
	}
}
