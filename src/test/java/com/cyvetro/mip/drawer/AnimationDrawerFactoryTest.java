/*
 * Checks the timing of a single animation drawer and how the factory admits and retires drawers.
 * The recording subclass counts draw calls and keeps every progress value handed to runProgess.
 * This lets the tests read what runStep and drawAll did without inspecting pixels.
 */
package com.cyvetro.mip.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimationDrawerFactoryTest {

	private static class RecordingDrawer extends AnimationDrawer {
		final List<Float> steps = new ArrayList<>();
		int draws;

		RecordingDrawer(long duration, long startTime) {
			super(duration, startTime);
		}

		@Override
		public void draw(Canvas c) {
			draws++;
		}

		@Override
		public void runProgess(float p) {
			steps.add(p);
		}
	}

	@Test
	public void progressWaitsForStartAndEndsAtOne() {
		// A step at the start time itself produces no progress. A step far past the end holds
		// progress at 1 rather than beyond it, and it marks the drawer ended.
		RecordingDrawer drawer = new RecordingDrawer(400, 100);
		drawer.runStep(100);
		assertTrue(drawer.steps.isEmpty());
		drawer.runStep(200);
		assertEquals(0.5f, drawer.steps.get(0), 0.0001f);
		drawer.runStep(1000);
		assertEquals(1f, drawer.steps.get(1), 0.0001f);
		assertTrue(drawer.isEnd());
	}

	@Test
	public void addingRefusesDuplicatesAndPastTheMaximum() {
		AnimationDrawerFactory factory = new AnimationDrawerFactory(10, 1);
		RecordingDrawer first = new RecordingDrawer(100, 0);
		assertTrue(factory.addAnimationDrawer(first));
		// The same instance is refused a second time.
		assertFalse(factory.addAnimationDrawer(first));
		// With 1 as the factory's second argument, the indexed add is still accepted while a
		// drawer is already held. The plain add after it is refused.
		assertTrue(factory.addAnimationDrawer(new RecordingDrawer(100, 0), 0));
		assertFalse(factory.addAnimationDrawer(new RecordingDrawer(100, 0)));
	}

	@Test
	public void drawAllDrawsAnEndedDrawerOnceMoreThenDropsIt() {
		AnimationDrawerFactory factory = new AnimationDrawerFactory(10, 5);
		RecordingDrawer drawer = new RecordingDrawer(100, 0);
		factory.addAnimationDrawer(drawer);
		// Running to 500 ends the drawer before any draw. The first drawAll still draws it once,
		// and the second finds it removed, so draws stays at 1.
		drawer.runStep(500);
		Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		factory.drawAll(canvas);
		factory.drawAll(canvas);
		assertEquals(1, drawer.draws);
	}
}
