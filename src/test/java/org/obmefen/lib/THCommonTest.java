/*
 * Robolectric tests of THCommon's static helpers: openURL starting a view intent from the running
 * game activity, and getAvailableSpace choosing between external storage and the data directory by
 * their registered free blocks.
 */
package org.obmefen.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.ralnomex.theplayer.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class THCommonTest {
	@Test
	public void openUrlOpensTheLinkFromTheGame() throws Exception {
		// openURL needs the game activity started here; the intent is recorded on it.
		Activity game = Game.start(false).get();
		THCommon.openURL("http://www.developer.example/player/");
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://www.developer.example/player/", opened.getDataString());
	}

	@Test
	public void theSpaceIsTheExternalStorageUnlessItRunsShortAndTheDataHasEnough() {
		// Cache and root directories get no free blocks, so only data and external storage can
		// supply the answer.
		register(Environment.getDownloadCacheDirectory().getPath(), 0);
		register(Environment.getRootDirectory().getPath(), 0);
		register(Environment.getDataDirectory().getPath(), 200000);
		register(Environment.getExternalStorageDirectory().getPath(), 1000000);
		// With plenty on external storage the answer is 1000000000 bytes, not 1000000 × 4096.
		assertEquals(1000000000L, THCommon.getAvailableSpace());
		register(Environment.getExternalStorageDirectory().getPath(), 40000);
		// External's 40000 blocks (163,840,000 bytes) run short and data's 200000 blocks
		// (819,200,000 bytes) are more, so data answers.
		assertEquals(200000 * 4096L, THCommon.getAvailableSpace());
		register(Environment.getDataDirectory().getPath(), 30000);
		// Data's 30000 blocks (122,880,000 bytes) are below external's, so external answers again.
		assertEquals(40000 * 4096L, THCommon.getAvailableSpace());
	}

	/** A file system with that many free 4096-byte blocks. */
	private static void register(String path, int free) {
		// Arguments are total, free and available blocks; the total is one more than free.
		ShadowStatFs.registerStats(path, free + 1, free, free);
	}
}
