/**
 * Holds the saved settings and progress; stateBuffer is their 24-byte record, laid out as load()
 * and save() index it.
 */
public final class PersistentState {
   public static byte[] stateBuffer = new byte[24];
   public static byte version = 1;
   public static byte mode;
   public static byte lives = 0;
   public static byte coins = 0;
   public static byte maxHealth = 4;
   public static byte bonus = 0;
   public static boolean soundOn = false;
   public static boolean musicOn = false;
   public static boolean vibrateOn = false;
   public static boolean tutorialDone = false;
   public static byte checkpoint = 0;
   public static short score = 0;
   public static short stage = 1;
   /**
    * Seven bytes stored at record offsets 15..21; reset() sets every slot back to -1.
    */
   public static byte[] keyBuffer = {-1, -1, -1, -1, -1, -1, -1};
   public static boolean hintsOn = true;
   public static boolean autoSave = true;

   public PersistentState() {
      // reset() leaves vibrationEnabled and soundEnabled untouched, so the constructor sets their
      // defaults here.
      reset();
      hintsOn = true;
      autoSave = true;
   }

   public static final void reset() {
      version = 1;
      mode = 0;
      lives = coins = 0;
      maxHealth = 4;
      bonus = 0;
      checkpoint = 0;
      score = 0;
      stage = 1;
      soundOn = musicOn = false;
      vibrateOn = false;
      tutorialDone = false;
      keyBuffer[6] = -1;
      keyBuffer[5] = -1;
      keyBuffer[4] = -1;
      keyBuffer[3] = -1;
      keyBuffer[2] = -1;
      keyBuffer[1] = -1;
      keyBuffer[0] = -1;
      // Also resets the game-wide state, so calling this clears more than the fields above.
      GameState.resetState();
   }

   /**
    * Reads every field from stateBuffer; the caller must fill the buffer first. Flags count as on
    * for any nonzero byte.
    */
   public static final boolean load() {
      version = stateBuffer[0];
      mode = stateBuffer[1];
      lives = stateBuffer[2];
      coins = stateBuffer[3];
      maxHealth = stateBuffer[4];
      bonus = stateBuffer[5];
      soundOn = stateBuffer[6] != 0;
      musicOn = stateBuffer[7] != 0;
      vibrateOn = stateBuffer[8] != 0;
      tutorialDone = stateBuffer[9] != 0;
      checkpoint = stateBuffer[10];
      // Two-byte values occupy offsets 11-12 and 13-14, so the playoff opponents start at 15.
      score = ByteIo.readShort(stateBuffer, 11);
      stage = ByteIo.readShort(stateBuffer, 13);
      System.arraycopy(stateBuffer, 15, keyBuffer, 0, 7);
      hintsOn = stateBuffer[22] != 0;
      autoSave = stateBuffer[23] != 0;
      return true;
   }

   /**
    * Fills stateBuffer only. The team index and the two player indexes are taken from GameState,
    * not from this class's own fields.
    */
   public static final boolean save() {
      stateBuffer[0] = version;
      stateBuffer[1] = mode;
      stateBuffer[2] = lives;
      stateBuffer[3] = coins;
      stateBuffer[4] = maxHealth;
      stateBuffer[5] = bonus;
      // Flags are written as 0xFF or 0, which load() reads back as true or false.
      stateBuffer[6] = (byte)(soundOn ? 255 : 0);
      stateBuffer[7] = (byte)(musicOn ? 255 : 0);
      stateBuffer[8] = (byte)(vibrateOn ? 255 : 0);
      stateBuffer[9] = (byte)(tutorialDone ? 255 : 0);
      stateBuffer[10] = GameState.playerOne.role;
      ByteIo.writeShort(GameState.statsHome.exp, stateBuffer, 11);
      ByteIo.writeShort(GameState.statsAway.exp, stateBuffer, 13);
      System.arraycopy(keyBuffer, 0, stateBuffer, 15, 7);
      stateBuffer[22] = (byte)(hintsOn ? 255 : 0);
      stateBuffer[23] = (byte)(autoSave ? 255 : 0);
      return true;
   }
}
