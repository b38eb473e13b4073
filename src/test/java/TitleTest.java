/*
 * Drives the title screen with simulated key presses: quitting asks through a dialog before the
 * library thread stops, and any key starts the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
  @Test
  public void quitAsksFirstThenEndsTheMidlet() throws Exception {
    Game.start();
    Game.toTitle();
    Game.press(Game.SOFT1);
    assertEquals(2, TamagotchiAngel.dialogType);
    Game.press(Game.FIRE); // "No" is chosen at first
    assertFalse(TamagotchiAngel.isDialogOpen());
    assertEquals(2, TamagotchiAngel.screenState);
    assertEquals("Quit", Library.getCommandLabel(0));
    assertEquals("Start", Library.getCommandLabel(1));

    // Moves the choice down from the default "No" before confirming.
    Game.press(Game.SOFT1);
    Game.press(Game.DOWN);
    Game.tap(Game.FIRE);
    // Waits at most five seconds, so a thread that never stops fails instead of hanging.
    Library.thread.join(5000);
    assertFalse(Library.thread.isAlive());
  }

  @Test
  public void anyKeyStartsTheGame() throws Exception {
    Game.start();
    Game.toTitle();
    // A digit key, not a soft or fire key.
    Game.press('7');
    Game.waitForScreen(3);
    assertTrue(TamagotchiAngel.hasStateFlag(1));
  }
}
