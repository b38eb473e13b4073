import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartTest {
  @Test
  public void languageChoiceOpensAtFirstStart() throws Exception {
    Game.start();
    Game.frames(3);
    assertTrue(TamagotchiAngel.isLanguageMenuOpen());
  }
}
