/**
 * Holds one game result per slot (own score, opponent score, margin, opponent), plus a storage
 * array packing 7 bytes per slot. allocate sizes both to the season plus playoff game count. load
 * and save copy one slot at a caller-chosen byte offset, and winsAndLosses tallies the season
 * slots.
 */
public final class RecordSlot {
	public short ownScore = 0;
	public short opponentScore = 0;
	public short margin = 0;
	/**
	 * -1 marks a game not yet played; winsAndLosses stops counting at the first such slot.
	 */
	public byte opponent = -1;
	public static RecordSlot[] slots = null;
	public static byte[] storage = null;

	public RecordSlot() {
		reset(this);
	}

	public static final void reset(RecordSlot slot) {
		slot.ownScore = 0;
		slot.opponentScore = 0;
		slot.margin = 0;
		slot.opponent = -1;
	}

	// each slot takes 7 bytes: three shorts and an opponent byte
	public static final boolean load(int offset, RecordSlot slot) {
		// Returns false if allocate has not run.
		if (storage == null) return false;
		slot.ownScore = ByteIo.readShort(storage, offset + 0);
		slot.opponentScore = ByteIo.readShort(storage, offset + 2);
		slot.margin = ByteIo.readShort(storage, offset + 4);
		slot.opponent = storage[offset + 6];
		return true;
	}

	public static final boolean save(int offset, RecordSlot slot) {
		ByteIo.writeShort(slot.ownScore, storage, offset + 0);
		ByteIo.writeShort(slot.opponentScore, storage, offset + 2);
		ByteIo.writeShort(slot.margin, storage, offset + 4);
		storage[offset + 6] = slot.opponent;
		return true;
	}

	public static final void allocate() {
		int total = PersistentState.seasonGames + PersistentState.playoffGames;
		storage = new byte [7 * total];
		slots = new RecordSlot [total];
		for (int i = 0; i < total; i++) {
			slots[i] = new RecordSlot();
		}
	}

	// low byte counts regular-season games won (positive margin), high byte the others
	public static final short winsAndLosses() {
		short result = 0;
		if (slots != null) {
			// For example, three wins followed by two other results give 2 * 256 + 3 = 515. A
			// margin of 0 counts in the high byte.
			for (int i = 0; i < PersistentState.seasonGames && slots[i].opponent >= 0; i++) {
				if (slots[i].margin > 0) {
					result++;
				} else {
					result += 256;
				}
			}
		}
		return result;
	}
}
