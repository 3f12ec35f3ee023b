/*
 * Unit tests on MapObject, RecordSet and SpriteSheet built by hand, with byte streams written to
 * match each reader's layout. Renderer.frameTime is static and is set by one test, because
 * MapObject.update reads it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import unity.RecordSet;

/**
 * The rules that the map and the high-score table rest on, without the emulator.
 */
public class RulesTest {

	@Test
	public void aHitObjectLeavesAlongTheLineAtTwiceTheSpeedOnIt() {
		MapObject straight = new MapObject(10000, 0);
		// Object at (10000, 0), car at the origin moving (50000, 0): the object leaves along the x
		// axis at 100000.
		straight.applyImpulse(new int[] { 0, 0 }, new int[] { 50000, 0 });
		assertEquals(100000, straight.velocityX);
		assertEquals(0, straight.velocityY);
		assertFalse(straight.bounced);

		MapObject diagonal = new MapObject(10000, 10000);
		// At 45 degrees the speed along the line is 50000 divided by the square root of 2;
		// doubled, that gives 50000 on each axis, and the tolerance of 100 covers fixed-point
		// rounding.
		diagonal.applyImpulse(new int[] { 0, 0 }, new int[] { 50000, 0 });
		assertEquals(50000, diagonal.velocityX, 100);
		assertEquals(diagonal.velocityX, diagonal.velocityY);
		assertTrue(diagonal.bounced);

		MapObject same = new MapObject(0, 0);
		// With no line between the car and the object, the expected velocity is 0.
		same.applyImpulse(new int[] { 0, 0 }, new int[] { 50000, 0 });
		assertEquals(0, same.velocityX);
	}

	@Test
	public void nearIsASquareOfTheRadiusAndNeverWhenHidden() {
		MapObject o = new MapObject(0, 0);
		// (20000, -20000) is a corner of the square and counts as near; one unit beyond it on an
		// axis does not.
		assertTrue(o.isNear(new int[] { 20000, -20000 }));
		assertFalse(o.isNear(new int[] { 20001, 0 }));
		o.setHidden(true);
		assertFalse(o.isNear(new int[] { 0, 0 }));
	}

	/**
	 * Plays a two-frame animation for three steps, one more than its length, so the end of the
	 * animation is reached.
	 */
	static MapObject hitAndPlayOut(int mode, int kind) {
		MapObject o = new MapObject(0, 0);
		o.mode = mode;
		o.startAnimation(new int[] { 1, 2 }, kind);
		o.setHidden(true);
		for (int i = 0; i < 3; i++) {
			o.update();
			o.advanceFrame();
		}
		return o;
	}

	@Test
	public void afterItsAnimationAHiddenObjectGoesOrComesBackByModeAndKind() {
		// At 50 ms a frame, a velocity of 1000 a second moves the object 50 units, and update then
		// cuts the velocity to 900.
		Renderer.frameTime = 50;
		MapObject moving = new MapObject(0, 0);
		moving.velocityX = 1000;
		moving.update();
		assertEquals(50, moving.posX);
		assertEquals(900, moving.velocityX);

		assertFalse(hitAndPlayOut(0, 1).active);
		assertFalse(hitAndPlayOut(1, 4).active);
		// Mode 1 with kind 1 comes back visible on frame 2, the last animation frame; mode 0, and
		// mode 1 with kind 4, are gone.
		MapObject back = hitAndPlayOut(1, 1);
		assertTrue(back.active);
		assertFalse(back.hidden);
		assertEquals(2, back.frame);
	}

	/**
	 * Announces count rows but writes only written of them, so a smaller written gives a stream
	 * that ends early; each row's value is 100 - i.
	 */
	static DataInputStream records(int count, int written) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("highscores");
		out.writeInt(1);
		out.writeInt(count);
		out.writeInt(0);
		out.writeInt(count);
		for (int i = 0; i < written; i++) {
			out.writeInt(i + 1);
			out.writeUTF("user" + i);
			out.writeInt(100 - i);
			out.writeUTF("");
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void aRecordSetGrowsAsItReadsAndFailsOnABrokenStream() throws IOException {
		RecordSet set = new RecordSet();
		assertEquals(10, set.read(records(10, 10)));
		assertEquals(10, set.count);
		assertEquals("user0", set.labels[0]);
		// Row 9 holds 100 - 9 = 91.
		assertEquals(91, set.values[9]);

		// A stream that ends early gives -1 but keeps the 3 rows it read; a negative count also
		// gives -1.
		assertEquals(-1, set.read(records(5, 3)));
		assertEquals(3, set.count);
		assertEquals(-1, set.read(records(-1, 0)));
	}

	@Test
	public void aFlippedFrameIsMirroredAboutItsPosition() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeByte(0);
		// Image 0, rectangle at (4, 5) of size 14 by 6, offset (-12, -16).
		for (int value : new int[] { 4, 5, 14, 6, -12, -16 }) {
			out.writeShort(value);
		}
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(14, sheet.getWidth(0));
		assertEquals(-12, sheet.getOffsetX(0, 0, false));
		// Flipped: -(-12) - 14 = -2, so the frame spans -2 to 12 where it spanned -12 to 2,
		// mirrored about the position.
		assertEquals(-2, sheet.getOffsetX(0, 0, true));
		assertEquals(-16, sheet.getOffsetY(0, 0));
	}

}
