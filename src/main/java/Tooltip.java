import javax.microedition.lcdui.Graphics;

public final class Tooltip {
	public static final byte[] emptyBytes = {};
	public static final byte[] crBytes = { 13, 0 };
	public static int showTicks, fadeTicks;
	public static Rect popupRect = null;
	public static Rect popupBounds = null;
	public static byte[] bodyBuffer = null;
	public static byte[] titleBuffer = null;
	public static byte targetId = -1;
	public static Animator frameInfo = null;
	public static Sprite targetSprite = null;
	public static int popupX = 0;
	public static int popupY = 0;
	public static int textWidth = 0;
	public static TextRenderer fontA, fontB;
	public static int lastIndex = -1;

	public static final void allocBuffers() {
		titleBuffer = new byte [20];
		bodyBuffer = new byte [60];
	}

	public static final void setTicks(int ticks) {
		if (fontA == null) fontA = Display2.messageFont;
		showTicks = ticks;
	}

	public static final void tick() {
		if (showTicks > 0) showTicks--;
		if (GameLogic.currentBeat < 0) {
			fadeTicks = 0;
			targetId = -1;
			return;
		}
		if (GameLogic.currentBeat != targetId) {
			fadeTicks = 0;
			refreshPopup();
			return;
		}
		if (fadeTicks > 0) {
			// follow the unit's current animation frame, clamped to the screen
			popupX = targetSprite.position.x + Animator.boxes[frameInfo.sequence][frameInfo.frameOffset + 4] - textWidth / 2;
			popupY = targetSprite.position.y + Animator.boxes[frameInfo.sequence][frameInfo.frameOffset + 5];
			if (popupX < 0) popupX = 0;
			else if (popupX + popupBounds.width > Display2.width) popupX = Display2.width - popupBounds.width;
			if (popupY < 0) popupY = 0;
			if (popupY + fontB.lineHeight > Display2.height) popupY = Display2.height - fontB.lineHeight;
			popupBounds.setPosition(popupX, popupY);
			fadeTicks--;
		}
	}

	public static final void paint(Graphics g) {
		if (fadeTicks > 0) TextRenderer.drawString(g, titleBuffer, 0, 0, popupBounds, fontB);
		if (showTicks != 0) TextRenderer.drawWrapped(g, bodyBuffer, 0, 0, popupRect, 0, fontA);
	}

	public static final void refreshPopup() {
		if (fontB == null) fontB = Display2.hudFont;
		Unit unit = DroneRegistry.players[GameLogic.currentBeat];
		if (popupBounds == null) {
			popupBounds = new Rect(0, 0, 1, fontB.lineHeight);
		}
		frameInfo = unit.motion;
		targetSprite = frameInfo.sprite;
		ByteStrings.setString(titleBuffer, crBytes);
		ByteStrings.appendString(titleBuffer, unit.getSpriteData());
		textWidth = TextRenderer.measureLine(titleBuffer, 0, fontB);
		// start off screen until the next tick positions it
		popupBounds.setBounds(-30, -30, textWidth, fontB.lineHeight);
		targetId = unit.side;
		fadeTicks = 40;
	}

	public static final void showMessage(int textId, byte[] extra) {
		lastIndex = textId;
		if (popupRect == null) {
			int x = Display2.width / 10;
			int y = GameView.timeRect.bottom + (GameView.barTop - GameView.timeRect.bottom) / 2 - 20;
			int tw = x * 8;
			int th = Display2.height / 2;
			popupRect = new Rect(x, y, tw, th);
		}
		ByteStrings.clear(bodyBuffer);
		Texts.getStringBytes((byte) textId);
		ByteStrings.setString(bodyBuffer, emptyBytes);
		if (extra == null) {
			ByteStrings.appendString(bodyBuffer, Texts.stringBuffer);
		} else {
			ByteStrings.appendString(bodyBuffer, extra);
			ByteStrings.appendString(bodyBuffer, Texts.stringBuffer);
		}
	}

	public static final void showMessageById(int textId) {
		showMessage(textId, null);
	}
}
