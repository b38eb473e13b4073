import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
  @Test
  public void quittingShowsTheSplashAndAKeyEndsTheMidlet() throws Exception {
    Game.start("NAMCO-SPLASH-Text: Thank you for playing!");
    Game.toTitle();
    Game.press(Game.SOFT1);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    assertEquals(8, TamagotchiAngel.screenState);
    assertTrue(Library.thread.isAlive());
    Game.tap('5');
    Library.thread.join(5000);
    assertFalse(Library.thread.isAlive());
  }
}
