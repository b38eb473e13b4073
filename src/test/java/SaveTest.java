/*
 * Checks what outlives a restart with the file record store: the sound and vibration switches set
 * by star on the title and pound on the pet's screen, and a pet saved on Quit whose missed minutes
 * are played through when the game starts again. Each saved value is read back from record 1
 * through Game.savedSettings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class SaveTest {
  @Test
  public void starAndPoundSwitchSoundAndVibrationAndAreSaved() throws Exception {
    Game.start("--rms", "file");
    Game.toTitle();
    Game.press('*');
    assertFalse(Library.isSoundOn());
    Game.press(Game.SOFT2);
    Game.waitForScreen(3);
    Game.press('#');
    assertFalse(Library.isVibrationOn());
    assertEquals(0, Game.savedSettings()[0]);
    assertEquals(0, Game.savedSettings()[1]);

    Game.restart();
    Game.toTitle();
    assertFalse(Library.isSoundOn());
    assertFalse(Library.isVibrationOn());
    Game.press('*');
    assertTrue(Library.isSoundOn());
  }

  @Test
  public void quitAndStartAgainBringsBackThePetAndPlaysTheMinutesThrough() throws Exception {
    Game.newPet("--rms", "file");
    TamagotchiAngel.gameStats[2] = 17;
    Game.mainMenu();
    Game.press(Game.UP); // Quit
    Game.press(Game.FIRE);
    Game.press(Game.UP); // Yes
    Game.tap(Game.FIRE);
    // Wait for the game's thread to end before reading the saved record.
    Library.thread.join(5000);
    assertFalse(Library.thread.isAlive());
    int[] saved = Game.savedSettings();
    assertEquals(0, saved[2]); // the language
    // The pet's stats follow the first five settings, so gameStats[i] is stored at 5 + i.
    assertEquals(1, saved[5]); // the character, first of the pet's stats
    assertEquals(17, saved[5 + 2]);
    assertEquals(100, saved[5 + 11]);

    Game.restart();
    Game.toTitle();
    // Thirty minutes pass while the game is closed, so the hunger timer saved at 100 comes back
    // near 70.
    TamagotchiAngel.timeOffset += 30;
    Game.press(Game.SOFT2);
    Game.waitForScreen(3);
    assertEquals(1, TamagotchiAngel.gameStats[0]);
    assertEquals(17, TamagotchiAngel.gameStats[2]);
    assertTrue(Math.abs(TamagotchiAngel.gameStats[11] - 70) <= 1);
  }
}
