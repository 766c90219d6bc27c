package unnamed;

/**
 * One mix record of a Roster (40 per Roster). Roster stores it as nameLength, nameLength name
 * bytes, 4 part ids, flags, length, offset and 4 part percentages; checksum is not stored.
 */
final class Header {
	/**
	 * The name, 0-terminated; nameLength counts the bytes used including the terminator.
	 */
	byte[] name = new byte[13];
	/**
	 * One id 0..39 per column.
	 */
	byte[] partIds = new byte[4];
	/**
	 * One percentage 0..100 per column.
	 */
	byte[] partPercents = new byte[4];
	byte nameLength;
	byte flags;
	int length;
	int offset;
	int checksum;

	Header(Roster roster) {
	}
}
