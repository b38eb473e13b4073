import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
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

  /**
   * The lines of the last launch, which restart replays.
   */
  private static String[] args;

  /**
   * Starts the game afresh, with an empty record store, the descriptor's application properties and the given
   * extra descriptor lines; "--rms", "file" keeps the record store in files, so that it outlives a restart.
   */
  public static void start(String... extraLines) throws Exception {
    stop();
    // Removing the emulator's store under the home directory makes every start a first start, with
    // the language menu.
    deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    launch(extraLines);
  }

  /** Quits the game and starts it again as a new process would, with the same record store. */
  public static void restart() throws Exception {
    stop();
    launch(args);
  }

  private static void stop() throws Exception {
    // The thread is null before the first start, so there is nothing to quit then.
    if (Library.thread != null) {
      Library.requestQuit();
      waitFor(new Callable<Boolean>() {
        public Boolean call() {
          return !Library.thread.isAlive();
        }
      });
    }
    // The game's classes stay loaded in this JVM: give them the state of a new process
    Library.quitRequested = false;
    Library.state = 0;
    TamagotchiAngel.selectedLanguage = -1;
    TamagotchiAngel.returnToTitle = false;
    TamagotchiAngel.languageMenuOpen = false;
    TamagotchiAngel.loadingPopupOpen = false;
    // The sizes match the game's arrays; savedSettings reads the same 50 settings.
    TamagotchiAngel.settings = new int[50];
    TamagotchiAngel.settingsBackup = new int[50];
    TamagotchiAngel.gameStats = new int[45];
  }

  private static void deleteTree(File file) {
    File[] children = file.listFiles();
    // listFiles gives null for a plain file or a missing directory, which ends the recursion.
    for (int i = 0; children != null && i < children.length; i++) {
      deleteTree(children[i]);
    }
    file.delete();
  }

  private static void launch(String... extraLines) throws Exception {
    args = extraLines;
    // The descriptor is the manifest followed by the extra lines, so the game sees both sets of
    // properties.
    File jad = File.createTempFile("TamagotchiAngel", ".jad");
    jad.deleteOnExit();
    OutputStream out = new FileOutputStream(jad);
    File classes = new File(TamagotchiAngel.class.getResource("/TamagotchiAngel.class").toURI()).getParentFile();
    InputStream in = new FileInputStream(new File(classes, "META-INF/MANIFEST.MF"));
    byte[] buffer = new byte[4096];
    // read gives -1 at the end of the stream.
    for (int read; (read = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, read);
    }
    in.close();
    String rms = "memory";
    for (int i = 0; i < extraLines.length; i++) {
      if (extraLines[i].equals("--rms")) {
        // "--rms" takes the next line as its value and is kept out of the descriptor; without it
        // the store is in memory and lost on restart.
        rms = extraLines[++i];
      } else {
        // Each extra line is a "Key: value" descriptor line.
        out.write((extraLines[i] + "\n").getBytes("UTF-8"));
      }
    }
    out.close();
    // The system class loader runs the MIDlet from this JVM's classes, so the tests can read and
    // set its statics.
    Headless.main(new String[] {"--rms", rms, "--usesystemclassloader", "TamagotchiAngel", "--propertiesjad", jad.getPath()});
    frames(2);
  }

  /** Chooses English at the first start and waits for the title. */
  public static void toTitle() throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return TamagotchiAngel.isLanguageMenuOpen() || TamagotchiAngel.screenState == 2;
      }
    });
    // After a restart the saved language skips the menu; otherwise FIRE takes the first entry.
    if (TamagotchiAngel.isLanguageMenuOpen()) {
      press(FIRE);
    }
    waitForScreen(2);
  }

  /** Starts a new game, its clock set to noon, and waits for the egg on the pet's screen. */
  public static void newEgg(String... extraLines) throws Exception {
    java.util.Calendar now = java.util.Calendar.getInstance();
    String[] lines = new String[extraLines.length + 1];
    System.arraycopy(extraLines, 0, lines, 1, extraLines.length);
    // Minutes that bring the phone's clock to 12:00; at 9:45 that is 720 - 585 = 135.
    lines[0] = "PARAM_TIME_OFFSET: " + (12 * 60 - now.get(java.util.Calendar.HOUR_OF_DAY) * 60 - now.get(java.util.Calendar.MINUTE));
    start(lines);
    toTitle();
    press(SOFT2);
    waitForScreen(3);
    waitForMode(1);
  }

  /** Starts a new game and lets the egg hatch: the pet is character 1, back on its screen. */
  public static void newPet(String... extraLines) throws Exception {
    newEgg(extraLines);
    // the egg hatches 30 seconds after the game began
    TamagotchiAngel.timeMarkMs -= 30000;
    waitForMode(6);
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return TamagotchiAngel.gameStats[0] == 1 && TamagotchiAngel.menuMode == 1;
      }
    });
    // the baby gets hungry and unhappy every few minutes, which calls it back to its screen: not while a test runs
    TamagotchiAngel.gameStats[11] = 100;
    TamagotchiAngel.gameStats[12] = 100;
    frames(5); // the events of a minute that has just passed are handled, one a frame
  }

  /** Presses the left soft key and waits for the main menu: from the pet's screen, Help or About. */
  public static void mainMenu() throws Exception {
    press(SOFT1);
    waitForScreen(4);
  }

  /** Lets minutes pass on the phone's clock. */
  public static void passMinutes(int minutes) throws Exception {
    // The offset is in minutes added to the phone's clock.
    TamagotchiAngel.timeOffset += minutes;
    frames(3);
  }

  /** Presses and releases a key, held for the frames after which the game lets go of a soft key by itself. */
  public static void press(int keyCode) throws Exception {
    key("keyPressed", keyCode);
    frames(3);
    key("keyReleased", keyCode);
    // The frames after the release let the game see the key go up, so the next press counts as a
    // new one.
    frames(2);
  }

  /** Presses and releases a key without waiting for the game's frames: on the ad screen, or to end the game. */
  public static void tap(int keyCode) throws Exception {
    key("keyPressed", keyCode);
    // Sleeps instead of frames: on the ad screen or at the end no frames come, and frames would
    // time out.
    Thread.sleep(200);
    key("keyReleased", keyCode);
    Thread.sleep(200);
  }

  /** Hands the key to the current Canvas's handler, as the emulator's event thread does. */
  private static void key(String handler, int keyCode) throws Exception {
    Object current = display().getCurrent();
    // Once the game has ended the current Displayable is no longer its Canvas, and the key is
    // dropped.
    if (!(current instanceof javax.microedition.lcdui.Canvas)) {
      return; // the game has ended
    }
    // getDeclaredMethod sees only the class's own methods, so the search climbs the superclasses
    // until one declares the handler.
    for (Class type = current.getClass(); ; type = type.getSuperclass()) {
      try {
        java.lang.reflect.Method method = type.getDeclaredMethod(handler, int.class);
        // The handlers may be protected.
        method.setAccessible(true);
        method.invoke(current, keyCode);
        return;
      } catch (NoSuchMethodException e) {
        // declared further up
      }
    }
  }

  public static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Walks the icon cursor from the pet's screen to the icon and chooses it. */
  public static void chooseIcon(int icon) throws Exception {
    press('1');
    for (int i = 0; i < icon; i++) {
      press(RIGHT);
    }
    press(FIRE);
  }

  /** The settings as the game's record store holds them. */
  public static int[] savedSettings() throws Exception {
    RecordStore store = RecordStore.openRecordStore("RMS", false);
    // Record 1 holds the settings as big-endian ints, in the order they are read here.
    DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    int[] settings = new int[50];
    for (int i = 0; i < settings.length; i++) {
      settings[i] = data.readInt();
    }
    return settings;
  }

  public static void frames(int count) throws Exception {
    // Counts from the current frame, so the wait is for count new frames.
    final int end = Library.frameCount + count;
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return Library.frameCount >= end;
      }
    });
  }

  /** Waits for the screen, and for the frames after its change that drop the keys pressed meanwhile. */
  public static void waitForScreen(final int screenState) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return TamagotchiAngel.screenState == screenState;
      }
    });
    frames(4);
  }

  public static void waitForMode(final int menuMode) throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return TamagotchiAngel.menuMode == menuMode;
      }
    });
  }

  /** Waits until the pet's current animation has ended. */
  public static void waitForAction() throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !TamagotchiAngel.actionRunning;
      }
    });
  }

  /** Waits up to 20 seconds for the condition. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    // On timeout the error names the screen, mode and frame it stuck on.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out on screen " + TamagotchiAngel.screenState + ", pet screen mode "
            + TamagotchiAngel.menuMode + ", frame " + Library.frameCount);
      }
      Thread.sleep(2);
    }
  }
}
