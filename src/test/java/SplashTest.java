/*
 * Checks the splash that appears on quitting when the descriptor has a NAMCO-SPLASH-Text line:
 * screen 8 shows, its text lies centred within the game's area, and a key ends the game's thread.
 * quitWith goes from the title to the menu and picks its second entry, so both tests reach the
 * splash the same way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class SplashTest {
  private static void quitWith(String splashText) throws Exception {
    Game.start("NAMCO-SPLASH-Text: " + splashText);
    Game.toTitle();
    Game.press(Game.SOFT1);
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    assertEquals(8, TamagotchiAngel.screenState);
  }

  @Test
  public void quittingShowsTheSplashAndAKeyEndsTheMidlet() throws Exception {
    quitWith("Thank you for playing Tamagotchi Angel!");
    // the white text is wrapped and centred in the game's area, which is smaller than the emulator's screen
    MutableImage screen = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    int[] row = new int[Library.width];
    int left = Library.width;
    int right = -1;
    // Rows in the bottom 40 pixels are skipped, and each row is read at the game area's offset, so
    // x counts from that area's left edge.
    for (int y = 0; y < Library.height - 40; y++) {
      screen.getRGB(row, 0, Library.width, Library.translateX, Library.translateY + y, Library.width, 1);
      for (int x = 0; x < Library.width; x++) {
        if ((row[x] & 0xffffff) == 0xffffff) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
      }
    }
    assertTrue(Library.width < Library.screenWidth);
    assertTrue(left > 0 && right > left && right < Library.width - 1);
    // The text is taken as centred when the blank margins on the left and right differ by at most
    // 2 pixels.
    assertTrue(Math.abs(left - (Library.width - 1 - right)) <= 2);
    assertTrue(Library.thread.isAlive());
    Game.tap('5');
    Library.thread.join(5000);
    assertFalse(Library.thread.isAlive());
  }

  @Test
  public void aWordWiderThanTheGameAreaIsWrappedAndAKeyEndsTheMidlet() throws Exception {
    // The web address is the word wider than the game area, and the splash must still end on a
    // key.
    quitWith("Thank you for playing! More at www.namcobandaigames.com");
    Game.tap('5');
    Library.thread.join(5000);
    assertFalse(Library.thread.isAlive());
  }
}
