/**
 * Holds season, playoff and option settings in static fields and maps them to and from a fixed
 * 24-byte layout in stateBuffer. save() packs the fields into the buffer and load() unpacks them.
 * Booleans are written as 255 or 0 and read back as true for any non-zero byte. Neither method
 * touches storage, so stateBuffer must be filled before load() and read after save(), and reset()
 * restores the defaults and resets GameState as well.
 */
public final class PersistentState {
   public static byte[] stateBuffer = new byte[24];
   public static byte seasonGames = 1;
   public static byte mode;
   public static byte playoffGames = 0;
   public static byte seasonResult = 0;
   public static byte gameMinutes = 4;
   public static byte difficulty = 0;
   public static boolean unusedFlag1 = false;
   public static boolean unusedFlag2 = false;
   public static boolean unusedFlag3 = false;
   public static boolean playoffsSeeded = false;
   public static byte teamIndex = 0;
   public static short playerAIndex = 0;
   public static short playerBIndex = 1;
   /**
    * Exactly seven bytes are copied to and from offset 15, and -1 is the value reset() writes to
    * every slot.
    */
   public static byte[] playoffOpponents = {-1, -1, -1, -1, -1, -1, -1};
   public static boolean vibrationEnabled = true;
   public static boolean soundEnabled = true;

   public PersistentState() {
      // reset() leaves vibrationEnabled and soundEnabled untouched, so the constructor sets their
      // defaults here.
      reset();
      vibrationEnabled = true;
      soundEnabled = true;
   }

   public static final void reset() {
      seasonGames = 1;
      mode = 0;
      playoffGames = seasonResult = 0;
      gameMinutes = 4;
      difficulty = 0;
      teamIndex = 0;
      playerAIndex = 0;
      playerBIndex = 1;
      unusedFlag1 = unusedFlag2 = false;
      unusedFlag3 = false;
      playoffsSeeded = false;
      // Writes into the existing array in place, so any reference already held to playoffOpponents
      // stays valid.
      playoffOpponents[6] = -1;
      playoffOpponents[5] = -1;
      playoffOpponents[4] = -1;
      playoffOpponents[3] = -1;
      playoffOpponents[2] = -1;
      playoffOpponents[1] = -1;
      playoffOpponents[0] = -1;
      GameState.resetState();
   }

   public static final boolean load() {
      seasonGames = stateBuffer[0];
      mode = stateBuffer[1];
      playoffGames = stateBuffer[2];
      seasonResult = stateBuffer[3];
      gameMinutes = stateBuffer[4];
      difficulty = stateBuffer[5];
      unusedFlag1 = stateBuffer[6] != 0;
      unusedFlag2 = stateBuffer[7] != 0;
      unusedFlag3 = stateBuffer[8] != 0;
      playoffsSeeded = stateBuffer[9] != 0;
      // These three values go into this class's fields and not into GameState, so a save() right
      // after load() stores whatever GameState holds at that point.
      teamIndex = stateBuffer[10];
      // Two-byte values occupy offsets 11-12 and 13-14, so the playoff opponents start at 15.
      playerAIndex = ByteIo.readShort(stateBuffer, 11);
      playerBIndex = ByteIo.readShort(stateBuffer, 13);
      System.arraycopy(stateBuffer, 15, playoffOpponents, 0, 7);
      vibrationEnabled = stateBuffer[22] != 0;
      // Offsets 22 and 23 are the last two of the 24 bytes.
      soundEnabled = stateBuffer[23] != 0;
      return true;
   }

   /**
    * Fills stateBuffer only. The team index and the two player indexes are taken from GameState,
    * not from this class's own fields.
    */
   public static final boolean save() {
      stateBuffer[0] = seasonGames;
      stateBuffer[1] = mode;
      stateBuffer[2] = playoffGames;
      stateBuffer[3] = seasonResult;
      stateBuffer[4] = gameMinutes;
      stateBuffer[5] = difficulty;
      // 255 cast to byte is -1, and load() reads any non-zero byte as true.
      stateBuffer[6] = (byte)(unusedFlag1 ? 255 : 0);
      stateBuffer[7] = (byte)(unusedFlag2 ? 255 : 0);
      stateBuffer[8] = (byte)(unusedFlag3 ? 255 : 0);
      stateBuffer[9] = (byte)(playoffsSeeded ? 255 : 0);
      stateBuffer[10] = GameState.teamOne.teamIndex;
      ByteIo.writeShort(GameState.teamOnePlayerA.playerIndex, stateBuffer, 11);
      ByteIo.writeShort(GameState.teamOnePlayerB.playerIndex, stateBuffer, 13);
      System.arraycopy(playoffOpponents, 0, stateBuffer, 15, 7);
      stateBuffer[22] = (byte)(vibrationEnabled ? 255 : 0);
      stateBuffer[23] = (byte)(soundEnabled ? 255 : 0);
      return true;
   }
}
