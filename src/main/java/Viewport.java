/*
 * Runs the game loop on its own thread and switches among the garage, map and scores screens.
 * start shows the garage before the loop thread begins, so CarUpgrades is loaded before the first
 * frame. Each frame stores the elapsed time in Renderer.frameTime, moves the car and objects in
 * tick (on the map only), and asks for a repaint. show, tick, paint and the key handlers all lock
 * the viewport, so a screen switch never lands in the middle of a frame. The scores screen talks
 * to the high-score server on a separate thread, which hands back its results under the same lock.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unity.GameServer;
import unity.HighScoreClient;
import unity.RecordSet;

/**
 * The game's canvas and its loop. It holds three screens: the garage, the map and the high scores.
 * '0' goes on to the next screen.
 */
public class Viewport extends Canvas implements Runnable {

	/**
	 * Renderer.open reads every resource through this class, so GameMidlet sets it before
	 * Renderer.init loads the texts.
	 */
	static Class resources;

	/**
	 * keyPressed steps through screens as (screen + 1) % 3, so these values also fix the order:
	 * garage, map, scores, garage.
	 */
	static final int GARAGE = 0;
	static final int MAP = 1;
	static final int SCORES = 2;

	/**
	 * Target frame length: run sleeps whatever is left of it after tick and repaint.
	 */
	static final int FRAME_MS = 50;
	/**
	 * World units in one screen pixel: a MapObject's radius of 20000 is 20 pixels.
	 */
	static final int SCALE = 1000;

	// Text entries in Renderer.texts.
	static final int TEXT_INSTALL = 0, TEXT_REMOVE = 1, TEXT_HITS = 2, TEXT_SCORE = 3, TEXT_SENDING = 4,
			TEXT_UNREACHABLE = 5, TEXT_BEST = 6, TEXT_RANK = 7;

	// Each object's place, mode and the kind that it is hit with.
	static final int[][] PLACES = { { 70000, 0, 0, 0 }, { -70000, 0, 0, 0 }, { 0, 70000, 1, 4 },
			{ 0, -70000, 1, 4 }, { 70000, 70000, 1, 1 }, { -70000, -70000, 1, 1 } };

	/**
	 * The world point drawn at the screen centre; tick sets it to the car's position each frame,
	 * so the car stays centred.
	 */
	static int cameraX;
	static int cameraY;

	/**
	 * Written by destroyApp and read by the loop thread, hence volatile.
	 */
	volatile boolean running;
	/**
	 * Stays -1 until start calls show(GARAGE).
	 */
	int screen = -1;

	/**
	 * Garage cursor: slot is kept in 0..3 by garageKey, and slot 0 holds the cars.
	 */
	int slot;
	int item;

	/**
	 * World units, and world units per second for the velocity.
	 */
	int[] carPosition = new int[2];
	int[] carVelocity = new int[2];
	/**
	 * Each is -1, 0 or 1, set by steer.
	 */
	int steerX;
	int steerY;
	MapObject[] objects;
	int hits;

	int score;
	String message;
	String playerLine;
	RecordSet table;

	/**
	 * Example: with the camera at (70000, 0), the point (90000, 0) maps to 20 pixels right of the
	 * centre; the division truncates toward zero.
	 */
	static int[] toScreen(int x, int y) {
		return new int[] { (x - cameraX) / SCALE + Renderer.screenWidth / 2,
				(y - cameraY) / SCALE + Renderer.screenHeight / 2 };
	}

	void start() {
		running = true;
		show(GARAGE);
		new Thread(this).start();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// Measured from the start of one frame to the start of the next, so it includes the
			// sleep; tick multiplies by it, so movement follows real time.
			Renderer.frameTime = (int) (now - last);
			last = now;
			tick();
			repaint();
			// When tick and repaint use up the whole 50 ms, the loop still sleeps 1 ms instead of
			// spinning.
			long spare = FRAME_MS - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(spare > 0 ? spare : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	synchronized void show(int next) {
		if (next == SCORES) {
			// Parts are unloaded only on the way to the scores screen, which draws no car; the
			// garage and map branches load them again.
			CarUpgrades.unload();
		}
		screen = next;
		if (next == GARAGE) {
			CarUpgrades.loadParts();
			CarUpgrades.select(slot, item);
		} else if (next == MAP) {
			// The installed car, with its installed parts, and the parts sheet for the objects.
			CarUpgrades.loadParts();
			CarUpgrades.select(0, CarUpgrades.installedLevels[0]);
			// Each visit to the map starts over: car at the origin, no steering, no hits, and
			// fresh objects.
			carPosition[0] = carPosition[1] = 0;
			steerX = steerY = hits = 0;
			objects = new MapObject[PLACES.length];
			for (int i = 0; i < objects.length; i++) {
				objects[i] = new MapObject(PLACES[i][0], PLACES[i][1]);
				objects[i].mode = PLACES[i][2];
				objects[i].kind = PLACES[i][3];
				// Objects 0 to 5 start on frames 4 to 9 of the parts sheet.
				objects[i].frame = 4 + i;
			}
		} else {
			score = hits;
			message = Renderer.texts[TEXT_SENDING];
			playerLine = null;
			table = null;
			// The network calls run off the key handler's thread, which holds the viewport lock.
			new Thread() {
				public void run() {
					sendScore(score);
				}
			}.start();
		}
	}

	/**
	 * Sends the score, then reads the player's best and the table.
	 */
	void sendScore(int score) {
		String user = GameServer.midlet.getAppProperty("UNITYUSERID");
		StringBuffer reply = new StringBuffer();
		int rank = HighScoreClient.addHighScore(score, user, "", reply);
		StringBuffer bestRank = new StringBuffer();
		int best = HighScoreClient.lookupUserProp(user, bestRank);
		DataInputStream in = HighScoreClient.getHighScore(10, 0, user);
		RecordSet records = new RecordSet();
		// The table counts as read only if a stream came back and RecordSet.read did not return a
		// negative value.
		boolean read = in != null && records.read(in) >= 0;
		// All three fields are set under one lock, so paint never shows a message from one reply
		// with a table from another.
		synchronized (this) {
			// Shows the server's reply text, such as "0 is number 2", only when both the add and
			// the table read worked.
			message = rank == -1 || !read ? Renderer.texts[TEXT_UNREACHABLE] : reply.toString();
			if (bestRank.length() > 0) {
				playerLine = Renderer.texts[TEXT_BEST] + ": " + best + "  " + Renderer.texts[TEXT_RANK] + " " + bestRank;
			}
			table = read ? records : null;
		}
	}

	synchronized void tick() {
		if (screen != MAP) {
			return;
		}
		// Example: an installed value of 40 gives 80000 units a second, so a 50 ms frame moves the
		// car 4000 units, which is 4 pixels.
		int speed = 40000 + 1000 * CarUpgrades.getInstalledValue();
		carVelocity[0] = steerX * speed;
		carVelocity[1] = steerY * speed;
		carPosition[0] += carVelocity[0] * Renderer.getFrameTime() / 1000;
		carPosition[1] += carVelocity[1] * Renderer.getFrameTime() / 1000;
		cameraX = carPosition[0];
		cameraY = carPosition[1];
		for (int i = 0; i < objects.length; i++) {
			MapObject o = objects[i];
			if (o.active) {
				if (o.isNear(carPosition)) {
					o.applyImpulse(carPosition, carVelocity);
					o.startAnimation(new int[] { 1, 2, 3, o.frame }, o.kind);
					// Once hidden, an object is no longer near, so it is hit once and then plays
					// its animation.
					o.setHidden(true);
					hits++;
				}
				// Runs for every active object, hit or not; the object's mode then decides whether
				// it disappears or comes back after its animation.
				o.update();
				o.advanceFrame();
			}
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		// '0' is checked first, so it changes screens from any screen.
		if (keyCode == KEY_NUM0) {
			show((screen + 1) % 3);
		} else if (screen == GARAGE && keyCode == KEY_STAR) {
			CarUpgrades.resetAll();
			// Reselects the current slot and item so the preview matches the reset state.
			CarUpgrades.select(slot, item);
		} else if (screen == GARAGE) {
			garageKey(getGameAction(keyCode));
		} else if (screen == MAP) {
			steer(getGameAction(keyCode), 1);
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		// Releasing a direction clears its whole axis: letting go of LEFT sets steerX to 0 even if
		// RIGHT is still held.
		if (screen == MAP && keyCode != KEY_NUM0) {
			steer(getGameAction(keyCode), 0);
		}
	}

	private void steer(int action, int on) {
		if (action == LEFT || action == RIGHT) {
			steerX = action == LEFT ? -on : on;
		} else if (action == UP || action == DOWN) {
			steerY = action == UP ? -on : on;
		}
	}

	/**
	 * FIRE buys when the cost is 0 or more; otherwise -1 installs an owned item and -2 removes it,
	 * the same codes that paint shows as the install and remove texts.
	 */
	private void garageKey(int action) {
		if (action == FIRE) {
			int cost = CarUpgrades.getUpgradeCost();
			if (cost >= 0) {
				CarUpgrades.buySelected();
			} else {
				CarUpgrades.setSlotInstalled(cost == -1);
			}
			return;
		}
		if (action == UP || action == DOWN) {
			slot = Math.min(3, Math.max(0, slot + (action == UP ? -1 : 1)));
			// Moving to another slot puts the cursor on that slot's installed item.
			item = CarUpgrades.installedLevels[slot];
		} else if (action == LEFT || action == RIGHT) {
			// Cars 0 to 5; parts 0 (the empty choice) to the slot's count.
			int items = CarUpgrades.itemCosts[slot].length + (slot == 0 ? 0 : 1);
			// Adding items - 1 steps left without going negative: with 3 choices, LEFT from 0
			// gives 2.
			item = (item + (action == LEFT ? items - 1 : 1)) % items;
		} else {
			return;
		}
		CarUpgrades.select(slot, item);
	}

	protected synchronized void paint(Graphics g) {
		int w = Renderer.screenWidth;
		int h = Renderer.screenHeight;
		Renderer.setClip(g, 0, 0, w, h);
		if (screen == GARAGE) {
			g.setColor(0xC0C0C0);
			g.fillRect(0, 0, w, h);
			CarUpgrades.drawItems(g, w / 2, h / 4);
			CarUpgrades.drawSelection(g, w / 2, h / 2 + 10);
			CarUpgrades.drawPriceBar(g, 4, h - 4);
			int cost = CarUpgrades.getUpgradeCost();
			String price = cost == -1 ? Renderer.texts[TEXT_INSTALL]
					: cost == -2 ? Renderer.texts[TEXT_REMOVE] : String.valueOf(cost);
			Renderer.drawText(g, price, w / 2 - 30, h / 2 + 24);
		} else if (screen == MAP) {
			g.setColor(0x60A060);
			g.fillRect(0, 0, w, h);
			for (int i = 0; i < objects.length; i++) {
				if (objects[i].active) {
					// Objects are drawn first, then the car on top of them at its screen position.
					objects[i].draw(g, CarUpgrades.partsSheet);
				}
			}
			int[] car = toScreen(carPosition[0], carPosition[1]);
			CarUpgrades.drawItems(g, car[0], car[1]);
			Renderer.drawText(g, Renderer.texts[TEXT_HITS] + ": " + hits, 2, 2);
		} else {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, w, h);
			int y = 2;
			Renderer.drawText(g, Renderer.texts[TEXT_SCORE] + ": " + score, 2, y);
			Renderer.drawText(g, message, 2, y += Renderer.lineHeight);
			if (playerLine != null) {
				Renderer.drawText(g, playerLine, 2, y += Renderer.lineHeight);
			}
			// A null table gives no rows; each row moves down by one line height.
			for (int i = 0; table != null && i < table.count; i++) {
				Renderer.drawText(g, table.ids[i] + ". " + table.labels[i] + "  " + table.values[i], 2,
						y += Renderer.lineHeight);
			}
		}
	}

}
