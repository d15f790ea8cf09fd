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

	private static final String SKU_NATHANIEL_NAKED = "lanvavel_dreamof_nathaniel_naked";
	private static final String SKU_CASTIEL_NAKED = "lanvavel_dreamof_castiel_naked";

	@After
	public void forgetPurchases() {
		IabHelper.setBoughtForTest(SKU_NATHANIEL_NAKED, false);
		IabHelper.setBoughtForTest(SKU_CASTIEL_NAKED, false);
	}

	/** Starts the launcher activity as the launcher does and lets the billing answers arrive. */
	private ActivityController<MenuActivity> startMenu() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, launch).setup();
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
		return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private static int imageOf(MenuActivity menu, int id) {
		return shadowOf(((ImageButton) menu.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void click(MenuActivity menu, int id) {
		menu.findViewById(id).performClick();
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
}
