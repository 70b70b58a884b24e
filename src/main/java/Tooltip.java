/*
 * Shows two overlays: a timed message box and a name label that follows the unit holding the ball.
 * allocBuffers must run before either is filled. tick runs once per frame: it counts the message
 * timer down, clears the label when the ball is loose, and rebuilds it through showHolderName when
 * ballHolder differs from namedSide. Otherwise it moves the label with the holder's animation
 * until its 40 ticks run out. paint draws whichever overlay is still live.
 */
import javax.microedition.lcdui.Graphics;

public final class Tooltip {
	public static final byte[] emptyBytes = {};
	public static final byte[] crBytes = { 13, 0 };
	public static int messageTicks, nameTicks;
	public static Rect messageRect = null;
	public static Rect nameRect = null;
	public static byte[] messageBuffer = null;
	public static byte[] nameBuffer = null;
	/**
	 * -1 means no label; tick compares this value with ballHolder.
	 */
	public static byte namedSide = -1;
	public static Animator namedMotion = null;
	public static Sprite namedSprite = null;
	public static int nameX = 0;
	public static int nameY = 0;
	public static int nameWidth = 0;
	public static TextRenderer messageFont, nameFont;
	public static int messageId = -1;

	public static final void allocBuffers() {
		nameBuffer = new byte [20];
		messageBuffer = new byte [60];
	}

	public static final void setMessageTicks(int ticks) {
		if (messageFont == null) messageFont = MainCanvas.messageFont;
		messageTicks = ticks;
	}

	public static final void tick() {
		if (messageTicks > 0) messageTicks--;
		if (GameLogic.ballHolder < 0) {
			nameTicks = 0;
			namedSide = -1;
			return;
		}
		if (GameLogic.ballHolder != namedSide) {
			nameTicks = 0;
			showHolderName();
			return;
		}
		if (nameTicks > 0) {
			// follow the unit's current animation frame, clamped to the screen
			nameX = namedSprite.position.x + Animator.boxes[namedMotion.sequence][namedMotion.frameOffset + 4] - nameWidth / 2;
			nameY = namedSprite.position.y + Animator.boxes[namedMotion.sequence][namedMotion.frameOffset + 5];
			// Clamps the label to the screen. For example, with width 176, a 50-pixel label at x
			// 150 moves to 126.
			if (nameX < 0) nameX = 0;
			else if (nameX + nameRect.width > MainCanvas.width) nameX = MainCanvas.width - nameRect.width;
			if (nameY < 0) nameY = 0;
			if (nameY + nameFont.lineHeight > MainCanvas.height) nameY = MainCanvas.height - nameFont.lineHeight;
			nameRect.setPosition(nameX, nameY);
			nameTicks--;
		}
	}

	public static final void paint(Graphics g) {
		if (nameTicks > 0) TextRenderer.drawString(g, nameBuffer, 0, 0, nameRect, nameFont);
		// The test is != 0, so a negative count set through setMessageTicks keeps the message up,
		// because tick only counts positive values down.
		if (messageTicks != 0) TextRenderer.drawWrapped(g, messageBuffer, 0, 0, messageRect, 0, messageFont);
	}

	public static final void showHolderName() {
		if (nameFont == null) nameFont = MainCanvas.hudFont;
		Unit unit = MatchScreen.players[GameLogic.ballHolder];
		if (nameRect == null) {
			nameRect = new Rect(0, 0, 1, nameFont.lineHeight);
		}
		namedMotion = unit.motion;
		namedSprite = namedMotion.sprite;
		// Byte 13 comes before the name, so the 20-byte buffer holds names of up to 18 bytes.
		ByteStrings.setString(nameBuffer, crBytes);
		ByteStrings.appendString(nameBuffer, unit.getName());
		nameWidth = TextRenderer.measureLine(nameBuffer, 0, nameFont);
		// start off screen until the next tick positions it
		nameRect.setBounds(-30, -30, nameWidth, nameFont.lineHeight);
		namedSide = unit.side;
		nameTicks = 40;
	}

	public static final void showMessage(int textId, byte[] extra) {
		messageId = textId;
		if (messageRect == null) {
			// Computed once. x is a tenth of the width, the box is 80% as wide as the screen and
			// half as high, and its top sits 20 pixels above the midpoint between the scoreboard's
			// bottom and barTop. Width 176 gives x 17 and width 136.
			int x = MainCanvas.width / 10;
			int y = GameView.scoreboardRect.bottom + (GameView.barTop - GameView.scoreboardRect.bottom) / 2 - 20;
			int tw = x * 8;
			int th = MainCanvas.height / 2;
			messageRect = new Rect(x, y, tw, th);
		}
		ByteStrings.clear(messageBuffer);
		// The message text is read from MenuScreen.stringBuffer after this call, so the call must
		// come first.
		MenuScreen.getStringBytes((byte) textId);
		ByteStrings.setString(messageBuffer, emptyBytes);
		if (extra == null) {
			ByteStrings.appendString(messageBuffer, MenuScreen.stringBuffer);
		} else {
			// extra goes before the looked-up text, and the two together must fit the 60-byte
			// buffer along with the terminator.
			ByteStrings.appendString(messageBuffer, extra);
			ByteStrings.appendString(messageBuffer, MenuScreen.stringBuffer);
		}
	}

	public static final void showMessageById(int textId) {
		showMessage(textId, null);
	}
}
