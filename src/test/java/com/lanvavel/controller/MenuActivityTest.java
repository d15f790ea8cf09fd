/*
 * Robolectric tests of the launcher menu. startMenu resolves the package's launch intent, checks
 * that it opens MenuActivity, sets the activity up and idles so the billing answers arrive.
 * IabHelper.setBoughtForTest marks products as bought in static state, which is why every test
 * clears the marks afterwards. The tests step through the six character versions, buy a locked
 * version with and without a purchase, restore purchases at start, open the settings and start a
 * character with the sleep button; unlocks are saved in the activity's own preferences.
 */
package com.lanvavel.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavel.utils.IabHelper;

import lanvavel.dreamof.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * Product ids of the two locked versions used here.
	 */
	private static final String SKU_NATHANIEL_NAKED = "lanvavel_dreamof_nathaniel_naked";
	private static final String SKU_CASTIEL_NAKED = "lanvavel_dreamof_castiel_naked";

	@After
	public void forgetPurchases() {
		// The marks are static, so a mark left set would unlock versions in later tests.
		IabHelper.setBoughtForTest(SKU_NATHANIEL_NAKED, false);
		IabHelper.setBoughtForTest(SKU_CASTIEL_NAKED, false);
	}

	/** Starts the launcher activity as the launcher does and lets the billing answers arrive. */
	private ActivityController<MenuActivity> startMenu() {
		Context context = RuntimeEnvironment.getApplication();
		// Asserting the launch intent's component shows MenuActivity is the launcher entry, not
		// only that it can be built.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, launch).setup();
		// Lets the posted billing answers reach the menu before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String name(MenuActivity menu) {
		return ((TextView) menu.findViewById(R.id.character_name)).getText().toString();
	}

	private static boolean shown(MenuActivity menu, int id) {
		return menu.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int thumbnail(MenuActivity menu) {
		ImageView image = (ImageView) menu.findViewById(R.id.characters);
		// The thumbnail must be a BitmapDrawable; its shadow bitmap gives the resource id it came
		// from.
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private static int imageOf(MenuActivity menu, int id) {
		// The drawable's shadow gives the resource it was loaded from, so the button's current
		// image can be compared by id.
		return shadowOf(((ImageButton) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void click(MenuActivity menu, int id) {
		menu.findViewById(id).performClick();
		// Runs what the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensOnNathanielWithPlayShownAndBuyHidden() {
		MenuActivity menu = startMenu().get();

		assertEquals("Nathaniel", name(menu));
		assertEquals(R.drawable.nathaniel_thumbnail, thumbnail(menu));
		assertTrue(shown(menu, R.id.sleep));
		assertFalse(shown(menu, R.id.buy));
		assertFalse(shown(menu, R.id.text_buy_button));
		assertTrue(((ImageView) menu.findViewById(R.id.background_image)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void arrowsStepThroughEveryVersionAndBackRound() {
		MenuActivity menu = startMenu().get();
		// The names shown after each press of the right arrow starting from Nathaniel: three
		// characters, each then shirtless, wrapping back to the first.
		String[] names = { "Nathaniel (torse nu)", "Castiel", "Castiel (torse nu)", "Lysandre", "Lysandre (torse nu)", "Nathaniel" };
		int[] thumbnails = { R.drawable.nathaniel_thumbnail, R.drawable.castiel_thumbnail, R.drawable.castiel_thumbnail,
				R.drawable.lysandre_thumbnail, R.drawable.lysandre_thumbnail, R.drawable.nathaniel_thumbnail };
		for (int i = 0; i < names.length; i++) {
			click(menu, R.id.right);
			assertEquals(names[i], name(menu));
			assertEquals(thumbnails[i], thumbnail(menu));
			// Shirtless versions are locked here: buy button and price are shown and the sleep
			// button is hidden.
			boolean locked = names[i].endsWith("(torse nu)");
			assertEquals(locked, shown(menu, R.id.buy));
			assertEquals(locked, shown(menu, R.id.text_buy_button));
			assertEquals(!locked, shown(menu, R.id.sleep));
			if (locked) {
				assertEquals("0.89€", ((TextView) menu.findViewById(R.id.text_buy_button)).getText().toString());
			}
		}
		// Walks back from index 4 to 0; one more press of the left arrow from the first shirtless
		// version reaches Nathaniel.
		for (int i = names.length - 2; i >= 0; i--) {
			click(menu, R.id.left);
			assertEquals(names[i], name(menu));
		}
		click(menu, R.id.left);
		assertEquals("Nathaniel", name(menu));
	}

	@Test
	public void buyingUnpaidUnlocksNothing() {
		MenuActivity menu = startMenu().get();
		// One step right selects Nathaniel shirtless.
		click(menu, R.id.right);
		// Clears the log so only messages from the purchase are checked.
		ShadowLog.clear();

		click(menu, R.id.buy);

		assertTrue(shown(menu, R.id.buy));
		assertFalse(shown(menu, R.id.sleep));
		assertFalse(menu.getPreferences(Context.MODE_PRIVATE).getBoolean("nathanielNakedUnlock", false));
		// No sendTransaction message under the EasyTracker tag, so nothing was reported.
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().noneMatch(log -> log.msg.startsWith("sendTransaction")));
	}

	@Test
	public void buyingWhenBoughtUnlocksSavesAndSendsTheTransaction() {
		MenuActivity menu = startMenu().get();
		click(menu, R.id.right);
		// Marked bought after the menu has started, so only the buy click can pick it up.
		IabHelper.setBoughtForTest(SKU_NATHANIEL_NAKED, true);

		click(menu, R.id.buy);

		assertFalse(shown(menu, R.id.buy));
		assertTrue(shown(menu, R.id.sleep));
		assertTrue(menu.getPreferences(Context.MODE_PRIVATE).getBoolean("nathanielNakedUnlock", false));
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream()
				.anyMatch(log -> log.msg.startsWith("sendTransaction") && log.msg.contains(SKU_NATHANIEL_NAKED)));

		// With the mark cleared, a new menu still shows the sleep button, so the unlock comes from
		// the saved preference.
		IabHelper.setBoughtForTest(SKU_NATHANIEL_NAKED, false);
		MenuActivity next = startMenu().get();
		click(next, R.id.right);
		assertTrue(shown(next, R.id.sleep));
	}

	@Test
	public void startRestoresPurchasesFromTheInventory() {
		// Marked before start, so the start-up inventory check is what unlocks it.
		IabHelper.setBoughtForTest(SKU_CASTIEL_NAKED, true);
		MenuActivity menu = startMenu().get();

		assertTrue(menu.getPreferences(Context.MODE_PRIVATE).getBoolean("castielNakedUnlock", false));
		// Three steps right reach Castiel shirtless.
		click(menu, R.id.right);
		click(menu, R.id.right);
		click(menu, R.id.right);
		assertEquals("Castiel (torse nu)", name(menu));
		assertTrue(shown(menu, R.id.sleep));
	}

	@Test
	public void optionButtonOpensSettingsAndComingBackResetsTheButtons() {
		ActivityController<MenuActivity> controller = startMenu();
		MenuActivity menu = controller.get();

		click(menu, R.id.settings);

		// While the settings screen starts, the button shows the loading image.
		assertEquals(R.drawable.button_loading, imageOf(menu, R.id.settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().restart().start().resume();
		// Coming back resets the button images.
		assertEquals(R.drawable.button_option, imageOf(menu, R.id.settings));
		assertEquals(R.drawable.button_default, imageOf(menu, R.id.sleep));
	}

	@Test
	public void sleepButtonPlaysWithTheShownCharacter() {
		MenuActivity menu = startMenu().get();
		// Two steps right reach Castiel in his normal version.
		click(menu, R.id.right);
		click(menu, R.id.right);

		click(menu, R.id.sleep);

		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Castiel", started.getStringExtra("characterName"));
		assertFalse(started.getBooleanExtra("isNaked", true));
	}
}
