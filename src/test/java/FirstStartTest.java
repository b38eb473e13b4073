/*
 * Checks that a first start with a file record store opens the language menu, that choosing the
 * second entry switches the title's command labels, and that a restart skips the menu and keeps
 * the choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest {
  @Test
  public void languageIsChosenOnceAndLoadingReachesTheTitle() throws Exception {
    Game.start("--rms", "file");
    Game.frames(3);
    assertTrue(TamagotchiAngel.isLanguageMenuOpen());
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitForScreen(2);
    assertEquals(-1, TamagotchiAngel.dialogType);
    assertEquals("Empezar", Library.getCommandLabel(1));

    Game.restart();
    assertFalse(TamagotchiAngel.isLanguageMenuOpen());
    Game.waitForScreen(2);
    assertEquals("Empezar", Library.getCommandLabel(1));
  }
}
