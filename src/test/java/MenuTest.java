/*
 * Drives the main menu by key presses on a fresh game: the options page's switches and how they
 * are saved, the Help and About screens, and the reset back to an egg. Each test starts from
 * Game.newEgg or Game.newPet and opens the menu with the left soft key. It reads the game's static
 * fields after each press, so each check relies on Game.press having let the game's frames pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MenuTest {
  @Test
  public void optionsSwitchAndAreSavedAndTheLanguageReloadsTheTexts() throws Exception {
    Game.newEgg();
    Game.mainMenu();
    Game.press(Game.FIRE);
    // FIRE on the first entry opens options page 1, where each later FIRE switches the highlighted
    // option.
    assertEquals(1, TamagotchiAngel.menuPage);
    Game.press(Game.FIRE); // sound
    assertFalse(Library.isSoundOn());
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // vibration
    assertFalse(Library.isVibrationOn());
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // icon labels
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // colour
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // language
    assertTrue(TamagotchiAngel.isLanguageMenuOpen());
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    // Wait for the language menu to close before reading currentTexts, whose entry 44 should then
    // hold the Spanish title of the main menu.
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !TamagotchiAngel.isLanguageMenuOpen();
      }
    });
    assertEquals("Men\u00fa principal", TamagotchiAngel.currentTexts[44]);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE); // back
    assertEquals(0, TamagotchiAngel.menuPage);
    // Sound and vibration are saved as 0 once switched off, and entry 2 holds the chosen language
    // 1.
    int[] saved = Game.savedSettings();
    assertEquals(0, saved[0]);
    assertEquals(0, saved[1]);
    assertEquals(1, saved[2]);
    assertEquals(0, saved[3]);
    assertEquals(1, saved[4]);
  }

  @Test
  public void helpTurnsItsPagesAndAboutShowsTheApplicationProperties() throws Exception {
    Game.newEgg();
    Game.mainMenu();
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitForScreen(5);
    assertEquals("HOW TO PLAY", Library.textLines[0]);
    Game.press(Game.RIGHT);
    assertEquals(1, TamagotchiAngel.helpPage);
    // From page 1, two LEFT presses go to page 0 and then wrap round to page 4.
    Game.press(Game.LEFT);
    Game.press(Game.LEFT);
    assertEquals(4, TamagotchiAngel.helpPage);
    Game.mainMenu();

    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitForScreen(6);
    // About shows the application properties from the descriptor that Game.launch builds out of
    // the manifest.
    assertEquals("Tamagotchi Angel", Library.textLines[0]);
    assertEquals("Version 1.0.0", Library.textLines[1]);
    assertEquals("(C) BANDAI", Library.textLines[2]);
    assertEquals("(C) NAMCO BANDAI Games", Library.textLines[3]);
    Game.mainMenu();
    Game.press(Game.SOFT1);
    Game.waitForScreen(3);
  }

  @Test
  public void resetStartsANewEgg() throws Exception {
    Game.newPet();
    Game.mainMenu();
    // Reset is reached by moving up from the first entry, and in the question that follows UP
    // moves to Yes.
    Game.press(Game.UP);
    Game.press(Game.UP); // Reset
    Game.press(Game.FIRE);
    Game.press(Game.UP); // Yes
    Game.press(Game.FIRE);
    // Page 3 follows the reset; FIRE leaves it for the title, where SOFT2 starts a game whose
    // character is 0 again.
    assertEquals(3, TamagotchiAngel.menuPage);
    Game.press(Game.FIRE);
    Game.waitForScreen(2);
    Game.press(Game.SOFT2);
    Game.waitForScreen(3);
    assertEquals(0, TamagotchiAngel.gameStats[0]);
  }
}
