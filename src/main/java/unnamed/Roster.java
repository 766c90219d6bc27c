package unnamed;

final class Roster {
	int count;
	Header[] slots;

	byte[] slotCounts;

	/**
	 * Up to 40 ids per group, kept sorted; groupFlags runs parallel to it.
	 */
	byte[][] groupIds;

	byte[][] groupFlags;

	int headerA;
	int headerB;
	byte flagByte;
	byte[] nameBytes;
	byte savedCount;
	byte activeCount;
	byte trailerByte;
	byte eligibilityMask;
	byte[] levels;
	/**
	 * Holds slot indexes, with -1 marking an empty place.
	 */
	byte[] queue;
	int lastPosition;

	Roster() {
		slots = new Header[40];
		slotCounts = new byte[4];
		groupIds = new byte[4][40];
		groupFlags = new byte[4][40];
		nameBytes = new byte[13];
		levels = new byte[7];
		queue = new byte[12];
	}

	/**
	 * Field order must match writeState byte for byte, and the record is accepted only if the
	 * shorts before and after it are equal. Needs 11 units, and every stored slotCount must be 40
	 * or less.
	 */
	final boolean readState(FontRenderer fontRenderer, Unit[] units) {
		if (!fontRenderer.reader.openResource(fontRenderer.blocks[898]))
			return false;
		short startCheck = fontRenderer.reader.readShort();
		for (int i = 0; i < 13; i++)
			nameBytes[i] = fontRenderer.reader.readByte();
		headerA = fontRenderer.reader.readInt();
		headerB = fontRenderer.reader.readInt();
		flagByte = fontRenderer.reader.readByte();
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
			for (int i1 = 0; i1 < 6; i1++)
				units[i].moves[i1] = fontRenderer.reader.readByte();
			units[i].options[0] = fontRenderer.reader.readByte();
			units[i].options[1] = fontRenderer.reader.readByte();
			units[i].speed = fontRenderer.reader.readByte();
			units[i].hitPoints = fontRenderer.reader.readByte();
		}
		for (int i = 0; i < 4; i++) {
			slotCounts[i] = fontRenderer.reader.readByte();
			for (int i1 = 0; i1 < slotCounts[i]; i1++) {
				groupIds[i][i1] = fontRenderer.reader.readByte();
				groupFlags[i][i1] = fontRenderer.reader.readByte();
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
			int i = 0;
			// The fixed part is 207 bytes: 2 check, 13 name, 8 header, 5 single bytes, 12 queue, 7
			// levels, 11 units of 14, 4 counts and 2 check. Each placed id adds 2, so four full
			// groups add 320 for 527, within 533.
			byte[] buf = new byte[533];
			int random = fontRenderer.nextRandom();
			StoreReader.writeShort(buf, 0, random);
			int i1 = 2;
			for (int i2 = 0; i2 < 13; i2++)
				buf[i1++] = nameBytes[i2];
			int i2;
			int i3 = (i2 = i1 + StoreReader.writeInt(buf, i1, headerA))
					+ StoreReader.writeInt(buf, i2, headerB);
			buf[i3++] = flagByte;
			buf[i3++] = savedCount;
			buf[i3++] = activeCount;
			buf[i3++] = trailerByte;
			buf[i3++] = eligibilityMask;
			for (int i4 = 0; i4 < 12; i4++)
				buf[i3++] = queue[i4];
			for (int i4 = 0; i4 < 7; i4++)
				buf[i3++] = levels[i4];
			for (int i4 = 0; i4 < 11; i4++) {
				buf[i3++] = units[i4].typeId;
				buf[i3++] = units[i4].rank;
				buf[i3++] = units[i4].cost;
				buf[i3++] = units[i4].power;
				for (int i5 = 0; i5 < 6; i5++)
					buf[i3++] = units[i4].moves[i5];
				buf[i3++] = units[i4].options[0];
				buf[i3++] = units[i4].options[1];
				buf[i3++] = units[i4].speed;
				buf[i3++] = units[i4].hitPoints;
			}
			for (int i4 = 0; i4 < 4; i4++) {
				buf[i3++] = slotCounts[i4];
				for (int i5 = 0; i5 < slotCounts[i4]; i5++) {
					buf[i3++] = groupIds[i4][i5];
					buf[i3++] = groupFlags[i4][i5];
				}
			}
			// the same random value closes the record as a check
			int i4 = i3 + StoreReader.writeShort(buf, i3, random);
			fontRenderer.writer.writeRecord(buf, i4);
			fontRenderer.writer.close();
		}
	}

	final int readSlots(FontRenderer fontRenderer, int index) {
		if (!fontRenderer.reader.openResource(fontRenderer.blocks[index]))
			return -1;
		short i = fontRenderer.reader.readShort();
		count = fontRenderer.reader.readByte();
		for (int i1 = 0; i1 < count; i1++) {
			slots[i1].kind = fontRenderer.reader.readByte();
			// kind is the number of data bytes stored, including the string terminator.
			fontRenderer.reader.readBytes(slots[i1].data, slots[i1].kind);
			fontRenderer.reader.readBytes(slots[i1].tail, 4);
			slots[i1].flags = fontRenderer.reader.readByte();
			slots[i1].length = fontRenderer.reader.readInt();
			slots[i1].offset = fontRenderer.reader.readInt();
			fontRenderer.reader.readBytes(slots[i1].headerBytes, 4);
		}
		short i2 = fontRenderer.reader.readShort();
		fontRenderer.reader.close();
		// On a check mismatch the slots may hold partial data, so count is reset to 0 and -1
		// returned.
		if (i == i2)
			return count;
		count = 0;
		return -1;
	}

	final void initDefaults(FontRenderer fontRenderer) {
		byte[] record = new byte[50];
		fontRenderer.ensureLoaded(457);
		// The first activeCount queue entries get their own index and the rest stay -1.
		activeCount = savedCount;
		for (int i = 0; i < 12; i++)
			queue[i] = -1;
		count = 40;
		for (int i = 0; i < count; i++) {
			fontRenderer.platform
					.writeIntField(record, fontRenderer.blocks[457], i + 1);
			Header header = slots[i];
			ScreenRenderer platform = fontRenderer.platform;
			byte[] bytes = record;
			ScreenRenderer platformCopy = platform;
			// The length includes the terminator, so writeSlots stores the end byte too.
			header.kind = (byte) (ScreenRenderer.cStringLength(bytes, 0) + 1);
			for (int i1 = 0; i1 < slots[i].kind; i1++)
				slots[i].data[i1] = record[i1];
			for (int i1 = 0; i1 < 4; i1++)
				slots[i].tail[i1] = (byte) fontRenderer.randomBelow(40);
			slots[i].flags = 2;
			slots[i].length = 100;
			slots[i].offset = 400;
			for (int i1 = 0; i1 < 4; i1++)
				slots[i].headerBytes[i1] = 100;
			if (i < activeCount)
				queue[i] = (byte) i;
		}
		fontRenderer.clearBlocks(457);
	}

	final void writeSlots(FontRenderer fontRenderer) {
		if (!fontRenderer.writer.openResource(fontRenderer.blocks[895]))
			return;
		int i = 0;
		// Each slot takes 18 bytes plus kind, so 31 per slot holds only while kind is at most 13.
		// The 5 covers both checks and the count byte, so 40 slots need 1245.
		byte[] buf = new byte[5 + 31 * count];
		int random = fontRenderer.nextRandom();
		StoreReader.writeShort(buf, 0, random);
		int i1 = 2;
		buf[i1++] = (byte) count;
		for (int i2 = 0; i2 < count; i2++) {
			buf[i1++] = slots[i2].kind;
			for (int i3 = 0; i3 < slots[i2].kind; i3++)
				buf[i1++] = slots[i2].data[i3];
			for (int i3 = 0; i3 < 4; i3++)
				buf[i1++] = slots[i2].tail[i3];
			buf[i1++] = slots[i2].flags;
			int i3;
			i1 = (i3 = i1 + StoreReader.writeInt(buf, i1, slots[i2].length))
					+ StoreReader.writeInt(buf, i3, slots[i2].offset);
			for (int i4 = 0; i4 < 4; i4++)
				buf[i1++] = slots[i2].headerBytes[i4];
		}
		int i2 = i1 + StoreReader.writeShort(buf, i1, random);
		fontRenderer.writer.writeRecord(buf, i2);
		fontRenderer.writer.close();
	}

	final byte[] getSlotBytes(int index) {
		return slots[index].data;
	}

	final void copyCounts(int index, int[] counts) {
		for (int i1 = 0; i1 < 4; i1++)
			counts[i1] = slots[index].tail[i1];
	}

	final void loadSlotBytes(FontRenderer fontRenderer, int index, byte[] buf) {
		ScreenRenderer platform = fontRenderer.platform;
		byte[] data = slots[index].data;
		byte[] buf1 = buf;
		byte[] buf2 = data;
		ScreenRenderer platformCopy = platform;
		ScreenRenderer.copyCString(buf2, 0, buf1, 0);
		Header header = slots[index];
		ScreenRenderer platform1 = fontRenderer.platform;
		byte[] buf3 = buf;
		ScreenRenderer platformCopy2 = platform1;
		// kind is recomputed from buf so writeSlots writes the new string's length plus
		// terminator.
		header.kind = (byte) (ScreenRenderer.cStringLength(buf3, 0) + 1);
	}

	/**
	 * An id is allowed only if its bucket's bit is set in eligibilityMask and the group does not
	 * already hold it.
	 */
	final boolean canPlace(BattleController battle, int group, int id) {
		if ((1 << battle.bucketIndex(id) & eligibilityMask) == 0)
			return false;
		for (int i2 = 0; i2 < slotCounts[group]; i2++)
			if (groupIds[group][i2] == id)
				return false;
		return true;
	}

	final void place(BattleController battle, int group, int id) {
		if (!canPlace(battle, group, id))
			return;
		// With ids in 0..39, as placeAny passes them, refusing duplicates keeps a group at 40
		// entries or fewer.
		byte slot = slotCounts[group]++;
		groupIds[group][slot] = (byte) id;
		groupFlags[group][slot] = 1;
		// Same packing as placeAny: group 2, id 5 gives 85.
		lastPosition = group * 40 + id;
		// bubble sort the group by cost, then by id
		int swapped = 1;
		while (swapped != 0) {
			swapped = 0;
			byte prevId = groupIds[group][0];
			byte prevFlag = groupFlags[group][0];
			int prevCost = battle.costs[group][prevId];
			for (int i4 = 1; i4 < slotCounts[group]; i4++) {
				byte curId = groupIds[group][i4];
				byte curFlag = groupFlags[group][i4];
				int curCost = battle.costs[group][curId];
				// Flags are swapped together with their ids.
				if (prevCost > curCost || prevCost == curCost && prevId > curId) {
					groupIds[group][i4] = (byte) prevId;
					groupIds[group][i4 - 1] = (byte) curId;
					groupFlags[group][i4] = (byte) prevFlag;
					groupFlags[group][i4 - 1] = (byte) curFlag;
					swapped = 1;
				}
				prevId = curId;
				prevFlag = curFlag;
				prevCost = curCost;
			}
		}
	}

	/**
	 * Picks uniformly among allowed (group, id) pairs in the groups of groupMask that have room.
	 * Returns false when none has room or no id qualifies.
	 */
	final boolean placeAny(BattleController battle, int groupMask) {
		int availableMask = 0;
		for (int i2 = 0; i2 < 4; i2++)
			if ((groupMask & 1 << i2) != 0 && slotCounts[i2] < 40)
				availableMask |= 1 << i2;
		if (availableMask == 0)
			return false;
		int count = 0;
		int[] candidates = new int[4 * 40];
		for (int i3 = 0; i3 < 4; i3++)
			if ((availableMask & 1 << i3) != 0)
				for (int i4 = 0; i4 < 40; i4++)
					if (canPlace(battle, i3, i4))
						candidates[count++] = i4 + i3 * 40;
		if (count == 0)
			return false;
		int pick = battle.engine.randomBelow(count);
		int i3 = candidates[pick] % 40;
		place(battle, candidates[pick] / 40, i3);
		return true;
	}

	/**
	 * Gives the position of the slot's tail id in the group. Not found also yields 0, the same as
	 * the first position.
	 */
	final int indexOf(int slot, int group) {
		byte value = slots[slot].tail[group];
		for (int k = 0; k < slotCounts[group]; k++)
			if (groupIds[group][k] == value)
				return k;
		return 0;
	}

	/**
	 * Resets one levels entry to its default; indices outside 0..6 do nothing.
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
	 * Shifts later entries left and marks the freed place -1. When activeCount is already 0 this
	 * only sets queue[0] to -1. An index at or past the new activeCount shifts nothing but still
	 * clears that place.
	 */
	final void removeAt(int index) {
		if (activeCount > 0)
			activeCount--;
		for (int k = index; k < activeCount; k++)
			queue[k] = queue[k + 1];
		queue[activeCount] = -1;
	}

	/**
	 * Only flags are cleared; ids and counts stay.
	 */
	final void clearFlags() {
		for (int i = 0; i < 4; i++)
			for (int i1 = 0; i1 < 40; i1++)
				groupFlags[i][i1] = 0;
	}
}
