package com.pelvador.ilife.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.ilife.R;
import com.pelvador.ilife.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's UV tile, opened over the app's start page: level, advice and protection icons. */
@RunWith(RobolectricTestRunner.class)
public class UvTileTest {
	@org.junit.After
	public void endLauncher() {
		com.pelvador.ilife.ui.LauncherHost.end();
	}

	private static UvIconFragment openTile(MainActivity activity) {
		UvIconFragment tile = UvIconFragment.newInstance(7);
		assertTrue(activity.pushFragment(tile));
		shadowOf(Looper.getMainLooper()).idle();
		return tile;
	}

	@Test
	public void tileShowsLevelAndAdviceForTheIndex() {
		MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
		UvIconFragment tile = openTile(activity);

		TextView level = tile.getView().findViewById(R.id.levelText);
		assertEquals("High", level.getText().toString()); // it opens with the index it was made for
		tile.setUvIndex(7);
		TextView advice = tile.getView().findViewById(R.id.descriptionText);
		assertEquals("High", level.getText().toString());
		assertEquals("SPF 30+ / UVA ★★☆☆", advice.getText().toString());
		// index 7 lights the first three protection icons (bucket 7), not the hat (8 and above)
		assertEquals(R.drawable.she_icon_swimming, shadowOf(((ImageView) tile.getView().findViewById(R.id.iv7to11)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.she_icon_hat_gray, shadowOf(((ImageView) tile.getView().findViewById(R.id.iv8to11)).getDrawable()).getCreatedFromResId());

		tile.setUvIndex(15);
		assertEquals("Extreme", level.getText().toString());
		assertEquals("SPF 50+ / UVA ★★★★", advice.getText().toString());

		tile.setUvIndex(-1);
		assertEquals("Unknown", level.getText().toString());
		assertEquals("Unknown", advice.getText().toString());
	}

	/** The dashboard's UV card shows the index it is made for, then the one it is given. */
	@Test
	public void cardShowsTheIndex() {
		MainActivity activity = com.pelvador.ilife.ui.LauncherHost.start();
		UvIndexFragment2 card = UvIndexFragment2.newInstance(7);
		assertTrue(activity.pushFragment(card));
		shadowOf(Looper.getMainLooper()).idle();
		TextView index = card.getView().findViewById(R.id.uv_index);
		assertEquals("7", index.getText().toString()); // it opens with the index it was made for
		card.setUvIndex(9);
		assertEquals("9", index.getText().toString());
	}
}
