/*
 * Character menu that cycles through three characters, each shown in a normal and a "torse nu"
 * state, and shows either a play button or a buy button with a price, depending on the model's
 * unlock flags. Naked-unlock flags are read from this activity's private preferences, then updated
 * by the billing helper's inventory query and purchase callback, which write them back. Play
 * starts MainActivity with the selected name and naked state; the settings button opens
 * SettingsActivity. The full-screen background is decoded in onStart and recycled in onStop, while
 * the thumbnail is recycled on each replacement and in onDestroy. Completed purchases are also
 * sent to analytics as transactions.
 */
package com.lanvavel.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvavel.dreamof.R;

import com.lanvavel.model.NpcModel;
import com.lanvavel.utils.BitmapManager;
import com.lanvavel.utils.IabHelper;
import com.lanvavel.utils.IabResult;
import com.lanvavel.utils.Inventory;
import com.lanvavel.utils.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class MenuActivity extends Activity {

	/***** IN-APP BILLING *****/
	private static final String SKU_NATHANIEL_NAKED 	= "lanvavel_dreamof_nathaniel_naked";
	/**
	 * Product ids passed to launchPurchaseFlow and matched against purchase and inventory results;
	 * the preference keys used alongside them are separate strings.
	 */
	private static final String SKU_CASTIEL 			= "lanvavel_dreamof_castiel_normal";
	private static final String SKU_CASTIEL_NAKED 		= "lanvavel_dreamof_castiel_naked";
	private static final String SKU_LYSANDRE 			= "lanvavel_dreamof_lysandre_normal";
	private static final String SKU_LYSANDRE_NAKED 		= "lanvavel_dreamof_lysandre_naked";

	private NpcModel nathaniel;
	private NpcModel castiel;
	private NpcModel lysandre;
	/**
	 * Order matters: cpt indexes this list, and displayImage maps the same indices 0, 1, 2 to the
	 * Nathaniel, Castiel and Lysandre thumbnails.
	 */
	private ArrayList<NpcModel> characters;
	/**
	 * Current index into characters, kept in 0..2 by the wrap-around in ImageProfileScroll.
	 */
	private int cpt = 0;

	/**
	 * Current thumbnail; recycled before being replaced and in onDestroy.
	 */
	private Bitmap bMapNpc;
	private Bitmap bmapBackground;

	private ImageButton buyButton;
	private ImageButton optionButton;
	private ImageButton playButton;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private TextView characterName;
	private TextView characterPrice;
	private ImageView image;
	private ImageView background;

	/* ------------------------------------ CLASS METHODS --------------------------------------- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		/* Instantiation des variables */
		optionButton = (ImageButton) findViewById(R.id.settings);
		playButton = (ImageButton) findViewById(R.id.sleep);
		previousButton = (ImageButton) findViewById(R.id.left);
		nextButton = (ImageButton) findViewById(R.id.right);
		buyButton = (ImageButton) findViewById(R.id.buy);
		characterName = (TextView) findViewById(R.id.character_name);
		characterPrice = (TextView) findViewById(R.id.text_buy_button);
		image = (ImageView) findViewById(R.id.characters);
		background = (ImageView) findViewById(R.id.background_image);

		/***** IN-APP BILLING *****/
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		// Setup is asynchronous; the inventory is queried only when it succeeds, otherwise the
		// preference values loaded below stay in force.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {

				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});

		/* Instantiation objet NPC */
		if (characters == null) {
			characters = new ArrayList<NpcModel>();
			SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);

			nathaniel = new NpcModel();
			nathaniel.setName("Nathaniel");
			nathaniel.setIsUnlock(true);
			// Only naked unlocks come from preferences, defaulting to false; every character's
			// normal state is marked unlocked unconditionally.
			nathaniel.setNakedUnlock(settingsPreferences.getBoolean("nathanielNakedUnlock", false));

			castiel = new NpcModel();
			castiel.setName("Castiel");
			castiel.setIsUnlock(true);
			castiel.setNakedUnlock(settingsPreferences.getBoolean("castielNakedUnlock", false));

			lysandre = new NpcModel();
			lysandre.setName("Lysandre");
			lysandre.setIsUnlock(true);
			lysandre.setNakedUnlock(settingsPreferences.getBoolean("lysandreNakedUnlock", false));

			/* Add objet in the array list */
			characters.add(nathaniel);
			characters.add(castiel);
			characters.add(lysandre);
		}

		/***** CLICKLISTENER *****/
		nextButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ImageProfileScroll(v);
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ImageProfileScroll(v);
			}
		});

		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// change le visuel
				optionButton.setImageResource(R.drawable.button_loading);

				/* Go to the option view */
				Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing SettingsActivity in the task
				// instead of stacking another one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// change le visuel
				playButton.setImageResource(R.drawable.button_loading);

				/* Go to the main view */
				Intent intent = new Intent(MenuActivity.this, MainActivity.class);
				// The name and naked state of the character at cpt are what MainActivity receives.
				intent.putExtra("characterName", characters.get(cpt).getName());
				intent.putExtra("isNaked", characters.get(cpt).isNaked());
				// REORDER_TO_FRONT brings an existing MainActivity instance forward rather than
				// creating a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The SKU depends on the name and the current state: Castiel naked gives
				// SKU_CASTIEL_NAKED, Castiel normal gives SKU_CASTIEL, and Nathaniel always uses
				// SKU_NATHANIEL_NAKED. Request code 10001 comes back through onActivityResult to
				// mHelper.
				NpcModel npc = characters.get(cpt);

				if (npc.getName().equalsIgnoreCase("Nathaniel")) {
					mHelper.launchPurchaseFlow(MenuActivity.this, SKU_NATHANIEL_NAKED, 10001, mPurchaseFinishedListener, "");
				} else if (npc.getName().equalsIgnoreCase("Castiel")) {
					if (npc.isNaked()) {
						mHelper.launchPurchaseFlow(MenuActivity.this, SKU_CASTIEL_NAKED, 10001, mPurchaseFinishedListener, "");
					} else {
						mHelper.launchPurchaseFlow(MenuActivity.this, SKU_CASTIEL, 10001, mPurchaseFinishedListener, "");
					}
				} else if (npc.getName().equalsIgnoreCase("Lysandre")) {
					if (npc.isNaked()) {
						mHelper.launchPurchaseFlow(MenuActivity.this, SKU_LYSANDRE_NAKED, 10001, mPurchaseFinishedListener, "");
					} else {
						mHelper.launchPurchaseFlow(MenuActivity.this, SKU_LYSANDRE, 10001, mPurchaseFinishedListener, "");
					}
				}
			}
		});
	}

	/***** ANALYTICS *****/
	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().setContext(this);
		EasyTracker.getInstance().activityStart(this);

		/* On charge les bitmap */
		// je remet à l'état initial des images
		playButton.setImageResource(R.drawable.button_default);
		optionButton.setImageResource(R.drawable.button_option);

		try {
			// get() makes onStart wait on the main thread until decoding finishes; onPostExecute
			// then applies the bitmap on the main thread after onStart returns.
			new GetDefaultImageBackground().execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		/* Recycle bimap */
		if (bmapBackground != null && !bmapBackground.isRecycled()) {
			bmapBackground.recycle();
			bmapBackground = null;
		}

		// Detaches the recycled bitmap so the ImageView does not keep drawing it.
		background.setImageBitmap(null);

		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/***** IN-APP BILLING *****/
		if (mHelper != null) {
			// Disposing releases the billing helper; nulling it lets the null check skip a repeat
			// dispose.
			mHelper.dispose();
			mHelper = null;
		}

		// Suppression du bitmap
		if (bMapNpc != null && !bMapNpc.isRecycled()) {
			bMapNpc.recycle();
			bMapNpc = null;
		}

		// Suppression image setter
		image.setImageBitmap(null);

		/* Suppression des variables */
		castiel = null;
		lysandre = null;
		nathaniel = null;
		characters = null;
	}

	// Reload ImageView
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		RelativeLayout.LayoutParams params;

		// Margins are proportional to measured view sizes, which are known once the window has
		// focus. Example: a 200×100 buy button puts the price label at leftMargin 130 and
		// bottomMargin 20.
		if (hasFocus) {
			// RELOAD PRICE BUTTON VALUE
			params = (RelativeLayout.LayoutParams) characterPrice.getLayoutParams();
			params.leftMargin = (int) (buyButton.getWidth() * 0.65);
			params.bottomMargin = (int) (buyButton.getHeight() * 0.2);
			characterPrice.setLayoutParams(params);

			// RELOAD NEXT BUTTON
			params = (RelativeLayout.LayoutParams) nextButton.getLayoutParams();
			// Both arrows sit at 40% of the character image's width from the top, so they line up
			// with each other.
			params.topMargin = (int) (image.getWidth() * 0.4);
			nextButton.setLayoutParams(params);

			// RELOAD SLEEP BUTTON
			params = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
			params.topMargin = (int) (background.getHeight() * 0.5);
			params.rightMargin = (int) (background.getWidth() * 0.1);
			playButton.setLayoutParams(params);

			// RELOAD OPTION BUTTON
			params = (RelativeLayout.LayoutParams) optionButton.getLayoutParams();
			params.rightMargin = (int) (background.getWidth() * 0.1);
			optionButton.setLayoutParams(params);

			// RELOAD IMAGE
			params = (RelativeLayout.LayoutParams) image.getLayoutParams();
			params.bottomMargin = (int) (background.getHeight() * 0.05);
			image.setLayoutParams(params);

			// RELOAD PREVIOUS BUTTON
			params = (RelativeLayout.LayoutParams) previousButton.getLayoutParams();
			params.topMargin = (int) (image.getWidth() * 0.4);
			params.leftMargin = (int) (background.getWidth() * 0.05);
			previousButton.setLayoutParams(params);
		}
	}

	/* ----------------------------------CUSTOM METHODS -------------------------------------- */

	private class GetDefaultImageBackground extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// Decodes the background downsampled toward the screen's pixel size to limit memory.
			BitmapManager bMapManager = new BitmapManager();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int width = dm.widthPixels;
			int height = dm.heightPixels;

			// Assigned from the background thread; onStop relies on this field to recycle it.
			bmapBackground = bMapManager.decodeSampledBitmapFromResource(getResources(), R.drawable.background_main,
					width, height);

			return bmapBackground;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			background.setImageBitmap(result);
		}
	}

	/**
	 * Each character has two states. Next turns normal into naked for the same character, or turns
	 * naked back to normal and moves to the next character, wrapping. Previous turns naked into
	 * normal for the same character, or moves to the previous character already shown naked.
	 * Example: cpt 2 naked, then next, sets Lysandre normal and shows Nathaniel, cpt 0, normal;
	 * cpt 0 normal, then previous, shows cpt 2 naked.
	 */
	private void ImageProfileScroll(View v) {
		if (v == nextButton) {

			if (!characters.get(cpt).isNaked()) {

				String desc = characters.get(cpt).getName() + " (torse nu)";
				characterName.setText(desc);

				characters.get(cpt).setNaked(true);
			} else {

				// Resetting on the way out means stepping forward always arrives at a character in
				// the normal state.
				characters.get(cpt).setNaked(false);

				if (cpt + 1 >= characters.size()) {
					cpt = 0;
				} else {
					cpt = cpt + 1;
				}

				String desc = characters.get(cpt).getName();
				characterName.setText(desc);
			}
		} else if (v == previousButton) {

			if (!(characters.get(cpt).isNaked())) {

				if (cpt - 1 < 0) {
					// Wraps from the first character to the last: with three characters, 0 becomes
					// 2.
					cpt = characters.size() - 1;
				} else {
					cpt = cpt - 1;
				}

				characters.get(cpt).setNaked(true);

				String desc = characters.get(cpt).getName() + " (torse nu)";
				characterName.setText(desc);
			} else {

				String desc = characters.get(cpt).getName();
				characterName.setText(desc);

				characters.get(cpt).setNaked(false);
			}
		}

		displayImage();
		displayButton();
	}

	private void displayImage() {
		/* Recyle Bitmap */
		if (bMapNpc != null && !bMapNpc.isRecycled()) {
			bMapNpc.recycle();
			bMapNpc = null;
		}

		// The thumbnail depends only on cpt, so both states of a character show the same image.
		switch (cpt) {
			case 0:
				bMapNpc = BitmapFactory.decodeResource(getResources(), R.drawable.nathaniel_thumbnail);
				break;

			case 1:
				bMapNpc = BitmapFactory.decodeResource(getResources(), R.drawable.castiel_thumbnail);
				break;

			case 2:
				bMapNpc = BitmapFactory.decodeResource(getResources(), R.drawable.lysandre_thumbnail);
				break;
		}

		image.setImageBitmap(bMapNpc);
	}

	private void displayButton() {
		// The naked state checks the naked unlock and the normal state checks the plain unlock; a
		// locked state hides play and shows buy with its price.
		if (characters.get(cpt).isNaked()) {
			if (characters.get(cpt).isUnlockNaked()) {
				buyButton.setVisibility(View.INVISIBLE);
				characterPrice.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.VISIBLE);
			} else {
				buyButton.setVisibility(View.VISIBLE);
				characterPrice.setVisibility(View.VISIBLE);

				// Prices come from the model and are shown with a euro sign appended.
				characterPrice.setText(characters.get(cpt).getMyNakedPrice() + "€");

				playButton.setVisibility(View.INVISIBLE);
			}
		} else {
			if (characters.get(cpt).isUnlock()) {
				buyButton.setVisibility(View.INVISIBLE);
				characterPrice.setVisibility(View.INVISIBLE);
				playButton.setVisibility(View.VISIBLE);
			} else {
				buyButton.setVisibility(View.VISIBLE);
				characterPrice.setVisibility(View.VISIBLE);

				characterPrice.setText(characters.get(cpt).getMyPrice() + "€");

				playButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/***** IN-APP BILLING *****/
	private IabHelper mHelper;
	// Listener that's called when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed or cancelled purchase returns before any flag or preference changes.
			if (result.isFailure()) {
				return;
			} else {
				// Each SKU sets the matching model flag and preference key; commit() writes
				// synchronously before the buttons refresh.
				if (purchase.getSku().equals(SKU_NATHANIEL_NAKED)) {
					SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settingsPreferences.edit();

					nathaniel.setNakedUnlock(true);
					editor.putBoolean("nathanielNakedUnlock", true);
					editor.commit();
				} else if (purchase.getSku().equals(SKU_CASTIEL)) {

					SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settingsPreferences.edit();

					castiel.setIsUnlock(true);
					editor.putBoolean("castielUnlock", true);
					editor.commit();
				} else if (purchase.getSku().equals(SKU_CASTIEL_NAKED)) {
					SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settingsPreferences.edit();

					castiel.setNakedUnlock(true);
					editor.putBoolean("castielNakedUnlock", true);
					editor.commit();
				} else if (purchase.getSku().equals(SKU_LYSANDRE)) {
					SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settingsPreferences.edit();

					lysandre.setIsUnlock(true);
					editor.putBoolean("lysandreUnlock", true);
					editor.commit();
				} else if (purchase.getSku().equals(SKU_LYSANDRE_NAKED)) {
					SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settingsPreferences.edit();

					lysandre.setNakedUnlock(true);
					editor.putBoolean("lysandreNakedUnlock", true);
					editor.commit();
				}

				// Refreshes buttons for the character at cpt, then reports the sale.
				displayButton();
				onPurchaseCompleted(purchase);
			}
		}
	};

	public void onPurchaseCompleted(Purchase purchase) {
		// Build a transaction object.
		Transaction myTrans = new Transaction.Builder(purchase.getOrderId(), purchase.getPurchaseTime())
				.setAffiliation("In-App Store").setTotalTaxInMicros(150000) // 0,15 euros
				.setShippingCostInMicros(0).build();

		// Build an item to associate with the transaction object.
		Transaction.Item myItem = new Transaction.Item.Builder(purchase.getSku(), purchase.getPackageName(), 0, 1)
				.setProductCategory("Game expansions") // Propriété arbitraire
				.build();
		myTrans.addItem(myItem);

		// Send the transaction data to Analytics.
		EasyTracker.getTracker().sendTransaction(myTrans);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true when it consumed the result of its own purchase flow; any other
		// result goes to the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// On failure nothing is written, so the values loaded from preferences remain.
			if (result.isFailure()) {
			} else {

				SharedPreferences settingsPreferences = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settingsPreferences.edit();

				// Whenever the inventory and the current flag differ, in either direction, both
				// the flag and the preference are set to true. Example: purchase owned and flag
				// false, so both become true.
				if (inventory.hasPurchase(SKU_NATHANIEL_NAKED) != nathaniel.isUnlockNaked()) {
					editor.putBoolean("nathanielNakedUnlock", true);
					nathaniel.setNakedUnlock(true);
				}

				if (inventory.hasPurchase(SKU_CASTIEL_NAKED) != castiel.isUnlockNaked()) {
					editor.putBoolean("castielNakedUnlock", true);
					castiel.setNakedUnlock(true);
				}

				if (inventory.hasPurchase(SKU_CASTIEL) != castiel.isUnlock()) {
					editor.putBoolean("castielUnlock", true);
					castiel.setIsUnlock(true);
				}

				if (inventory.hasPurchase(SKU_LYSANDRE_NAKED) != lysandre.isUnlockNaked()) {
					editor.putBoolean("lysandreNakedUnlock", true);
					lysandre.setNakedUnlock(true);
				}

				if (inventory.hasPurchase(SKU_LYSANDRE) != lysandre.isUnlock()) {
					editor.putBoolean("lysandreUnlock", true);
					lysandre.setIsUnlock(true);
				}

				// One commit for all changes. Buttons are not refreshed here, so updated flags
				// show on the next displayButton call.
				editor.commit();
			}
		}
	};
}
