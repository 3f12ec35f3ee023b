/*
 * Launches the stub server as a child JVM on port 18080 and the MIDlet in a headless emulator,
 * then plays the game by key presses and checks both its state and the pixels it paints. Every
 * test shares the one running game and server, so each starts from the screen and the data the
 * previous test left behind.
 */
import static org.junit.Assert.*;

import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unity.GameServer;

/**
 * The game as the host runs it: the real GameMidlet in the emulator, with the high-score stand-in.
 * The tests run in name order, as a player goes from screen to screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * Shared by all tests and set once in start.
	 */
	static Process server;
	static Viewport viewport;

	@BeforeClass
	public static void start() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighScoreServer.java", "18080")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The system class loader is the one the test's own references to Viewport and CarUpgrades
		// use, so the game and the test see the same static fields.
		org.microemu.app.Headless.main(new String[] { "--propertiesjad", "game.jad", "--appclassloader", "system", "GameMidlet" });
		// startApp makes the viewport the current displayable; the test waits up to 10 seconds for
		// it.
		for (int i = 0; i < 100 && viewport == null; i++) {
			Thread.sleep(100);
			viewport = (Viewport) Display.getDisplay(GameServer.midlet).getCurrent();
		}
		// Waits up to 10 seconds for the server to accept a connection and returns at the first
		// success; if it never does, setup ends without error and the score tests fail later.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("localhost", 18080).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static void press(int action) {
		// KEY_NUM0 and KEY_STAR are already key codes; any other argument is a game action mapped
		// to its key code.
		int key = action == Canvas.KEY_NUM0 || action == Canvas.KEY_STAR ? action : viewport.getKeyCode(action);
		// Pressing and then releasing at once means steering on the map is set and cleared
		// straight away, which is why test2 holds RIGHT by calling keyPressed directly.
		viewport.keyPressed(key);
		viewport.keyReleased(key);
	}

	static int pixel(int x, int y) {
		Image image = Image.createImage(Renderer.screenWidth, Renderer.screenHeight);
		// Paints a frame on the test thread into an off-screen image; paint is synchronized, so
		// this cannot overlap a tick.
		viewport.paint(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb[y * image.getWidth() + x] & 0xFFFFFF;
	}

	static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times 50 ms, 10 seconds, then asserts once more.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(what, done.getAsBoolean());
	}

	@Test
	public void test1GarageBuysInstallsRemovesAndResets() throws Exception {
		assertEquals(Viewport.GARAGE, viewport.screen);
		waitFor("the loop runs", () -> Renderer.getFrameTime() > 0);
		// A point 10 pixels left of where the garage draws the car.
		int bodyX = Renderer.screenWidth / 2 - 10, bodyY = Renderer.screenHeight / 4;
		assertEquals(0xD02020, pixel(bodyX, bodyY));

		// RIGHT previews the next car, which costs 100; FIRE buys and installs it, and its cost
		// becomes -1 (install).
		press(Canvas.RIGHT);
		assertEquals("the blue car is previewed", 0x2040D0, pixel(bodyX, bodyY));
		assertEquals(100, CarUpgrades.getUpgradeCost());
		press(Canvas.FIRE);
		assertEquals(1, CarUpgrades.installedLevels[0]);
		assertEquals(-1, CarUpgrades.getUpgradeCost());

		// Slot 3, item 2 is the last part: frame 10, drawn left of the body.
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		// Three DOWNs move from slot 0 to slot 3, and LEFT wraps item 0 round to the last part.
		press(Canvas.LEFT);
		assertEquals(2000, CarUpgrades.getUpgradeCost());
		int partX = Renderer.screenWidth / 2 - 23;
		assertEquals("the selected part is shown", 0x800000, pixel(partX, bodyY));
		press(Canvas.FIRE);
		assertEquals(2, CarUpgrades.installedLevels[3]);
		assertEquals(40, CarUpgrades.getInstalledValue());

		// RIGHT wraps from 2 back to 0, the empty choice, whose cost -2 means remove.
		press(Canvas.RIGHT);
		assertEquals(-2, CarUpgrades.getUpgradeCost());
		assertEquals("the empty choice hides the part", 0xC0C0C0, pixel(partX, bodyY));
		press(Canvas.FIRE);
		assertEquals(0, CarUpgrades.installedLevels[3]);
		// The part is now owned, so coming back to it offers install (-1) with no price.
		press(Canvas.LEFT);
		assertEquals(-1, CarUpgrades.getUpgradeCost());
		press(Canvas.FIRE);
		assertEquals(2, CarUpgrades.installedLevels[3]);

		// The reset drops ownership too, so the part costs 2000 again.
		press(Canvas.KEY_STAR);
		assertEquals(0, CarUpgrades.installedLevels[0]);
		assertEquals(0, CarUpgrades.installedLevels[3]);
		assertEquals(2000, CarUpgrades.getUpgradeCost());
		assertEquals("the first car is installed again", 0xD02020, pixel(bodyX, bodyY));
	}

	@Test
	public void test2MapKnocksObjectsAway() throws Exception {
		press(Canvas.KEY_NUM0);
		assertEquals(Viewport.MAP, viewport.screen);
		// Object 0 sits at (70000, 0), straight to the right of the car's start.
		MapObject target = viewport.objects[0];
		viewport.keyPressed(viewport.getKeyCode(Canvas.RIGHT));
		waitFor("the car hits the object on its right", () -> viewport.hits > 0);
		viewport.keyReleased(viewport.getKeyCode(Canvas.RIGHT));
		// Either the object is still moving right, or it has already moved past its start.
		assertTrue("knocked to the right", target.velocityX > 0 || target.posX > 70000);
		waitFor("a mode 0 object is gone after its animation", () -> !target.active);
	}

	@Test
	public void test3ScoresListBestFirst() throws Exception {
		// The hits from test2, sent as the first score.
		int first = viewport.hits;
		press(Canvas.KEY_NUM0);
		waitFor("the table arrives", () -> viewport.table != null);
		// Garage, then map (which sets hits to 0, with no steering), then scores, which sends a
		// score of 0.
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		waitFor("the second table arrives", () -> viewport.table != null);
		assertEquals(2, viewport.table.count);
		assertEquals(first, viewport.table.values[0]);
		assertEquals(0, viewport.table.values[1]);
		// Both scores carry the same user; the lookup finds that user's first and best entry, at
		// rank 1.
		assertEquals("player", viewport.table.labels[0]);
		assertEquals(Renderer.texts[Viewport.TEXT_BEST] + ": " + first + "  " + Renderer.texts[Viewport.TEXT_RANK] + " 1",
				viewport.playerLine);
		// The 0 ranks after the earlier score, so the stub's reply names place 2.
		assertEquals("0 is number 2", viewport.message);
	}

	@Test
	public void test4ScoresSayWhenTheServerIsGone() throws Exception {
		// Waits for the process to exit, so later connections fail.
		server.destroy();
		server.waitFor();
		// From scores to garage, to map, then back to scores, which sends again.
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		press(Canvas.KEY_NUM0);
		waitFor("the screen says so", () -> Renderer.texts[Viewport.TEXT_UNREACHABLE].equals(viewport.message));
		assertNull(viewport.table);
		press(Canvas.KEY_NUM0);
		assertEquals(Viewport.GARAGE, viewport.screen);
	}

}
