import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts TamagotchiAngel headless in the test's JVM, the way MicroEmulator does, and presses its keys
 * through the current Displayable.
 */
public class Game {
  public static final int UP = -1;
  public static final int DOWN = -2;
  public static final int LEFT = -3;
  public static final int RIGHT = -4;
  public static final int FIRE = -5;
  public static final int SOFT1 = -6;
  public static final int SOFT2 = -7;

  /** Starts the game with the descriptor's application properties and the given extra lines. */
  public static void start(String... extraProperties) throws Exception {
    deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    launch(extraProperties);
  }

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      deleteTree(children[i]);
    }
    file.delete();
  }

  private static void launch(String... extraProperties) throws Exception {
    args = extraProperties;
    File jad = File.createTempFile("TamagotchiAngel", ".jad");
    jad.deleteOnExit();
    OutputStream out = new FileOutputStream(jad);
    File classes = new File(TamagotchiAngel.class.getResource("/TamagotchiAngel.class").toURI()).getParentFile();
    InputStream in = new FileInputStream(new File(classes, "META-INF/MANIFEST.MF"));
    byte[] buffer = new byte[4096];
    for (int read; (read = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, read);
    }
    in.close();
    String rms = "memory";
    for (int i = 0; i < extraProperties.length; i++) {
      if (extraProperties[i].equals("--rms")) {
        rms = extraProperties[++i];
      } else {
        out.write((extraProperties[i] + "\n").getBytes("UTF-8"));
      }
    }
    out.close();
    Library.quitRequested = false;
    Headless.main(new String[] {"--rms", rms, "--usesystemclassloader", "TamagotchiAngel", "--propertiesjad", jad.getPath()});
  }

  private static String[] args;

  /** Quits the game and starts it again, as a new process would: with the static state of a fresh start. */
  public static void restart() throws Exception {
    Library.requestQuit();
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !Library.thread.isAlive();
      }
    });
    TamagotchiAngel.selectedLanguage = -1;
    TamagotchiAngel.returnToTitle = false;
    TamagotchiAngel.settings = new int[50];
    TamagotchiAngel.settingsBackup = new int[50];
    TamagotchiAngel.gameStats = new int[45];
    Library.state = 0;
    launch(args);
    frames(3);
  }

  public static void waitForScreen(final int screenState) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return TamagotchiAngel.screenState == screenState;
      }
    });
  }

  /** Presses and releases a key, holding it for a few frames so that the game sees it. */
  public static void press(int keyCode) throws Exception {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    frames(2);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    frames(2);
  }

  public static void frames(int count) throws Exception {
    final int end = Library.frameCount + count;
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return Library.frameCount >= end;
      }
    });
  }

  /** Waits up to 20 seconds for the condition. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }
}
