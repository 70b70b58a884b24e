public final class RecordSlot {
	public short posX = 0;
	public short posY = 0;
	public short count = 0;
	public byte state = -1;
	public static RecordSlot[] slots = null;
	public static byte[] storage = null;

	public RecordSlot() {
		reset(this);
	}

	public static final void reset(RecordSlot slot) {
		slot.posX = 0;
		slot.posY = 0;
		slot.count = 0;
		slot.state = -1;
	}

	// each slot takes 7 bytes: three shorts and an opponent byte
	public static final boolean load(int offset, RecordSlot slot) {
		if (storage == null) return false;
		slot.posX = ByteIo.readShort(storage, offset + 0);
		slot.posY = ByteIo.readShort(storage, offset + 2);
		slot.count = ByteIo.readShort(storage, offset + 4);
		slot.state = storage[offset + 6];
		return true;
	}

	public static final boolean save(int offset, RecordSlot slot) {
		ByteIo.writeShort(slot.posX, storage, offset + 0);
		ByteIo.writeShort(slot.posY, storage, offset + 2);
		ByteIo.writeShort(slot.count, storage, offset + 4);
		storage[offset + 6] = slot.state;
		return true;
	}

	public static final void allocate() {
		int total = PersistentState.version + PersistentState.lives;
		storage = new byte [7 * total];
		slots = new RecordSlot [total];
		for (int i = 0; i < total; i++) {
			slots[i] = new RecordSlot();
		}
	}

	// low byte counts regular-season games won (positive margin), high byte the others
	public static final short usedCount() {
		short result = 0;
		if (slots != null) {
			for (int i = 0; i < PersistentState.version && slots[i].state >= 0; i++) {
				if (slots[i].count > 0) {
					result++;
				} else {
					result += 256;
				}
			}
		}
		return result;
	}
}
