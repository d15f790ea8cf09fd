/*
 * Runs under Robolectric with native graphics, so drawable resources are really decoded. One test
 * checks ColorTool's per-channel tolerance. The other checks how BitmapManager picks a
 * power-of-two sample size for the requested size.
 */
package com.lanvavel.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.res.Resources;

import lanvavel.dreamof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

	@Test
	public void colourMatchAllowsTheToleranceOnEachChannel() {
		ColorTool tool = new ColorTool();
		// Each channel of (230, 25, 25) differs from red by exactly 25, so the tolerance is
		// inclusive.
		assertTrue(tool.closeMatch(Color.RED, Color.rgb(230, 25, 25), 25));
		// Red is off by 26 here, one past the tolerance.
		assertFalse(tool.closeMatch(Color.RED, Color.rgb(229, 0, 0), 25));
		// Only green differs, by 26, and that alone is enough to fail.
		assertFalse(tool.closeMatch(Color.BLUE, Color.rgb(0, 26, 255), 25));
		assertFalse(tool.closeMatch(Color.YELLOW, Color.GREEN, 25));
	}

	@Test
	public void bitmapsAreSampledByPowersOfTwoWithoutGoingUnderTheRequestedSize() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		BitmapManager manager = new BitmapManager();

		// The image decodes 1024 wide at full size, so a 512 request gives a sample of 2.
		Bitmap half = manager.decodeSampledBitmapFromResource(res, R.drawable.nathaniel_normal, 512, 362);
		assertEquals(512, half.getWidth());
		assertEquals(362, half.getHeight());

		// A sample of 4 gives 256, which is at least 200. A sample of 8 would give 128, under the
		// request, so 4 is kept.
		Bitmap quarter = manager.decodeSampledBitmapFromResource(res, R.drawable.nathaniel_normal, 200, 150);
		assertEquals(256, quarter.getWidth());

		// Halving to 512 would go under the 800 requested, so the image stays at full size.
		Bitmap whole = manager.decodeSampledBitmapFromResource(res, R.drawable.nathaniel_normal, 800, 362);
		assertEquals(1024, whole.getWidth());
	}
}
