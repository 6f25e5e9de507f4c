/*
 * Tests GameState's static helpers: reading a saved bar-separated record into an int array,
 * summing scores, and saving state so that a fresh start reads the same values back from
 * preferences.
 */
package com.zaldaren.engine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldaren.officeRush.Host;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
  @Test
  public void loadRecordsSplitsOnTheBarNotOnAPattern() {
    int[] stars = new int[6];
    // "3|1||2" fills four slots, with the empty field read as 0, and the last two slots keep 0;
    // the bar is a literal separator.
    GameState.loadRecords("3|1||2", stars, "|");
    assertArrayEquals(new int[] { 3, 1, 0, 2, 0, 0 }, stars);
    // An empty record changes nothing in the array.
    GameState.loadRecords("", stars, "|"); // nothing saved yet
    assertArrayEquals(new int[] { 3, 1, 0, 2, 0, 0 }, stars);
  }

  @Test
  public void balanceIsTheSumOfTheMoney() {
    assertEquals(0, GameState.getScore(new int[6]));
    assertEquals(175, GameState.getScore(new int[] { 100, 0, 50, 25, 0, 0 }));
    // REVENUE_KEY_3 reads as the sum of managerScores, here 40 + 2 = 42.
    GameState.managerScores[1] = 40;
    GameState.managerScores[5] = 2;
    assertEquals(42, GameState.getInt(GameState.REVENUE_KEY_3));
    assertEquals(0, GameState.getInt(GameState.REVENUE_KEY_4));
    // Cleared because statics outlive a test in the same JVM.
    Arrays.fill(GameState.managerScores, 0);
  }

  @Test
  public void saveStateWritesWhatTheNextStartReads() {
    Host.start(false);
    GameState.soundOn = false;
    GameState.tiltControl = true;
    GameState.selectedLevel = 13;
    GameState.ceoProgress[2] = 3;
    GameState.janitorScores[5] = 480;
    GameState.saveState();
    // ceoProgress is stored under avStars4 as six bar-separated values.
    assertEquals("0|0|3|0|0|0", Host.prefs().getString("avStars4", ""));
    Host.start(false); // the statics of a new run, read back by OfficeRush.onCreate
    assertFalse(GameState.soundOn);
    assertTrue(GameState.tiltControl);
    assertEquals(13, GameState.selectedLevel);
    assertArrayEquals(new int[] { 0, 0, 3, 0, 0, 0 }, GameState.ceoProgress);
    assertEquals(480, GameState.janitorScores[5]);
  }
}
