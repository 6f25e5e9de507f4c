package com.zaldaren.scene;

import static org.junit.Assert.assertEquals;

import com.zaldaren.engine.core.GameState;
import com.zaldaren.officeRush.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
  @Test
  public void levelButtonOpensTheLevelMap() {
    Host.startLicensed();
    Host.framesUntil(MainMenuScreen.class, 5);
    Host.tap("level_btn");
    Host.framesUntil(LevelMapScene.class, 60);
  }
}
