package unnamed;

/**
 * One mix record of a Roster (40 per Roster). Roster stores it as kind, kind data bytes, 4 tail
 * bytes, flags, length, offset and 4 header bytes; checksum is not stored.
 */
final class Header {
	/**
	 * The name, 0-terminated; kind counts the bytes used including the terminator.
	 */
	byte[] data = new byte[13];
	/**
	 * One id 0..39 per column.
	 */
	byte[] tail = new byte[4];
	/**
	 * One percentage 0..100 per column.
	 */
	byte[] headerBytes = new byte[4];
	byte kind;
	byte flags;
	int length;
	int offset;
	int checksum;

	Header(Roster roster) {
	}
}
