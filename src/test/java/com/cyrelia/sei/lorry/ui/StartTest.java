/*
 * Robolectric tests walk the app's entry screens: a first launch goes from StartActivity through
 * GuideActivity to MainPageActivity, and a later launch in the same test skips the guide, so
 * whatever the guide's end records must outlive the first activities. Tile titles are checked for
 * a single sp scaling at xxhdpi. Each of the nine home tiles is clicked in turn, and the centre
 * tile's target depends on whether a user id has been stored.
 */
package com.cyrelia.sei.lorry.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrelia.sei.lorry.LorryTest;
import com.cyrelia.sei.lorry.R;
import com.cyrelia.sei.lorry.bean.HomeTile;
import com.cyrelia.sei.lorry.util.SpUtils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class StartTest extends LorryTest {

	@Test
	public void firstStartShowsTheGuideThenTheMainPage() {
		StartActivity start = start(StartActivity.class, null);
		// Advances the paused main looper four seconds so work StartActivity posted with a delay
		// has run before next reads what it launched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent guide = next(start);
		System.out.println("First start: StartActivity reached " + guide.getComponent().getShortClassName());
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

		GuideActivity g = start(GuideActivity.class, guide);
		click(g, R.id.guide_next);
		click(g, R.id.guide_next);
		// Three presses of guide_next are what lead on to MainPageActivity here.
		click(g, R.id.guide_next);
		assertEquals(MainPageActivity.class.getName(), next(g).getComponent().getClassName());

		StartActivity later = start(StartActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent main = next(later);
		System.out.println("Later start: StartActivity reached " + main.getComponent().getShortClassName());
		assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
	}

	/**
	 * Reaches the title as the first child of the tile's first child, so this depends on that
	 * nesting inside HomeTile.
	 */
	private static float titleSize(HomeTile tile) {
		return ((TextView) ((ViewGroup) tile.getChildAt(0)).getChildAt(0)).getTextSize();
	}

	/** 3 pixels a dp: the default 18sp and a layout's 20sp, each scaled once. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void tileTitlesAreSizedOnce() {
		MainPageActivity main = start(MainPageActivity.class, null);
		assertEquals(54f, titleSize(main.findViewById(R.id.tile_truck)), 0.01f);
		HomeTile tile = new HomeTile(main, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fontSize, "20sp").addAttribute(R.attr.titleText, "导航").build());
		// A size scaled twice would read 162 or 180 pixels instead of 54 and 60.
		assertEquals(60f, titleSize(tile), 0.01f);
	}

	@Test
	public void eachTileOpensItsScreen() {
		MainPageActivity main = start(MainPageActivity.class, null);
		ViewGroup ads = main.findViewById(R.id.ad_pager);
		assertEquals(2, ads.getChildCount());
		int[] tiles = { R.id.tile_truck, R.id.tile_good, R.id.tile_pintu, R.id.tile_round,
				R.id.tile_repair, R.id.tile_navi, R.id.tile_mall, R.id.tile_rescue, R.id.tile_center };
		// Paired with tiles by index, so both arrays must keep the same order and length.
		Class<?>[] screens = { TruckGoodActivity.class, GoodTruckActivity.class, PintuActivity.class,
				RoundServiceActivity.class, RepairsListActivity.class, NaviInputActivity.class,
				MallCategoryActivity.class, RescueActivity.class, LoginActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			click(main, tiles[i]);
			assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
		}
		// With key_user_id stored, the centre tile, which opened LoginActivity in the loop, now
		// opens HomeCenterActivity.
		new SpUtils().setString(RuntimeEnvironment.getApplication(), "key_user_id", "1");
		click(main, R.id.tile_center);
		assertEquals(HomeCenterActivity.class.getName(), next(main).getComponent().getClassName());
	}
}
