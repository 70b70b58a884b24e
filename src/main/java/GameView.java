/*
 * Lays out and draws the match HUD. initScreen must run first: it takes images from Assets, sizes
 * the tile rows and the scoreboard, clock and shot-clock boxes from the font, and creates the
 * scroll-edge, net, cursor and marker sprites. update is called with the current time in
 * milliseconds. It steps the net animation, counts GameState's game and shot clocks down by the
 * elapsed time, turns them into whole seconds, and places the cursor and edge marker. paintHeader
 * and paintStatus then draw from those values, both building their text in the shared 40-byte
 * textBuffer, with clipRect and cursorPoint reused as scratch values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
	public static int lastUpdateTime = 0;
	public static Rect clipRect;
	public static IntPoint cursorPoint;
	public static byte[] textBuffer;
	public static short tileWidth, tileHeight, barHeight, tileCount, barTop, rowTop;
	public static Image tileImage, barImage, softKeyImage;
	public static Sprite[] nets;
	public static int animatingNet;
	public static int netFrame;
	public static Rect scoreboardRect, shotClockRect, clockRect;
	public static int clockMinutes, clockSeconds, shotClockSeconds;
	public static TextRenderer font;
	public static Sprite cursorSprite, markerSprite;
	public static Image meterImage;
	public static int blinkTimer;
	public static boolean blinkOn;
	public static byte[] hashText = { '#' };

	public static final boolean initScreen() {
		int screenX = 0;
		// offset that centres the 240 pixel wide layout on the actual screen
		screenX = -((240 - MainCanvas.width) / 2);
		lastUpdateTime = 0;
		clipRect = new Rect();
		cursorPoint = new IntPoint();
		textBuffer = new byte [40];
		barImage = Assets.images[4];
		tileImage = Assets.images[2];
		tileWidth = (short)tileImage.getWidth();
		tileHeight = (short)tileImage.getHeight();
		barHeight = (short)barImage.getHeight();
		// Rounds up to one tile more than fills the width. For example, width 176 with 16-pixel
		// tiles gives (176 + 31) / 16 = 12, and paintHeader then draws tileCount + 1 tiles per row
		// to cover the scroll offset.
		tileCount = (short)((MainCanvas.width + tileWidth * 2 - 1) / tileWidth);
		barTop = (short)(MainCanvas.height - barHeight);
		rowTop = (short)(barTop - tileHeight);
		Image scrollImage = Assets.images[0];
		// The two 8x31 pieces of images[0] go at the left and right ends of the 240-pixel layout.
		// These sprites and the two net tops below are not kept in any field.
		cursorPoint.set(screenX, (MainCanvas.bottomEdge - 39));
		clipRect.setBounds(0, 0, 8, 31);
		new Sprite(scrollImage, cursorPoint, clipRect, 1);
		cursorPoint.set(screenX + 240 - 8, (MainCanvas.bottomEdge - 39));
		clipRect.setBounds(8, 0, 8, 31);
		new Sprite(scrollImage, cursorPoint, clipRect, 1);
		nets = new Sprite [2];
		Image netImage = Assets.images[5];
		cursorPoint.set(screenX + 8, (MainCanvas.bottomEdge - 19));
		clipRect.setBounds(60, 3, 12, 10);
		// nets[0] is the left net and starts on source x 60, which is frame 5 of update's
		// animation; nets[1] is the right net and starts on source x 0, frame 0.
		nets[0] = new Sprite(netImage, cursorPoint, clipRect, 17);
		cursorPoint.set(screenX + 220, (MainCanvas.bottomEdge - 19));
		clipRect.setBounds(0, 3, 12, 10);
		nets[1] = new Sprite(netImage, cursorPoint, clipRect, 17);
		// A 3-pixel strip from the top of the same source columns sits just above each net.
		cursorPoint.set(screenX + 8, (MainCanvas.bottomEdge - 22));
		clipRect.setBounds(60, 0, 12, 3);
		new Sprite(netImage, cursorPoint, clipRect, 15);
		cursorPoint.set(screenX + 220, (MainCanvas.bottomEdge - 22));
		clipRect.setBounds(0, 0, 12, 3);
		new Sprite(netImage, cursorPoint, clipRect, 15);
		netFrame = 0;
		clockMinutes = 0;
		clockSeconds = 0;
		shotClockSeconds = 0;
		font = MainCanvas.messageFont;
		Image cursorsImage = Assets.images[3];
		cursorPoint.set(0, 0);
		clipRect.setBounds(12, 0, 9, 9);
		cursorSprite = new Sprite(cursorsImage, cursorPoint, clipRect, 14);
		cursorSprite.visible = false;
		// Created with no source region; update sets its bounds each time it is shown.
		markerSprite = new Sprite(cursorsImage, 14);
		markerSprite.visible = false;
		scoreboardRect = new Rect(0, 0, MainCanvas.width, font.lineHeight * 2);
		byte[] clockText = new byte []  { ' ', ' ', '0', '0', ':', '0', '0', ' ', ' ' };
		// Sample texts in the drawn format size the boxes. The clock box is centred across the
		// top, and the shot-clock box sits at x 130 with its bottom 2 pixels above the screen's.
		int clockWidth = TextRenderer.measureLine(clockText, 0, font);
		clockRect = new Rect((MainCanvas.width - clockWidth) / 2, 0, clockWidth, font.lineHeight * 2);
		byte[] shotClockText = new byte []  { ' ', ':', '0', '0', ' ' };
		int shotClockWidth = TextRenderer.measureLine(shotClockText, 0, font);
		shotClockRect = new Rect(130, MainCanvas.height - (font.lineHeight * 3 / 2 + 2), shotClockWidth, font.lineHeight * 3 / 2);
		meterImage = Assets.images[6];
		blinkTimer = 0;
		blinkOn = true;
		return true;
	}

	public static final void update(long millis) {
		int delta = 0;
		if (animatingNet != -1) {
			// net animation: frames 0-4 for the right net, 5-9 for the left one
			netFrame = netFrame + 1;
			// Animating the right net (index 1) from frame 0 runs 1, 2, 3, 4, 0 and then stops.
			// Animating the left net from 5 runs 6 to 9, then 5.
			netFrame = netFrame % 5 + (animatingNet == 0 ? 5 : 0);
			nets[animatingNet].bounds.setPosition(netFrame * 12, 3);
			if (netFrame == 0 || netFrame == 5) animatingNet = -1;
		}
		// The first call only sets the baseline, so its delta is 0.
		if (lastUpdateTime == 0) lastUpdateTime = (int)millis;
		delta = (int)(millis - lastUpdateTime);
		if (GameLogic.gameClockRunning) {
			// The subtraction is clamped so the clock stops at 0 rather than going negative.
			if (delta >= GameState.gameClock) GameState.gameClock = 0; else GameState.gameClock -= delta;
			// While no unit holds the ball and Ball.state is 3, the clock is held at 1 ms, so it
			// cannot read 0 until that changes.
			if (GameState.gameClock == 0 && GameLogic.ballHolder == -1 && Ball.state == 3) GameState.gameClock = 1;
		}
		// The shot clock stops counting once the game clock has run out.
		if (GameLogic.shotClockRunning && GameState.gameClock != 0) {
			boolean wasZero = GameState.shotClock == 0;
			if (delta >= GameState.shotClock) GameState.shotClock = 0; else GameState.shotClock -= delta;
			if (GameState.shotClock == 0 && GameLogic.ballHolder == -1 && Ball.state == 3) GameState.shotClock = 1;
			// wasZero makes the violation fire once, on the update that takes the clock to 0, and
			// not on later ones.
			if (GameState.shotClock == 0 && !wasZero) GameLogic.shotClockViolation = true;
		}
		lastUpdateTime = (int)millis;
		int totalSeconds;
		// Milliseconds round up to whole seconds: 61001 ms gives 62 s, shown as 1:02, and 1 ms
		// still shows 0:01.
		clockMinutes = (totalSeconds = (GameState.gameClock + 999) / 1000) / 60;
		clockSeconds = totalSeconds % 60;
		shotClockSeconds = (GameState.shotClock + 999) / 1000;
		// The bobbing cursor shows only in phase 2 with possession 0, while a unit holds the ball
		// and its getPosition(0) exceeds 11750. yOffsets rises from 0 to 6 and back down over 12
		// values of frameCounter.
		if (GameState.phase == 2 && GameLogic.possession == 0 && GameLogic.ballHolder != -1 && MatchScreen.players[GameLogic.ballHolder].getPosition(0) > 11750) {
			Unit unit = MatchScreen.players[GameLogic.ballHolder];
			cursorPoint = unit.getScreenPoint(false);
			short[] yOffsets = { 0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1 };
			cursorSprite.visible = true;
			cursorSprite.position.set(cursorPoint.x - 3, cursorPoint.y - 40 + yOffsets[GameLogic.frameCounter % 12]);
		} else {
			cursorSprite.visible = false;
		}
		// show an edge marker when the unit is off screen
		Unit lead = MatchScreen.players[GameLogic.getControlledUnit()];
		cursorPoint = lead.getScreenPoint(false);
		// The unit counts as off screen once its point is more than 4 pixels past either edge. The
		// marker then sits at that edge, 10 pixels above the point, with a different source region
		// for each side.
		if (cursorPoint.x < -4) {
			markerSprite.visible = true;
			markerSprite.bounds.setBounds(0, 0, 6, 9);
			markerSprite.position.set(0, cursorPoint.y - 10);
		} else if (cursorPoint.x > MainCanvas.width + 4) {
			markerSprite.visible = true;
			markerSprite.bounds.setBounds(6, 0, 12, 9);
			markerSprite.position.set(MainCanvas.width - 6, cursorPoint.y - 10);
		} else {
			markerSprite.visible = false;
		}
	}

	public static final void paintHeader(Graphics g) {
		int y = barTop;
		g.setClip(0, y, MainCanvas.width, barHeight);
		// The bar image shifts with CameraScroll.scrollPos.
		g.drawImage(barImage, CameraScroll.scrollPos, y, Graphics.TOP | Graphics.LEFT);
		y = rowTop - tileHeight + 8;
		// Draws two tile rows, upper first, starting tileHeight - 8 above rowTop, so the upper row
		// overlaps the lower one by 8 pixels.
		for (int r = 1; r >= 0; r--) {
			// Tiles are laid right to left, starting from the rightmost slot shifted by scrollPos
			// % tileWidth. Each tile is drawn only inside the overlap of clipRect with
			// GameLogic.screenRect.
			int x = tileCount * tileWidth + CameraScroll.scrollPos % tileWidth;
			for (int c = tileCount; c >= 0; c--) {
				clipRect.setBounds(x, y, tileWidth, tileHeight);
				if (clipRect.intersect(GameLogic.screenRect)) {
					g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
					g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
				x -= tileWidth;
			}
			y = rowTop;
		}
		g.setColor(0);
		// Sets a fixed 176x220 clip, then paints a black band over the top 40 pixels behind the
		// scoreboard.
		g.setClip(0, 0, 176, 220);
		g.fillRect(0, 0, 176, 40);
		g.setColor(250, 250, 250);
		g.drawRect(clockRect.x + 5, scoreboardRect.y + 2, clockRect.width - 10, scoreboardRect.height - 2 - 4);
		// The scoreboard line is a space, team one's name, its score, byte 9, team two's name, its
		// score and a space. A score below 10 gets an extra leading space, so names A and B with 7
		// and 12 give " A  7\tB 12 ".
		ByteStrings.setChar(textBuffer, (byte) ' ');
		ByteStrings.appendString(textBuffer, GameState.teamOne.name);
		ByteStrings.appendChar(textBuffer, (byte) ' ');
		if (GameState.scores[0] < 10) ByteStrings.appendChar(textBuffer, (byte) ' ');
		ByteStrings.appendByte(textBuffer, GameState.scores[0]);
		ByteStrings.appendChar(textBuffer, (byte) 9);
		ByteStrings.appendString(textBuffer, GameState.teamTwo.name);
		ByteStrings.appendChar(textBuffer, (byte) ' ');
		if (GameState.scores[1] < 10) ByteStrings.appendChar(textBuffer, (byte) ' ');
		ByteStrings.appendByte(textBuffer, GameState.scores[1]);
		ByteStrings.appendChar(textBuffer, (byte) ' ');
		TextRenderer.drawString(g, textBuffer, 0, font.lineHeight / 2, scoreboardRect, font);
		ByteStrings.appendChar(textBuffer, (byte) ' ');
		// The clock text restarts here with byte 13. Minutes are padded with a space and seconds
		// with a zero, so 5 minutes 7 seconds gives " 5:07" after it.
		ByteStrings.setChar(textBuffer, (byte) 13);
		if (clockMinutes < 10) ByteStrings.appendChar(textBuffer, (byte) ' ');
		ByteStrings.appendInt(textBuffer, clockMinutes);
		ByteStrings.appendChar(textBuffer, (byte) ':');
		if (clockSeconds < 10) ByteStrings.appendChar(textBuffer, (byte) '0');
		ByteStrings.appendInt(textBuffer, clockSeconds);
		TextRenderer.drawString(g, textBuffer, 0, font.lineHeight / 2, clockRect, font);
	}

	public static final void paintStatus(Graphics g) {
		g.setColor(0);
		g.setClip(shotClockRect.x, shotClockRect.y, shotClockRect.width, shotClockRect.height);
		g.fillRect(shotClockRect.x, shotClockRect.y, shotClockRect.width, shotClockRect.height);
		g.setColor(250, 250, 250);
		g.drawRect(shotClockRect.x, shotClockRect.y, shotClockRect.width - 1, shotClockRect.height - 1);
		// The shot clock is byte 13 followed by ":SS", so 7 seconds gives ":07".
		ByteStrings.setChar(textBuffer, (byte) 13);
		ByteStrings.appendChar(textBuffer, (byte) ':');
		if (shotClockSeconds < 10) ByteStrings.appendChar(textBuffer, (byte) '0');
		ByteStrings.appendInt(textBuffer, shotClockSeconds);
		TextRenderer.drawString(g, textBuffer, 0, font.lineHeight / 2 - 1, shotClockRect, font);
		// With the meter full (level 3), blinkOn flips every third paint; at any other level the
		// meter stays shown.
		if (GameState.specialMeter == 3) {
			if (blinkTimer == 0) {
				blinkTimer = 3;
				blinkOn = !blinkOn;
			}
			blinkTimer--;
		} else {
			blinkOn = true;
		}
		if (blinkOn) {
			int x = MainCanvas.width - 19;
			int y = MainCanvas.height - 20;
			g.setClip(x, y, 20, 18);
			g.drawImage(meterImage, x, y, Graphics.TOP | Graphics.LEFT);
			// The second draw shifts the image 19 pixels left so its filled half lands over the
			// empty one. The clip reveals the bottom 6 rows at level 1, 12 rows at level 2, and
			// all 18 at level 3.
			if (GameState.specialMeter == 1) {
				g.setClip(x, y + 12, 18, 6);
				g.drawImage(meterImage, x - 19, y, Graphics.TOP | Graphics.LEFT);
			} else if (GameState.specialMeter == 2) {
				g.setClip(x, y + 6, 18, 12);
				g.drawImage(meterImage, x - 19, y, Graphics.TOP | Graphics.LEFT);
			} else if (GameState.specialMeter == 3) {
				g.drawImage(meterImage, x - 19, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (GameState.specialMeter == 3) {
			// clipRect is created here if initScreen has not run.
			if (clipRect == null) clipRect = new Rect();
			clipRect.setBounds(MainCanvas.width - 14, MainCanvas.height - 22, 16, 16);
			TextRenderer.drawString(g, hashText, 0, font.lineHeight / 2, clipRect, font);
		}
		// The soft-key image is loaded once and then cached. Any exception while loading or
		// drawing skips the rest of this label and leaves what is already painted.
		Rect infoRect = new Rect(0, 207, 176, 14);
		try {
			if (softKeyImage == null) softKeyImage = Assets.loadImage(2, 27);
			g.setColor(0);
			g.setClip(0, 206, 60, 14);
			g.drawImage(softKeyImage, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
			byte[] infoStr = MenuScreen.getStringBytes((byte) 119);
			TextRenderer.drawString(g, infoStr, 2, 1, infoRect, MenuScreen.highlightStyle);
		} catch (Exception e) {
		}
	}
}
