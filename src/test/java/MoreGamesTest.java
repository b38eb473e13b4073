/*
 * Checks the More Games screen, which the NAMCO-AD lines in the descriptor add to the main menu.
 * Its AdCanvas takes the place of the game's canvas and the game's frames stop, so keys go through
 * Game.tap, and progress is read from the current Displayable and from a reflected scroll field
 * rather than from frame counts. A MessageListener collects the emulator's messages, which is
 * where the URL handed to the phone shows up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
  private static void openMoreGames() throws Exception {
    Game.mainMenu();
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    // Three DOWN presses from the first entry land on the More Games entry.
    Game.press(Game.DOWN);
    // the game's frames stop while the More Games screen is shown
    Game.tap(Game.FIRE);
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return Game.display().getCurrent() instanceof AdCanvas;
      }
    });
    Thread.sleep(300); // it lays out the first ad after it is shown
  }

  @Test
  public void adsShowScrollAndGetAsksFirstThenHandsTheUrlToThePhone() throws Exception {
    final Vector messages = new Vector();
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        messages.addElement(text);
      }
    });
    Game.newEgg("NAMCO-AD-Img0: /logo.png",
        "NAMCO-AD-Desc0: The first game._It has a long description, long enough to need scrolling on the small"
            + " screen of a phone: it goes on and on about the game, its levels, its heroes and its many secrets,"
            + " the friends you make on the way, the places you visit and the things you find there, and then it"
            + " tells you once more that you will love it, and that you should get it now, today, before it is gone.",
        "NAMCO-AD-URL0: http://localhost/first",
        "NAMCO-AD-Desc1: The second game.",
        "NAMCO-AD-URL1: http://localhost/second");
    // With the ads present, the main menu holds six entries.
    assertEquals(6, TamagotchiAngel.menuIndexes.length);
    openMoreGames();
    Game.tap(Game.SOFT1); // Back
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return Game.display().getCurrent() == Library.canvas;
      }
    });
    Game.frames(3);
    assertEquals(4, TamagotchiAngel.screenState);

    Game.press(Game.SOFT1);
    Game.waitForScreen(3);
    openMoreGames();
    java.lang.reflect.Field scroll = AdCanvas.class.getDeclaredField("scrollY");
    scroll.setAccessible(true);
    Object canvas = Game.display().getCurrent();
    // scrollY falls as the text moves up, so after DOWN it must be below its first value.
    int top = scroll.getInt(canvas);
    Game.tap(Game.DOWN);
    assertTrue(scroll.getInt(canvas) < top);

    // RIGHT moves to the second ad, so its URL is the one the listener should receive.
    Game.tap(Game.RIGHT);
    Game.tap(Game.SOFT2); // Get: the warning first
    // The first SOFT2 only shows the warning, so no localhost URL has reached the listener yet.
    assertEquals(-1, messages.toString().indexOf("http://localhost/"));
    Game.tap(Game.SOFT2);
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return messages.toString().indexOf("http://localhost/second") != -1;
      }
    });
    // and the game ends
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return MIDletBridge.getCurrentMIDlet() != Library.midlet;
      }
    });
  }
}
