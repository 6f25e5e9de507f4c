package com.zaldaren.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldaren.engine.core.Screen;
import com.zaldaren.officeRush.DrawableResolver;
import com.zaldaren.officeRush.Host;
import com.zaldaren.officeRush.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelLoaderTest {
  static final String[] ROOMS = { "security_", "secretary_", "manager_", "ceo_", "janitor_" };
  static final List<String> TEXTURES = Arrays.asList("wall_grey.png", "wall_blue.png", "floor.png");
  static final Map<String, String> OPPOSITE = Map.of("left", "right", "right", "left", "top", "bottom", "bottom", "top");

  // the art prefix PuzzleScene's skin table gives a level: the room's, dark_ for a room's bonus stage (the sixth)
  static String prefix(int id) {
    // For example, 13 gives manager_ (13 / 6 = 2), 11 gives dark_, and 100 gives security_.
    return id == 100 ? "security_" : id % 6 == 5 ? "dark_" : ROOMS[id / 6];
  }

  static void resolves(String name) {
    // 0 means no drawable of that name.
    assertNotEquals(name, 0, DrawableResolver.getDrawableId(name));
  }

  // as PuzzleScene (ids 0..29) and LevelScene (100) load them on an 800 px wide screen: scale 0.75
  @Test
  public void everyLevelLoadsWithItsCardsPlacedAndItsArt() {
    Host.start(false);
    // Runs 0..29, then jumps to 100 and stops.
    for (int id = 0; id <= 100; id = id == 29 ? 100 : id + 1) {
      String at = "level " + id, p = prefix(id);
      LevelData level = new LevelLoader().loadLevel(0.75f, id);
      assertNotNull(at, level);
      assertEquals(at, level.rowCount, level.rows.size());
      // File units x 2 x 0.75: a 440-unit tile gives 660.
      assertEquals(at, 660, level.tileWidth);
      assertTrue(at, level.maxScore > 0);
      resolves(level.background);
      Scene start = null;
      int avatars = 0;
      for (int r = 0; r < level.rows.size(); r++) {
        assertEquals(at, level.columnCount, level.rows.get(r).scenes.size());
        for (int c = 0; c < level.columnCount; c++) {
          Scene s = level.rows.get(r).scenes.get(c);
          // Spacing comes before the first card and between each pair: column c starts at spacing
          // + c * (width + spacing).
          assertEquals(at, level.tileSpacing + c * (level.tileWidth + level.tileSpacing), s.pixelX);
          assertEquals(at, level.tileSpacing + r * (level.tileHeight + level.tileSpacing), s.pixelY);
          if (s.avatar != null) {
            avatars++;
            start = s;
            // Only the avatar's card sets avatarRow and avatarColumn.
            assertEquals(at, r, level.avatarRow);
            assertEquals(at, c, level.avatarColumn);
          }
          for (Polygon w : s.polygons) {
            assertTrue(at + " " + w.image, TEXTURES.contains(w.image) && w.nodes.size() >= 3);
          }
          for (SpriteState f : s.furniture) resolves(p + f.imagePath);
          for (Collectable k : s.collectables) {
            resolves(p + k.imagePath);
            resolves(p + k.collectedImage);
          }
          for (Exit e : s.exits) {
            resolves(p + e.imagePath);
            assertTrue(at, e.frames >= 1);
            // Animation files are numbered from 1 to frames.
            for (int j = 1; j <= e.frames; j++) resolves(e.animation + "_" + j + ".png");
          }
        }
      }
      assertEquals(at, 1, avatars);
      // Each room's skin has its own copy of every wall and floor texture.
      for (String t : TEXTURES) resolves(p + t);
      // the avatar's card opens (a portal) onto a card with an exit (the opposite side, the same id)
      boolean paired = false;
      for (Row row : level.rows)
        for (Scene s : row.scenes)
          for (Portal a : start.portals)
            for (Portal b : s.portals)
              paired |= s != start && !s.exits.isEmpty() && a.id == b.id && b.side.equals(OPPOSITE.get(a.side));
      assertTrue(at, paired);
    }
  }

  @Test
  public void everySkinLoadsWithItsFrames() {
    Host.start(false);
    // ids as PuzzleScene's table uses them: 0 security, 1 manager, 2 chief (ceo), 3 janitor, 4 secretary, 5-9 their dark ones
    int[] files = { R.xml.security, R.xml.manager, R.xml.chief, R.xml.janitor, R.xml.secretary,
        R.xml.security_dark, R.xml.manager_dark, R.xml.chief_dark, R.xml.janitor_dark, R.xml.secretary_dark };
    for (int id = 0; id < 10; id++) {
      SkinLoader loader = new SkinLoader(id);
      // The skin id alone picks the xml file.
      assertEquals("skin " + id, files[id], loader.skinResId);
      Level skin = loader.loadSkin(0.75f);
      assertNotNull("skin " + id, skin);
      assertTrue("skin " + id, skin.jump > 0 && !skin.frames.isEmpty());
      resolves(skin.stoppedImage);
      resolves(skin.flyUpImage);
      resolves(skin.flyDownImage);
      for (String f : skin.frames) resolves(f);
    }
  }

  @Test
  public void managerFlagAndSpacingFollowTheirRules() {
    Host.start(false);
    // the hint picture (PuzzleScene reads managerLevel) belongs to manager_01_x only; a fresh loader for the tutorial
    assertTrue(new LevelLoader().loadLevel(0.75f, 12).managerLevel);
    assertFalse(new LevelLoader().loadLevel(0.75f, 13).managerLevel);
    assertFalse(new LevelLoader().loadLevel(0.75f, 100).managerLevel);
    // a loader that loads again holds the new level's rows only
    LevelLoader again = new LevelLoader();
    again.loadLevel(0.75f, 0);
    // Reloading at scale 1 gives level 13's two rows, not level 0's rows added to them.
    assertEquals(2, again.loadLevel(1f, 13).rows.size());
    // spacing is 5 px per 320 px of screen width, whatever the file says; sizes are file units x 2 x scale
    assertEquals(12, new LevelLoader().loadLevel(0.75f, 0).tileSpacing);
    Screen.width = 480;
    LevelData small = new LevelLoader().loadLevel(0.5f, 0);
    // Width is restored before any assert, so a failure leaves 800 for later tests.
    Screen.width = 800;
    // 480 / 320 * 5 = 7.5, kept as 7.
    assertEquals(7, small.tileSpacing);
    assertEquals(440, small.tileWidth);
    // The second card starts at spacing + width + spacing.
    assertEquals(7 + 440 + 7, small.rows.get(0).scenes.get(1).pixelX);
  }

  // a level file that doesn't parse (a decimal where an int goes) gives no level: the scene then skips its setup
  @Test
  public void brokenLevelFileLoadsAsNull() throws Exception {
    Host.start(false);
    // Level 0 reads security_01a. 440.5 will not parse as an int.
    Host.xmlFile(R.xml.security_01a, "<puzzle tilewidth=\"440.5\" rows=\"1\"><row><scene/></row></puzzle>");
    assertNull(new LevelLoader().loadLevel(0.75f, 0));
  }

  // an avatar's config is read beside its obstacle flag and leaves it as the file says
  @Test
  public void avatarConfigLeavesTheObstacleFlag() throws Exception {
    Host.start(false);
    Host.xmlFile(R.xml.security_01a, "<puzzle rows=\"1\"><row><scene><avatar obstacle=\"true\" config=\"on\"/></scene></row></puzzle>");
    Avatar avatar = new LevelLoader().loadLevel(0.75f, 0).rows.get(0).scenes.get(0).avatar;
    assertTrue(avatar.obstacle);
    assertEquals("on", avatar.config);
  }
}
