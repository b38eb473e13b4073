/*
 * Runs a handheld virtual-pet game on a 132x176 canvas supplied by the Library base class:
 * onUpdate and onPaint dispatch on screenState, which moves from start-up and resource loading
 * through the title, the pet screen, the menus, help and about. The pet lives in the 45-int
 * gameStats array, and updateTime advances it one simulated minute at a time. Each minute can
 * raise bits in gameStats[7], which handleEvents turns into lasting state bits in gameStats[8].
 * Animations are opcode scripts loaded from /Anime.bin, stepped by updateAction into a five-slot
 * sprite queue. saveState(1) copies gameStats into the settings array, and saveSettings writes
 * that array to the record store.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TamagotchiAngel extends Library {

  /**
   * Built-in table used until loadTexts replaces currentTexts with the language file. It has 23
   * entries, so indexes above 22 (such as 23, 24, 26 and 36, read by the menus) are only valid
   * after a successful loadTexts. Positions in use here: 2 loading text, 5 loading error, 9-13
   * language names, 14 and 15 the brackets around a selected button, 16 OK, 17 and 18 Yes and No,
   * 19 Quit.
   */
  public static final String[] englishTexts = {
      "Authenticating",
      "Downloading\nFile ...",
      "Loading,\nplease wait ...",
      "Authentication\nfailure",
      "Download Error",
      "Loading Error",
      "Please subscribe\nto Game Club\nin order to use\nthis application.",
      "You must authorize\nthe using network\nto operate the\napplication.",
      "Please reactivate\nthe application\nin the network\nservice area.",
      "English",
      "Espa\u00f1ol",
      "Fran\u00e7ais",
      "Deutsch",
      "Italiano",
      "[ ",
      " ]",
      "OK",
      "Yes",
      "No",
      "Quit",
      "Menu",
      "Pause",
      "Resume"
  };

  /**
   * Same 23-slot layout as englishTexts. The row order of languageTexts, textPaths and
   * languageCodes must stay in step, so that one selectedLanguage value picks matching entries in
   * all three.
   */
  public static final String[] spanishTexts = {
      "Autenticando",
      "Cargando\narchivo ...",
      "Cargando,\nespere por favor ...",
      "Fallo en la\nautenticaci\u00f3n",
      "Error de descarga",
      "Error de carga",
      "Para jugar,\nsuscr?bete en el\nservicio del sitio\nGame Club.",
      "Debes autorizar la\nutilizaci?n de la\nred para que la\naplicaci?n funcione.",
      "Por favor,\nreactiva la\naplicaci?n en el\n?rea de servicio\nde la red.",
      "English",
      "Espa\u00f1ol",
      "Fran\u00e7ais",
      "Deutsch",
      "Italiano",
      "[ ",
      " ]",
      "OK",
      "S\u00ed",
      "No",
      "Salir",
      "Men\u00fa",
      "Pausa",
      "Seguir"
  };

  /**
   * Third row of languageTexts, matching /Text/French.bin and the code fr. Slots are read only by
   * position, so a message repeated here still has to sit at its own index.
   */
  public static final String[] frenchTexts = {
      "Authentification",
      "Veuillez patienter.\nT\u00e9l\u00e9chargement\nen cours ...",
      "Chargement,\nmerci de\npatienter ...",
      "Le fonctionnement\nde l'application\nn\u00e9c\u00e9ssite l'usage\ndu r\u00e9seau.\nVeuillez relancer\nl'application en\nzone de couverture.",
      "Le fonctionnement\nde l'application\nn\u00e9c\u00e9ssite l'usage\ndu r\u00e9seau.\nVeuillez relancer\nl'application en\nzone de couverture.",
      "Erreur de\nchargement",
      "Pour jouer,\nvous devez\n\u00eatre abonn\u00e9\nau site\nGame Club.",
      "Vous devez\nautoriser l'usage\ndu r\u00e9seau\npour que\ncette application\nfonctionne.",
      "Le fonctionnement\nde l'application\nn\u00e9c\u00e9ssite l'usage\ndu r\u00e9seau.\nVeuillez relancer\nl'application en\nzone de couverture.",
      "English",
      "Espa\u00f1ol",
      "Fran\u00e7ais",
      "Deutsch",
      "Italiano",
      "[ ",
      " ]",
      "OK",
      "Oui",
      "Non",
      "Quitter",
      "Menu",
      "Pause",
      "Reprendre"
  };

  /**
   * Fourth row (de). Slots left in English still work, because only the position is read.
   */
  public static final String[] germanTexts = {
      "Authentifizierung",
      "Datei wird\nheruntergeladen ...",
      "L\u00e4dt,\nbitte warten ...",
      "Authentifizierungsfehler.",
      "Fehler beim Herunterladen.",
      "Ladefehler.",
      "Please subscribe\nto Game Club\nin order to use\nthis application.",
      "You must authorize\nthe using network\nto operate the\napplication.",
      "Please reactivate\nthe application\nin the network\nservice area.",
      "English",
      "Espa\u00f1ol",
      "Fran\u00e7ais",
      "Deutsch",
      "Italiano",
      "[ ",
      " ]",
      "OK",
      "Ja",
      "Nein",
      "Quit",
      "Menu",
      "Pause",
      "Resume"
  };

  /**
   * Fifth row (it). drawDialog builds the selected button from slots 14, then 17 or 18, then 15,
   * so those slots must stay filled.
   */
  public static final String[] italianTexts = {
      "Autenticazione",
      "Download file \nin corso...",
      "Caricamento in corso\nattendere...",
      "Errore \nautenticazione",
      "Errore download",
      "Errore caricamento",
      "Please subscribe\nto Game Club\nin order to use\nthis application.",
      "You must authorize\nthe using network\nto operate the\napplication.",
      "Please reactivate\nthe application\nin the network\nservice area.",
      "English",
      "Espa\u00f1ol",
      "Fran\u00e7ais",
      "Deutsch",
      "Italiano",
      "[ ",
      " ]",
      "OK",
      "S\u011b",
      "No",
      "Esci",
      "Menu",
      "Pausa",
      "Riprendi"
  };

  /**
   * Offsets inside the 64-pixel screen area for drawAgeWeight. Entries 0-2 form the age row at y 8
   * (label, number, unit) and entries 3-5 the weight row at y 24, all drawn with anchor 3.
   */
  public static final int[][] statusPositions = {{11, 8}, {34, 8}, {55, 8}, {11, 24}, {34, 24}, {55, 24}};
  /**
   * Rectangles {x, y, w, h} that status page 1 paints relative to (x + 1, y + 18) as the frame of
   * the gauge; the gauge's blocks start at y + 24.
   */
  public static final int[][] gaugeFrameRects = {{0, 0, 2, 2}, {30, 0, 2, 2}, {60, 0, 2, 2}, {2, 2, 58, 2}, {2, 12, 58, 2},
      {0, 4, 2, 8}, {60, 4, 2, 8}};
  /**
   * Black areas drawn when the pet sleeps with state bit 512 clear. They leave a 16x16 hole at x
   * 24..40, y 0..16, where drawPet places sleeping sprite 23 or 24.
   */
  public static final int[][] darkRects = {{0, 0, 24, 16}, {40, 0, 24, 16}, {0, 16, 64, 16}};
  /**
   * Rows {dx, dy, sprite} drawn in jump-game phase 0. drawJumpGame adds gameSlide to each x, so
   * the scenery moves right together with the pet sliding in from the left.
   */
  public static final int[][] gameIntroSprites = {{0, 16, 56}, {16, 0, 55}, {32, 16, 56}, {48, 0, 55}};
  /**
   * Same {dx, dy, sprite} layout, all using sprite 9, shown during the three-second result phase
   * 3.
   */
  public static final int[][] gameResultSprites = {{0, 16, 9}, {16, 0, 9}, {32, 16, 9}, {48, 0, 9}};
  /**
   * Frame offsets of the three pressed-button overlays that drawFrame paints with sprite 8 of
   * sheet 1: index 0 left, 1 middle, 2 right.
   */
  public static final int[][] buttonPressPositions = {{39, 128}, {59, 132}, {79, 128}};
  /**
   * Icon rows {dx, dy, sprite}: entries 0-3 sit on the top row (dy -1) and 4-7 on the bottom row.
   * iconCursor selects among 0-6. Entry 7 is drawn by drawIcons while any bit of mask 31856 is
   * set, and moving the cursor onto 7 leaves icon mode.
   */
  public static final int[][] iconPositions = {{0, -1, 39}, {16, -1, 38}, {32, -1, 41}, {48, -1, 43}, {0, 46, 42},
      {16, 47, 37}, {32, 47, 40}, {48, 47, 36}};
  /**
   * Offsets used by drawClock for the hour, minute and second numbers, the separator sprite, the
   * half-day sprite and the start of the five-dot seconds row.
   */
  public static final int[][] clockPositions = {{22, 0}, {46, 0}, {64, 0}, {30, 0}, {0, 16}, {24, 16}};
  /**
   * 0 start-up, 1 loading, 2 title, 3 pet screen, 4 menu, 5 help, 6 about, 7 splash still to be
   * drawn, 8 splash shown and waiting for a key to quit.
   */
  public static int screenState;
  /**
   * Updates that onUpdate swallows before anything else. The title, help and about screens set it
   * to 1, so the key that opened them is not read a second time.
   */
  public static int waitFrames;
  /**
   * Top-left corner of the 132x176 frame, computed once in onInit from the screen centre; drawGame
   * offsets everything from it.
   */
  public static int frameX;
  public static int frameY;
  /**
   * True when an ad image or ad description property is set. It chooses between the six-item and
   * five-item top menu in the constructor.
   */
  public static boolean adsEnabled;
  /**
   * Cached result of hasSplashProperties. The quit confirmation reads it to choose between the
   * splash screen and quitting at once.
   */
  public static boolean splashPresent;
  public static final String[] logoPaths = {"/logo.png"};
  /**
   * Logos loaded by loadLogoImages; drawLoadingScreen draws logoImages[imageIndex]. With the
   * single path in logoPaths, imageIndex stays 0.
   */
  public static Image[] logoImages;
  public static int imageTotal;
  public static int imageIndex;
  /**
   * Text table that every screen reads by index. It starts as a built-in table and is replaced by
   * the loaded language file.
   */
  public static String[] currentTexts;
  /**
   * Property names read into appProperties at the same index. Entries 0 and 2 feed the about
   * screen, 3 sizes the record store, 5-9 are parsed as integers, and 10 and 11 are the last lines
   * of the about text.
   */
  public static final String[] appPropertyNames = {"MIDlet-Name", "MIDlet-Jar-URL", "MIDlet-Version", "MIDlet-Data-Size",
      "MIDlet-Info-URL", "PARAM_SLEEP", "PARAM_GC_SLEEP", "PARAM_FONT_SIZE", "PARAM_FONT_OFFSET",
      "PARAM_TIME_OFFSET", "PARAM_COPYRIGHT_01", "PARAM_COPYRIGHT_02"};
  public static final String[] adPropertyNames = {"NAMCO-AD-Img0", "NAMCO-AD-Desc0", "NAMCO-AD-URL0", "NAMCO-AD-Img1",
      "NAMCO-AD-Desc1", "NAMCO-AD-URL1", "NAMCO-AD-Img2", "NAMCO-AD-Desc2", "NAMCO-AD-URL2", "NAMCO-AD-Img3",
      "NAMCO-AD-Desc3", "NAMCO-AD-URL3"};
  public static String[] appProperties;
  /**
   * Milliseconds that onUpdate sleeps at the start of every update. It comes from PARAM_SLEEP and
   * is never below 0.
   */
  public static int sleepTime;
  public static int gcSleep;
  /**
   * Minutes added to the device clock in updateDateParts. A value of 60 shifts every shown and
   * simulated hour by one.
   */
  public static int timeOffset;
  /**
   * -1 while no dialog is open, otherwise 0 (no button), 1 (OK) or 2 (yes/no). isDialogOpen only
   * tests for -1.
   */
  public static int dialogType;
  /**
   * Chooses what handleDialogAction does after the dialog closes: 0 quit, 1 quit confirmation, 2
   * plain confirmation.
   */
  public static int dialogMode;
  /**
   * Number of update calls that handleDialogInput ignores after showDialog, so a held key cannot
   * close the dialog at once.
   */
  public static int dialogFrames;
  public static String dialogText;
  /**
   * drawDialog brackets No when this is 0 and Yes when it is 1, and handleDialogAction treats 1 as
   * the affirmative answer. showDialog resets it to 0, so dialogs open on No.
   */
  public static int dialogSelection;
  /**
   * Box size from showDialog, clamped to 64..124 pixels on each side.
   */
  public static int dialogWidth;
  public static int dialogHeight;
  /**
   * Height of the text part of the dialog: one row taller than the lines of text.
   */
  public static int textBlockHeight;
  public static int buttonRowHeight;
  /**
   * While true, the next call to handleLanguageMenu reloads the texts instead of reading keys.
   */
  public static boolean loadingPopupOpen;
  public static int loadingPopupWidth;
  public static int loadingPopupHeight;
  public static int defaultLanguage;
  /**
   * Number of languages; the language cursor wraps modulo this value.
   */
  public static int languageCount;
  /**
   * Text indexes of the five language names, listed in this order by drawLanguageMenu.
   */
  public static final int[] languageNameIds;
  public static final String[][] languageTexts;
  /**
   * Index into languageTexts, textPaths and languageCodes. -1 means none has been chosen yet,
   * which makes needsLanguageSelection true.
   */
  public static int selectedLanguage;
  /**
   * Language in force when the menu opened. A confirm that keeps it closes the menu without
   * reloading the texts.
   */
  public static int previousLanguage;
  public static boolean languageMenuOpen;
  public static int languageCursor;
  /**
   * True when the language menu was opened at start-up. In that case the soft key cannot cancel
   * it, and confirming leads to the loading screen instead of a reload.
   */
  public static boolean returnToTitle;
  public static boolean hasLanguageChoice;
  /**
   * Sprite sheet files, picked through characterImageIds by character. Entry 5 also supplies sheet
   * 2, used on the title screen.
   */
  public static final String[] imagePaths;
  public static final String[] textPaths;
  /**
   * Expected number of loaded items for the progress bar. It holds 999 until loadResources adds up
   * the real counts.
   */
  public static int loadTotal;
  /**
   * 0 loading, 1 failed, 2 done; handleLoadingScreen leaves the screen once it reads 2.
   */
  public static int loadState;
  /**
   * Sprite ids in sheet 2; enterGameTitle picks one at random to walk across the title.
   */
  public static final int[] titleCharacterIds;
  /**
   * x of the walking title character. It moves 2 pixels left each update and restarts at
   * titleScrollStart.
   */
  public static int titleCharX;
  public static int titleScrollWidth;
  public static int titleScrollLeft;
  public static int titleScrollStart;
  public static int titleCharacterId;
  public static int titleCharacterOffset;
  /**
   * Layout ids of the reset and quit rows: 4 and 5 with the ad row, 3 and 4 without.
   */
  public static int resetItemId;
  public static int quitItemId;
  /**
   * Text ids of the top menu rows, in display order.
   */
  public static int[] menuIndexes;
  /**
   * Action id of each top menu row. handleTopMenu switches on the id at the cursor rather than on
   * the row number.
   */
  public static int[] menuLayout;
  /**
   * Row numbers of the option items. handleOptions and drawMenuList compare the cursor with these.
   */
  public static final int soundOptionId;
  public static final int vibrationOptionId;
  public static final int labelsOptionId;
  public static final int colorOptionId;
  /**
   * Row of the language option, or -3 when there is none. optionCursor can never take that value.
   */
  public static int languageOptionId;
  /**
   * Last option row. It also bounds moveCursor on the options page.
   */
  public static final int backOptionId;
  public static int[] optionsIndexes;
  /**
   * Text ids Yes (17) and No (18). Row 0 is Yes, so the confirmations open with optionCursor 1, on
   * No.
   */
  public static final int[] yesNoIndexes;
  public static final int[] singleOptionIndexes;
  /**
   * Every list the menus can show; canShowArrows measures each one to decide whether the selection
   * arrows fit.
   */
  public static int[][] menuGroups;
  /**
   * 0 top list, 1 options, 2 reset confirmation, 3 reset notice, 4 quit confirmation, 5 quit
   * notice.
   */
  public static int menuPage;
  public static int optionCursor;
  public static int mainCursor;
  public static int[] currentMenuLayout;
  public static int[] currentMenuItems;
  /**
   * Whether drawSelectionBar adds the arrow sprites. It is recomputed when the menu opens and when
   * the language changes.
   */
  public static boolean showArrows;
  /**
   * Language codes passed to the ad screen, indexed by selectedLanguage.
   */
  public static final String[] languageCodes;
  /**
   * Text ids of the help pages, in page order.
   */
  public static final int[] helpPageIds;
  public static int helpPage;
  /**
   * Update counter, kept non-negative by the 0x7fffffff mask in handleGame. isAnimFrame zeroes it
   * after a reset, and animTick divides it by 8.
   */
  public static int frameCounter;
  /**
   * Jump game phase: 0 slide-in, 1 rounds running, 2 hit reaction, 3 result shown for three
   * seconds, 4 reaction to the result.
   */
  public static int gamePhase;
  public static int gameSlide;
  /**
   * x of the obstacle in the screen area. It starts at 80, past the 64-pixel width, and moves 4
   * pixels left each update.
   */
  public static int obstacleX;
  public static int petOffsetX;
  /**
   * 0 while on the ground. A jump counts 1 to 8, and the next update returns it to 0.
   */
  public static int jumpFrame;
  public static boolean obstacleHit;
  public static int dodgeCount;
  public static int hitCount;
  /**
   * Games in a row without a single dodge; two of them grant a consolation point.
   */
  public static int lossStreak;
  public static long gameStartTime;
  public static long resultTime;
  public static boolean gamePlayed;
  public static int snackStep;
  /**
   * Evolution frames, indexed by evolutionFrame (or frame mod 6). Each row is {sheet, sprite, dx,
   * dy, anchor}. Null frames draw nothing from this table.
   */
  public static final int[][][] animFrames;
  /**
   * 0 when the previous character (gameStats[29]) was 0, giving six frames with the swap at frame
   * 3. 1 otherwise, giving twelve frames with the swap at frame 6.
   */
  public static int evolutionType;
  public static int evolutionFrame;
  /**
   * 0 pet shown, 1-2 curtain and beam shrink, 3 a one-update pause, 4 sprite slides in, 5 final
   * screen.
   */
  public static int farewellPhase;
  public static int farewellCurtain;
  public static int farewellBeamY;
  public static int farewellSpriteX;
  public static int farewellTargetX;
  /**
   * Character to restore when the farewell started with character 13 swapped in; otherwise -1.
   */
  public static int savedCharacter;
  public static boolean farewellSwaying;
  public static boolean farewellSwayBack;
  public static int farewellSway;
  /**
   * Sprite id in the character sheet for each character, drawn by the leaving sequence in phase 5.
   */
  public static final int[] faceIndexes;
  /**
   * Phases 0-4 step once per animation frame, phase 5 blinks for 18 seconds, phase 6 is the final
   * screen.
   */
  public static int leavePhase;
  public static boolean leaveBlink;
  public static long leaveStartTime;
  /**
   * {fill, rim} colours of the colour swatch, one pair for each of the four colour settings.
   */
  public static final int[][] colorPairs;
  /**
   * Frame background colour for each colour setting; bgPalette gives the matching pair of side
   * sprites from sheet 1.
   */
  public static final int[] bgColors;
  public static final int[][] bgPalette;
  /**
   * Text ids of the icon labels, indexed by iconCursor 0-6.
   */
  public static final int[] labelIds;
  /**
   * Year, month (1-12), day, hour (0-23), minute and second of the offset clock, filled by
   * updateDateParts.
   */
  public static int[] dateParts;
  public static boolean clockEntering;
  /**
   * Horizontal slide of the clock view in pixels, 0..64.
   */
  public static int clockSlide;
  /**
   * Offset clock time in milliseconds; elapsedMinutes turns it into a minute count.
   */
  public static long currentTimeMs;
  /**
   * Maps a character to its imagePaths entry and to its animation set in scriptTable.
   */
  public static final int[] characterImageIds;
  /**
   * One row per character. Column 0 arms timer 17 (timer 16 for character 1). Columns 1-5 are base
   * minutes for timers 10-14, and column 6 arms timer 15. Column 7 is the count kept in
   * gameStats[28], column 8 the weight cap, and columns 10-11 the hours that bound the awake span.
   */
  public static final int[][] characterParams;
  /**
   * Sheet (3 or 4) the pet is drawn from. loadCharacterSheet fills the other sheet, so the current
   * sprites stay valid while loading.
   */
  public static int characterSheet;
  /**
   * Sheet filled by the last successful loadCharacterSheet; applyCharacter makes it current.
   */
  public static int loadedSheet;
  /**
   * Effect sprite ids in sheet 0, indexed by the first operand of script opcode 1.
   */
  public static final int[] effectSpriteIds;
  /**
   * Script index in actionScripts, or -1 when no action runs.
   */
  public static int actionIndex;
  /**
   * Step within the script; updateAction runs one step per animation frame.
   */
  public static int actionStep;
  /**
   * Animation frames left to wait before the next step, set by opcode 2.
   */
  public static int actionWait;
  /**
   * Remaining repeats for opcode 3; actionStarted tells the first visit from later ones.
   */
  public static int actionRepeat;
  public static boolean actionStarted;
  public static boolean animReset;
  /**
   * True from startAction until the script runs past its last step. Many pet-screen modes wait for
   * it to drop.
   */
  public static boolean actionRunning;
  public static int[][][] actionScripts;
  /**
   * Scripts for each animation set, as [set][script][step][command words], read by loadAnimations.
   */
  public static int[][][][] scriptTable;
  /**
   * Frames between animation steps. isAnimFrame restores 7 each time it fires, so a value set by
   * opcode 4 only spaces the next step.
   */
  public static int frameSkip;
  /**
   * Five slots of {sheet, sprite, x, y, layer}. A sprite of -1 marks an empty slot, and layer 1
   * marks effect sprites.
   */
  public static int[][] spriteQueue;
  public static int spriteCount;
  /**
   * Pet state, saved in settings[5..49]. Index 0 character, 1 age (max 99), 2 weight, 3 and 4
   * drawn as four-slot rows, 5 a gauge, 6 droppings (max 8). 7 holds event bits, 8 state bits and
   * 9 a minute stamp. 10-24 are minute timers where -1 means idle, 25-27 miss counts, and 29 the
   * previous character.
   */
  public static int[] gameStats;
  /**
   * Time stamp set by markTime; hasElapsed measures from it, and checkHatch uses it to hatch the
   * egg.
   */
  public static long timeMarkMs;
  /**
   * Hour and minute as of the previous updateTime. They advance one minute per simulated minute,
   * so catch-up runs see the hour each minute had.
   */
  public static int lastHour;
  public static int lastMinute;
  /**
   * Pet screen mode; setMenuMode sets it, and updateHome and drawHome switch on it.
   */
  public static int menuMode;
  public static boolean iconCursorVisible;
  public static int iconCursor;
  /**
   * Time in seconds of the last icon-cursor activity, used by checkIdle to hide the cursor.
   */
  public static long cursorShownSec;
  public static int idleCount;
  /**
   * Progress 0..64 of the wash slide; the stripes and the pet move left by this many pixels.
   */
  public static int washProgress;
  /**
   * Chooses which key masks light the left and middle buttons in drawFrame. It is 0 normally, 1
   * for one update after the row mask on icon 3, and 2 during the jump game.
   */
  public static int keyLayout;
  /**
   * Set for one update when a cancel key is read, so drawFrame lights the right button.
   */
  public static boolean cancelPressed;
  /**
   * Status page 0-3, reset to 0 by every setMenuMode.
   */
  public static int statusPage;
  /**
   * 0 or 1, flipped with XOR: 0 feeds at once, 1 starts the snack sequence.
   */
  public static int mealChoice;
  public static int lightChoice;
  // 0 sound, 1 vibration, 2 language, 3 icon labels, 4 color, 5.. copy of the pet stats
  public static int[] settings;
  /**
   * Copy of settings as last read or written. saveSettings compares against it and skips the write
   * when nothing has changed.
   */
  public static int[] settingsBackup;

  static {
    // Language 0 (English) is used while no saved choice exists.
    defaultLanguage = 0;
    languageCount = 5;
    languageNameIds = new int[]{9, 10, 11, 12, 13};
    languageTexts = new String[][]{englishTexts, spanishTexts, frenchTexts, germanTexts, italianTexts};
    // -1 until a language is chosen; selectLanguageTexts falls back to defaultLanguage meanwhile.
    selectedLanguage = -1;
    imagePaths = new String[]{"/Image/01_Ufo.bin", "/Image/02_Ghost.bin", "/Image/03_Marutchi.bin", "/Image/04_Tamatchi.bin",
        "/Image/05_Takotchi.bin", "/Image/06_Chestnut.bin", "/Image/07_Ginjirotchi.bin", "/Image/08_Chubby.bin",
        "/Image/09_Tarakotchi.bin", "/Image/10_Oyajitchi.bin", "/Image/11_Twin.bin", "/Image/12_Shogun.bin",
        "/Image/13_Cactus.bin", "/Image/14_Lucky.bin"};
    textPaths = new String[]{"/Text/English.bin", "/Text/Spanish.bin", "/Text/French.bin", "/Text/German.bin",
        "/Text/Italian.bin"};
    titleCharacterIds = new int[]{4, 10, 11};
    // Option items; the language item only exists when a language choice is offered
    int count = 0;
    // Room for all six option rows. count ends at 6 with the language row and 5 without, and the
    // array is trimmed to that size below.
    int[] items = new int[6];
    soundOptionId = 0;
    items[0] = 51;
    count++;
    vibrationOptionId = 1;
    count++;
    items[1] = 52;
    labelsOptionId = 2;
    count++;
    items[2] = 53;
    colorOptionId = 3;
    count++;
    items[3] = 54;
    // supportsLanguages returns true, so the language row is added as row 4.
    hasLanguageChoice = supportsLanguages();
    if (hasLanguageChoice) {
      languageOptionId = 4;
      count++;
      items[4] = 55;
    } else {
      languageOptionId = -3;
    }
    // The back row takes the next free row, 5 with the language row, so moveCursor on the options
    // page covers rows 0..5.
    backOptionId = count;
    items[count++] = 56;
    optionsIndexes = new int[count];
    System.arraycopy(items, 0, optionsIndexes, 0, count);
    yesNoIndexes = new int[]{17, 18};
    singleOptionIndexes = new int[]{16};
    languageCodes = new String[]{"en", "es", "fr", "de", "it"};
    helpPageIds = new int[]{67, 68, 69, 70, 71};
    // Only frames 0-2 have sprites. Frames 3-5 are null, so drawEvolution draws nothing in frame 3
    // and only the pet in frames 4 and 5.
    animFrames = new int[][][]{{{0, 0, 32, 0, 17}}, {{0, 1, 32, 0, 17}}, {{0, 2, 0, 0, 20}, {0, 3, 64, 0, 24}},
        null, null, null};
    faceIndexes = new int[]{0, 6, 5, 5, 5, 8, 10, 7, 5, 1, 4, 7, 0, 6};
    colorPairs = new int[][]{{16052986, 16777042}, {16169674, 16777042}, {12244723, 16777042}, {15852684, 16777042}};
    bgColors = new int[]{15987700, 16301789, 13297916, 16115348};
    bgPalette = new int[][]{{4, 5}, {6, 7}, {6, 7}, {4, 5}};
    labelIds = new int[]{60, 61, 62, 63, 64, 65, 66};
    dateParts = new int[6];
    characterImageIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    // Rows follow character numbers 0-13. Rows 0 and 1 carry -1 hours, and sleepEventFlag reads
    // the hours only for characters above 1.
    characterParams = new int[][]{{1, -1, -1, -1, -1, -1, -1, 1, 30, -1, -1, -1},
        {60, 180, 2, 5, -1, -1, -1, 1, 30, -1, -1, -1}, {2, 180, 240, 240, 360, 700, 800, 2, 50, -1, 8, 20},
        {2, 180, 240, 240, 700, 360, 860, 2, 50, -1, 8, 20},
        {2, 180, 220, 300, 600, 220, 400, 2, 60, -1, 9, 20},
        {3, 120, 240, 240, 700, 350, 900, 1, 80, 15, 8, 21},
        {3, 120, 240, 240, 740, 350, 1200, 1, 70, 16, 9, 22},
        {2, 120, 180, 200, 700, 220, 800, 3, 60, 17, 9, 22},
        {2, 120, 220, 240, 700, 360, 600, 3, 50, 18, 9, 21},
        {2, 120, 380, 400, 760, 400, 800, 3, 40, 19, 10, 23},
        {4, 120, 280, 270, 410, 200, 1200, 1, 90, 20, 8, 22},
        {4, 120, 360, 250, 700, 240, 650, 3, 40, 22, 10, 23},
        {4, 120, 360, 370, 380, 700, 800, 3, 90, 21, 10, 23},
        {3, 120, 400, 390, 730, 410, 1200, 1, 90, 23, 8, 22}};
    // Starts at 3, so the first loadCharacterSheet fills sheet 4.
    characterSheet = 3;
    effectSpriteIds = new int[]{4, 5, 10, 6, 7, 13, 14, 15, 17, 18, 19, 16, 21, 22, 25, 26, 31, 32};
    spriteQueue = new int[5][5];
    // 45 stats, matching the settings slots 5..49 used by backupStats and restoreStats.
    gameStats = new int[45];
    menuMode = 0;
    iconCursorVisible = false;
    iconCursor = 0;
    cursorShownSec = 0L;
    idleCount = 0;
    washProgress = 0;
    keyLayout = 0;
    cancelPressed = false;
    mealChoice = 0;
    lightChoice = 0;
    // Fifty ints: five settings followed by the 45 stats, written in this order by saveSettings.
    settings = new int[50];
    settingsBackup = new int[50];
  }

  /**
   * Passes the 132x176 size to Library and builds one of two top menus. In both, menuGroups holds
   * the top list, options, yes/no and single-button lists in that order.
   */
  public TamagotchiAngel() {
    super(132, 176, 1);
    adsEnabled = hasAdProperties();
    midlet = this;
    // With ads, the rows are text ids 45, 46, 47, 72, 48, 49, with layout ids 0-5; id 3 opens the
    // ad screen.
    if (adsEnabled) {
      menuIndexes = new int[6];
      menuIndexes[0] = 45;
      menuIndexes[1] = 46;
      menuIndexes[2] = 47;
      menuIndexes[3] = 72;
      menuIndexes[4] = 48;
      menuIndexes[5] = 49;
      menuGroups = new int[4][0];
      menuGroups[0] = menuIndexes;
      menuGroups[1] = optionsIndexes;
      menuGroups[2] = yesNoIndexes;
      menuGroups[3] = singleOptionIndexes;
      resetItemId = 4;
      quitItemId = 5;
      menuLayout = new int[6];
      menuLayout[0] = 0;
      menuLayout[1] = 1;
      menuLayout[2] = 2;
      menuLayout[3] = 3;
      menuLayout[4] = resetItemId;
      menuLayout[5] = quitItemId;
    }
    // Without ads, the ad row is dropped and reset and quit shift down to ids 3 and 4.
    // handleTopMenu reads them through resetItemId and quitItemId.
    if (!adsEnabled) {
      menuIndexes = new int[5];
      menuIndexes[0] = 45;
      menuIndexes[1] = 46;
      menuIndexes[2] = 47;
      menuIndexes[3] = 48;
      menuIndexes[4] = 49;
      menuGroups = new int[4][0];
      menuGroups[0] = menuIndexes;
      menuGroups[1] = optionsIndexes;
      menuGroups[2] = yesNoIndexes;
      menuGroups[3] = singleOptionIndexes;
      resetItemId = 3;
      quitItemId = 4;
      menuLayout = new int[5];
      menuLayout[0] = 0;
      menuLayout[1] = 1;
      menuLayout[2] = 2;
      menuLayout[3] = resetItemId;
      menuLayout[4] = quitItemId;
    }
  }

  /**
   * Runs once before the first update: places the frame, stirs the random generator, closes the
   * dialog and enters start-up.
   */
  public final void onInit() {
    frameX = anchorOffset(0, halfWidth, 132, 1);
    frameY = anchorOffset(1, halfHeight, 176, 2);
    // Advance the random generator a varying number of times
    int skips = (int) (System.currentTimeMillis() % 50L);
    // The number of draws is the clock's milliseconds mod 50, so 0 to 49 values are thrown away. A
    // start at a time ending in ...1237 ms discards 37, so random choices differ between runs.
    for (int i = 0; i < skips; i++) {
      nextRandom(256);
    }
    // dialogType defaults to 0, which isDialogOpen would read as an open dialog, so it must be set
    // to -1 before the first update.
    resetDialog();
    enterTitleScreen();
  }

  /**
   * Clears key states only when no dialog is open, requests two full redraws and sets the key
   * delay.
   */
  public final void onStart() {
    if (!isDialogActive()) {
      resetKeyStates();
    }
    redrawTicks += 2;
    setKeyDelay(2);
  }

  public static boolean isDialogActive() {
    return isDialogOpen();
  }

  /**
   * One update: sleep, honour waitFrames, then let exactly one input owner act, in this order:
   * language overlay, global sound and vibration keys, dialog, then the current screen.
   */
  public final void onUpdate() {
    sleep(sleepTime);
    if (waitFrames > 0) {
      waitFrames--;
      return;
    }
    // The language overlay takes all input. On the start-up path a confirmed choice goes straight
    // to loading.
    if (isLanguageMenuOpen()) {
      // From the options the menu leaves selectedLanguage set and returnToTitle false, so
      // needsLanguageSelection is false and the menu screen stays.
      if (handleLanguageMenu() && needsLanguageSelection()) {
        enterLoadingScreen();
      }
      return;
    }
    // From the title onward, star and pound toggle sound and vibration on every screen and save at
    // once. They are inactive behind a dialog.
    if (screenState >= 2 && !isDialogActive()) {
      if (isKeyJustPressed(KEY_ASTERISK)) {
        toggleSound(true);
        redrawTicks++;
        saveSettings();
      }
      if (isKeyJustPressed(KEY_POUND)) {
        toggleVibration();
        vibrate(3);
        redrawTicks++;
        saveSettings();
      }
    }
    // A dialog blocks the screen below it; its action runs only on the update that closes it.
    if (isDialogOpen()) {
      if (handleDialogInput()) {
        handleDialogAction();
      }
      return;
    }
    switch (screenState) {
      case 0:
        // handleHomeKey needs no key: on the first update it loads the properties, settings and
        // logos. The language menu comes first when no language was saved.
        if (handleHomeKey()) {
          if (needsLanguageSelection()) {
            enterLanguageMenu(true);
            return;
          }
          enterLoadingScreen();
          return;
        }
        break;
      case 1:
        if (handleLoadingScreen()) {
          enterGameTitle();
          return;
        }
        break;
      // Title, game and menu each handle their own exits. Help and about return to the menu
      // without resetting its cursor.
      case 2:
        handleGameTitle();
        return;
      case 3:
        handleGame();
        return;
      case 4:
        if (handleMainMenu()) {
          resumeGame();
          return;
        }
        break;
      case 5:
        if (handleHelp()) {
          enterMainMenu(false);
          return;
        }
        break;
      case 6:
        if (handleAbout()) {
          enterMainMenu(false);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Draws the current screen, then the overlays in a fixed order: language menu, loading popup,
   * dialog and soft keys. The dialog therefore ends on top.
   */
  public final void onPaint(Graphics graphics) {
    if (!isDialogOpen() || !isLanguageMenuOpen() || !isLoadingPopupOpen() || redrawTicks > 0) {
      switch (screenState) {
        case 0:
          drawTitleBackground(graphics);
          break;
        case 1:
          drawLoadingScreen(graphics);
          break;
        case 2:
          drawGameTitle(graphics);
          break;
        case 3:
          drawGame(graphics);
          break;
        case 4:
          drawMainMenu(graphics);
          break;
        case 5:
          drawHelp(graphics);
          break;
        case 6:
          drawAbout(graphics);
          break;
        // Splash screen: the image property wins over the text property, and either path switches
        // screenState to 8 while drawing.
        case 7:
          if (getApp().getAppProperty("NAMCO-SPLASH-Img") != null) {
            drawSplashImage(graphics);
            drawSoftkeyButton(graphics, "OK", 1, height, 36);
            break;
          }
          if (getApp().getAppProperty("NAMCO-SPLASH-Text") != null) {
            drawSplashText(graphics);
            drawSoftkeyButton(graphics, "OK", 1, height, 36);
          }
          break;
        // State 8 has no update handler, so its keys are read here during painting; the mask or
        // the left soft key saves the pet and quits.
        case 8:
          if (!isKeyJustPressed(-23071745) && !isKeyJustPressed(KEY_SOFT1)) {
            break;
          }
          saveState(1);
          requestQuit();
          break;
        default:
          break;
      }
    }
    if (isLanguageMenuOpen() && hasLanguageChoice) {
      drawLanguageMenu(graphics);
    }
    if (isLoadingPopupOpen()) {
      drawLoadingPopup(graphics);
    }
    // In state 8 the splash stays on screen with no dialog or soft keys drawn over it.
    if (screenState != 8) {
      drawDialog(graphics);
      drawSoftkeys(graphics);
    }
  }

  /**
   * Loads the splash image named by the property on every call. On failure it still switches to
   * state 8, so the exit key keeps working.
   */
  public static void drawSplashImage(Graphics graphics) {
    try {
      fillScreen(graphics);
      Image image = Image.createImage(getApp().getAppProperty("NAMCO-SPLASH-Img"));
      // The shift binds after the subtraction, so y is (height - imageHeight) / 2: a 100-pixel
      // image on a 176-pixel screen gives 38.
      int y = Library.height - image.getHeight() >> 1;
      // The right soft key gets OK and the left one is cleared, matching the OK button that
      // onPaint draws.
      setCommand(1, currentTexts[16]);
      setCommand(0, null);
      drawImage(graphics, image, Library.halfWidth, y, 17);
      screenState = 8;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      screenState = 8;
      return;
    }
  }

  /**
   * Wraps the splash text to the screen width minus 10 and centres the block vertically: three
   * 12-pixel lines on a 176-pixel screen start at (176 - 36) / 2 = 70.
   */
  public static void drawSplashText(Graphics graphics) {
    String[] lines = Library.wrapText(graphics, getApp().getAppProperty("NAMCO-SPLASH-Text"), Library.width - 10);
    setColor(graphics, 3460349);
    fillScreen(graphics);
    setCommand(1, currentTexts[16]);
    setCommand(0, null);
    int y = Library.height - lines.length * graphics.getFont().getHeight() >> 1;
    for (int i = 0; i < lines.length; i++) {
      setColor(graphics, 16777215);
      drawString(graphics, lines[i], Library.halfWidth, y, 17);
      y += graphics.getFont().getHeight();
    }
    screenState = 8;
  }

  /**
   * Soft key labels are painted here only in full-screen mode.
   */
  public static void drawSoftkeys(Graphics graphics) {
    if (isFullScreen()) {
      String left = getCommandLabel(0);
      String right = getCommandLabel(1);
      drawSoftkeyButton(graphics, left, 1, height, 36);
      drawSoftkeyButton(graphics, right, width - 1, height, 40);
    }
  }

  /**
   * Draws a soft key as a button: dark outline, light body, darker right edge, white face and two
   * cap sprites, with the label centred. Null or empty labels draw nothing.
   */
  public static void drawSoftkeyButton(Graphics graphics, String label, int x, int y, int anchor) {
    if (label != null && label.compareTo("") != 0) {
      // Width covers the text, 4 pixels of padding and both cap sprites: a 30-pixel label with
      // 3-pixel caps gives 40.
      int buttonWidth = stringWidth(label) + 4 + spriteWidth(0, 48) + spriteWidth(0, 49);
      int buttonHeight = fontHeight + 3;
      int left = anchorOffset(0, x, buttonWidth, anchor);
      int top = anchorOffset(1, y, buttonHeight, anchor);
      setColor(graphics, 3618358);
      fillRect(graphics, left, top + 2, buttonWidth, buttonHeight - 2);
      fillRect(graphics, left + 2, top, buttonWidth - 4, 1);
      setColor(graphics, 13158601);
      fillRect(graphics, left + 1, top + 1, buttonWidth - 2, buttonHeight - 1);
      setColor(graphics, 9671043);
      fillRect(graphics, left + buttonWidth - 2, top + 1, 1, buttonHeight - 1);
      setColor(graphics, 16777215);
      fillRect(graphics, left + 2, top + 2, buttonWidth - 4, buttonHeight - 2);
      drawSprite(graphics, 0, 48, left, top, 4);
      drawSprite(graphics, 0, 49, left + buttonWidth, top, 8);
      setColor(graphics, 2105376);
      drawString(graphics, label, left + buttonWidth / 2, top + 2, 1);
    }
  }

  /**
   * Loads every logo path. Any error, including a missing file, returns false, and handleHomeKey
   * then shows the loading error.
   */
  public static boolean loadLogoImages() {
    try {
      imageTotal = logoPaths.length;
      logoImages = new Image[imageTotal];
      imageIndex = 0;
      for (int i = 0; i < imageTotal; i++) {
        logoImages[i] = loadImage(logoPaths[i]);
      }
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Draws one of the logos loaded by loadLogoImages at the given anchor.
   */
  public static void drawLogo(Graphics graphics, int index, int x, int y, int anchor) {
    drawImage(graphics, logoImages[index], x, y, anchor);
  }

  /**
   * Points currentTexts at a built-in table: the chosen language, or the default one while none is
   * chosen.
   */
  public static void selectLanguageTexts() {
    if (selectedLanguage != -1) {
      currentTexts = languageTexts[selectedLanguage];
      return;
    }
    currentTexts = languageTexts[defaultLanguage];
  }

  /**
   * Reads only the leading unsigned short of the language file, its entry count, for the progress
   * total. The stream is closed even on failure, and selectedLanguage must be 0-4 here.
   */
  public static int readTextCount() throws Throwable {
    DataInputStream stream = null;
    try {
      return (stream = new DataInputStream(getApp().getClass().getResourceAsStream(textPaths[selectedLanguage])))
          .readUnsignedShort();
    } finally {
      closeInput(stream);
    }
  }

  /**
   * Language file layout: an unsigned short count N, then N unsigned short byte lengths, then N
   * UTF-8 strings back to back. With N = 2 and lengths 5 and 3, eight text bytes follow the six
   * header bytes.
   */
  public static void loadTexts() throws Throwable {
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getApp().getClass().getResourceAsStream(textPaths[selectedLanguage]));
      int[] lengths = new int[stream.readUnsignedShort()];
      for (int i = 0; i < lengths.length; i++) {
        lengths[i] = stream.readUnsignedShort();
      }
      String[] texts = new String[lengths.length];
      for (int i = 0; i < texts.length; i++) {
        byte[] bytes = new byte[lengths[i]];
        readFully(stream, bytes);
        texts[i] = new String(bytes, "UTF-8");
        // Each string counts as one loaded item, which readTextCount added to loadTotal, so the
        // progress bar advances per string.
        loadedCount++;
      }
      // currentTexts changes only after the whole file is read, so an error leaves the previous
      // table in place.
      currentTexts = null;
      currentTexts = texts;
    } finally {
      closeInput(stream);
    }
  }

  /**
   * Either the first ad image property or the first ad description property turns the ad menu row
   * on.
   */
  public static boolean hasAdProperties() {
    if (getApp().getAppProperty("NAMCO-AD-Img0") != null) {
      return true;
    }
    return getApp().getAppProperty("NAMCO-AD-Desc0") != null;
  }

  /**
   * True when either splash property is set; the result chooses between the splash screen and
   * quitting at once.
   */
  public static boolean hasSplashProperties() {
    for (int i = 0; i < adPropertyNames.length; i++) {
      if (getApp().getAppProperty("NAMCO-SPLASH-Img") != null || getApp().getAppProperty("NAMCO-SPLASH-Text") != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads all twelve properties, then parses the five PARAM values and the data size. A missing or
   * non-numeric value throws NumberFormatException and returns false, which stops start-up with
   * the loading error.
   */
  public static boolean loadAppProperties() {
    try {
      appProperties = new String[12];
      for (int i = 0; i < appProperties.length; i++) {
        appProperties[i] = getApp().getAppProperty(appPropertyNames[i]);
      }
      sleepTime = Integer.parseInt(appProperties[5]);
      gcSleep = Integer.parseInt(appProperties[6]);
      int fontSize = Integer.parseInt(appProperties[7]);
      int fontOffset = Integer.parseInt(appProperties[8]);
      timeOffset = Integer.parseInt(appProperties[9]);
      int dataSize = Integer.parseInt(appProperties[3]);
      // The record store is sized from the data-size property before loadSettings reads from it.
      setRecordStore("RMS", dataSize);
      if (sleepTime < 0) {
        sleepTime = 0;
      }
      if (gcSleep < 0) {
        gcSleep = 0;
      }
      // Font sizes outside 0-3 are ignored, and the default font stays.
      if (fontSize >= 0 && fontSize <= 3) {
        setFontIndex(fontSize);
      }
      setOffset(0, fontOffset);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * -1 is the closed marker that every isDialogOpen check relies on.
   */
  public static void resetDialog() {
    dialogType = -1;
  }

  /**
   * @param text text of the dialog
   * @param type 0 = no button, 1 = OK, 2 = yes/no
   * @param mode action taken when the dialog is closed
   */
  public static void showDialog(String text, int type, int mode) {
    // Sizing: the width is the widest line plus 10, the text block is (newlines + 2) rows of
    // fontHeight + 1, and a yes/no dialog adds two rows. Text with one newline, fontHeight 12 and
    // yes/no gives 39 + 26 + 10 = 75 pixels of height.
    dialogText = text;
    dialogType = type;
    dialogMode = mode;
    dialogFrames = 1;
    dialogSelection = 0;
    if (0 == dialogType) {
      buttonRowHeight = 0;
    } else if (1 == dialogType) {
      buttonRowHeight = fontHeight + 1;
    } else {
      buttonRowHeight = (fontHeight + 1) * 2;
    }
    int boxWidth = maxLineWidth(text, '\n') + 10;
    textBlockHeight = (countChar(text, '\n') + 1 + 1) * (fontHeight + 1);
    int boxHeight = textBlockHeight + buttonRowHeight + 10;
    dialogWidth = clamp(boxWidth, 64, 124);
    dialogHeight = clamp(boxHeight, 64, 124);
    // Sound channels 1-3 pause and the soft keys lock while the dialog is up. handleDialogAction
    // unlocks them, and resumes channel 0 in the modes that continue the app.
    pauseSound(1);
    pauseSound(2);
    pauseSound(3);
    lockCommands();
    // Clearing the keys, together with dialogFrames, keeps the key that opened the dialog from
    // answering it.
    clearKeyInput();
    flushRepaint();
  }

  public static boolean isDialogOpen() {
    if (dialogType != -1) {
      return true;
    }
    return false;
  }

  /**
   * Ignores one update after opening. After that, the navigation mask flips a yes/no selection
   * between 0 and 1, and the confirm mask closes types 1 and 2. Type 0 dialogs never close here.
   * Returns true only on the update that closes the dialog.
   */
  public static boolean handleDialogInput() {
    if (dialogFrames > 0) {
      dialogFrames--;
    } else if (dialogType == 2 && isKeyJustPressed(655620)) {
      dialogSelection = 1 - dialogSelection;
    } else if (dialogType != 0 && isKeyJustPressed(1048608)) {
      // Closing asks for a redraw, so the screen behind is repainted without the box.
      redrawTicks++;
      dialogType = -1;
      return true;
    }
    return false;
  }

  /**
   * Runs the mode of the closed dialog. Mode 0 quits (used for load errors). Mode 1 on Yes shows
   * the splash or saves and quits, and on No resumes sound. Mode 2 resumes sound on No and does
   * nothing else on Yes.
   */
  public static void handleDialogAction() {
    switch (dialogMode) {
      case 0:
        requestQuit();
        return;
      case 1:
        unlockCommands();
        if (dialogSelection == 1) {
          if (hasSplashProperties()) {
            screenState = 7;
            // screenState 7 is drawn and advanced by onPaint; the left soft key gets the splash
            // screen's label.
            setCommand(0, currentTexts[24]);
            return;
          }
          saveState(1);
          requestQuit();
          return;
        }
        resumePausedSound(0);
        return;
      case 2:
        unlockCommands();
        if (dialogSelection == 1) {
          return;
        }
        resumePausedSound(0);
        break;
      default:
        break;
    }
  }

  /**
   * Centres the box, draws two outline rings around it, centres the text block and button row
   * together inside, then draws the buttons for the dialog type.
   */
  public static void drawDialog(Graphics graphics) {
    if (isDialogOpen()) {
      int boxX = (width - dialogWidth) / 2;
      int boxY = (height - dialogHeight) / 2;
      // textY splits the spare height evenly: a 75-pixel box holding 39 + 26 starts the text 5
      // pixels below its top.
      int textY = boxY + (dialogHeight - (textBlockHeight + buttonRowHeight)) / 2;
      setColor(graphics, 16544696);
      fillRect(graphics, boxX, boxY, dialogWidth, dialogHeight);
      setColor(graphics, 1060963);
      drawBorderedBox(graphics, boxX - 1, boxY - 1, dialogWidth + 2, dialogHeight + 2, 20);
      setColor(graphics, 1060963);
      drawBorderedBox(graphics, boxX - 2, boxY - 2, dialogWidth + 4, dialogHeight + 4, 20);
      if (dialogText != null) {
        setColor(graphics, 16777042);
        drawMultilineString(graphics, dialogText, halfWidth, textY + textBlockHeight / 2, 3, fontHeight + 1);
      }
      // Yes/no: the bracketed option is the current selection and is drawn in the highlight
      // colour, the other in the outline colour; both share the button row at different anchors.
      if (2 == dialogType) {
        if (dialogSelection == 1) {
          setColor(graphics, 16777042);
          drawString(graphics, new StringBuffer().append(currentTexts[14]).append(currentTexts[17]).append(currentTexts[15]).toString(),
              halfWidth, textY + textBlockHeight + buttonRowHeight / 2, 33);
          setColor(graphics, 1060963);
          drawString(graphics, currentTexts[18], halfWidth, textY + textBlockHeight + buttonRowHeight / 2, 17);
          return;
        }
        setColor(graphics, 1060963);
        drawString(graphics, currentTexts[17], halfWidth, textY + textBlockHeight + buttonRowHeight / 2, 33);
        setColor(graphics, 16777042);
        drawString(graphics, new StringBuffer().append(currentTexts[14]).append(currentTexts[18]).append(currentTexts[15]).toString(),
            halfWidth, textY + textBlockHeight + buttonRowHeight / 2, 17);
        return;
      }
      // OK dialogs show one bracketed OK, centred on the button row.
      if (1 == dialogType) {
        setColor(graphics, 16777042);
        drawString(graphics, new StringBuffer().append(currentTexts[14]).append(currentTexts[16]).append(currentTexts[15]).toString(),
            halfWidth, textY + textBlockHeight + buttonRowHeight / 2, 3);
      }
    }
  }

  /**
   * Draws the outline of a box with cut corners.
   */
  public static void drawBorderedBox(Graphics graphics, int x, int y, int boxWidth, int boxHeight, int anchor) {
    // Edges skip the corner pixels, and one pixel sits a step inside each corner, which gives cut
    // corners. Every caller here passes anchor 20.
    int left = anchorOffset(0, x, boxWidth, anchor);
    int top = anchorOffset(1, y, boxHeight, anchor);
    fillRect(graphics, left + 1, top, boxWidth - 2, 1);
    fillRect(graphics, left + 1, top + boxHeight - 1, boxWidth - 2, 1);
    fillRect(graphics, left, top + 1, 1, boxHeight - 2);
    fillRect(graphics, left + boxWidth - 1, top + 1, 1, boxHeight - 2);
    fillRect(graphics, left + 1, top + 1, 1, 1);
    fillRect(graphics, left + boxWidth - 2, top + 1, 1, 1);
    fillRect(graphics, left + 1, top + boxHeight - 2, 1, 1);
    fillRect(graphics, left + boxWidth - 2, top + boxHeight - 2, 1, 1);
  }

  public static void closeLoadingPopup() {
    loadingPopupOpen = false;
  }

  /**
   * Sized from the loading text, as widest line + 20 by lines * (fontHeight + 2) + 20, clamped to
   * the screen. flushRepaint shows it before the next handleLanguageMenu call blocks in loadTexts.
   */
  public static void openLoadingPopup() {
    redrawTicks++;
    loadingPopupOpen = true;
    loadingPopupWidth = maxLineWidth(currentTexts[2], '\n') + 20;
    loadingPopupHeight = (countChar(currentTexts[2], '\n') + 1) * (fontHeight + 2) + 20;
    loadingPopupWidth = clamp(loadingPopupWidth, 0, width);
    loadingPopupHeight = clamp(loadingPopupHeight, 0, height);
    flushRepaint();
  }

  public static boolean isLoadingPopupOpen() {
    return loadingPopupOpen;
  }

  /**
   * Inset fill and two outline rings, with the loading text outlined in the centre.
   */
  public static void drawLoadingPopup(Graphics graphics) {
    int left = anchorOffset(0, halfWidth, loadingPopupWidth, 1);
    int top = anchorOffset(1, halfHeight, loadingPopupHeight, 2);
    setColor(graphics, 16544696);
    fillRect(graphics, left + 2, top + 2, loadingPopupWidth - 4, loadingPopupHeight - 4);
    setColor(graphics, 1060963);
    drawBorderedBox(graphics, left, top, loadingPopupWidth, loadingPopupHeight, 20);
    drawBorderedBox(graphics, left + 1, top + 1, loadingPopupWidth - 2, loadingPopupHeight - 2, 20);
    drawOutlinedText(graphics, currentTexts[2], left + loadingPopupWidth / 2, top + loadingPopupHeight / 2, 3, fontHeight, 1, 16777042, 1060963);
  }

  /**
   * Applies only when a language choice exists. settings[2] is -1 on the first run, which keeps
   * selectedLanguage at -1 and sends start-up through the language menu.
   */
  public static void applySavedLanguage() {
    if (hasLanguageChoice) {
      selectedLanguage = settings[2];
    }
  }

  /**
   * True before any language is chosen, and whenever the menu was opened at start-up.
   */
  public static boolean needsLanguageSelection() {
    if (selectedLanguage != -1 && !returnToTitle) {
      return false;
    }
    return true;
  }

  public static boolean supportsLanguages() {
    return true;
  }

  /**
   * @param returnToTitle true when opened at start-up, false when opened from the options
   */
  public static void enterLanguageMenu(boolean returnToTitle) {
    // At start-up the cursor goes to the default language; from the options it goes to the saved
    // one. With a language choice, selectedLanguage follows the cursor at once.
    languageMenuOpen = true;
    redrawTicks++;
    if (returnToTitle) {
      languageCursor = defaultLanguage;
    } else {
      languageCursor = settings[2];
    }
    if (hasLanguageChoice) {
      selectedLanguage = languageCursor;
    }
    previousLanguage = selectedLanguage;
    TamagotchiAngel.returnToTitle = returnToTitle;
    closeLoadingPopup();
  }

  public static boolean isLanguageMenuOpen() {
    return languageMenuOpen;
  }

  public static void closeLanguageMenu() {
    redrawTicks++;
    languageMenuOpen = false;
  }

  /**
   * Works over two calls. While the popup is closed it reads keys: the left soft key cancels
   * (options path only), navigation wraps, and confirm stores settings[2]. A changed language
   * opens the popup and returns false. The next call finds the popup open, reloads the texts,
   * closes everything and returns true.
   */
  public static boolean handleLanguageMenu() {
    if (!isLoadingPopupOpen()) {
      if (isKeyJustPressed(KEY_SOFT1) && !returnToTitle) {
        closeLanguageMenu();
        return true;
      }
      if (isKeyJustPressed(131076)) {
        // Adding languageCount before subtracting keeps the value non-negative: cursor 0 becomes
        // (5 + 0 - 1) % 5 = 4.
        languageCursor = (languageCount + languageCursor - 1) % languageCount;
      } else if (isKeyJustPressed(524544)) {
        languageCursor = (languageCount + languageCursor + 1) % languageCount;
      } else if (isKeyJustPressed(1048608) || !hasLanguageChoice) {
        if (hasLanguageChoice) {
          selectedLanguage = languageCursor;
        }
        settings[2] = selectedLanguage;
        saveSettings();
        // At start-up only the built-in table is selected; loadResources reads the language file
        // later. From the options, an unchanged choice just closes the menu.
        if (returnToTitle || previousLanguage == selectedLanguage) {
          if (returnToTitle) {
            selectLanguageTexts();
          }
          closeLanguageMenu();
          return true;
        }
        // The language changed: show the loading popup and reload the texts next frame
        openLoadingPopup();
      }
      return false;
    }
    // Reached on the call after openLoadingPopup: the file for the new selectedLanguage replaces
    // currentTexts.
    try {
      loadTexts();
    } catch (Throwable e) {
      // A failed reload opens the error dialog in mode 0, which quits the app once closed.
      showDialog(currentTexts[5], 1, 0);
    }
    closeLanguageMenu();
    closeLoadingPopup();
    // Text widths changed, so whether the arrows fit is measured again, and the left soft key gets
    // text 24 back.
    showArrows = canShowArrows();
    setCommand(0, currentTexts[24]);
    setCommand(1, null);
    return true;
  }

  /**
   * Centres a panel in the area above the soft key bar (the whole screen when no command is set).
   * The panel is sized from the widest language name plus 40 and one row of fontHeight + 2 per
   * language, and the cursor row is highlighted.
   */
  public static void drawLanguageMenu(Graphics graphics) {
    int areaWidth = width;
    int areaHeight;
    if (!hasCommand(0) && !hasCommand(1)) {
      areaHeight = height;
    } else {
      areaHeight = height - (fontHeight + 3);
    }
    String names = "";
    for (int i = 0; i < languageNameIds.length; i++) {
      names = new StringBuffer().append(names).append(currentTexts[languageNameIds[i]]).append('\n').toString();
    }
    int boxWidth = maxLineWidth(names, '\n') + 40;
    int boxHeight = languageNameIds.length * (fontHeight + 2) + 40;
    int clampedWidth = clamp(boxWidth, 0, areaWidth);
    int clampedHeight = clamp(boxHeight, 0, areaHeight);
    int left = anchorOffset(0, areaWidth / 2, clampedWidth, 1);
    int top = anchorOffset(1, areaHeight / 2, clampedHeight, 2);
    drawPanel(graphics, left, top, clampedWidth, clampedHeight);
    for (int i = 0; i < languageNameIds.length; i++) {
      if (i == languageCursor) {
        setColor(graphics, 16777042);
      } else {
        setColor(graphics, 1060963);
      }
      drawString(graphics, currentTexts[languageNameIds[i]], left + clampedWidth / 2, top + 20 + (fontHeight + 2) * i, 1);
    }
  }

  /**
   * Shared panel look: inset fill and two outline rings, as in drawLoadingPopup.
   */
  public static void drawPanel(Graphics graphics, int x, int y, int panelWidth, int panelHeight) {
    setColor(graphics, 16544696);
    fillRect(graphics, x + 2, y + 2, panelWidth - 4, panelHeight - 4);
    setColor(graphics, 1060963);
    drawBorderedBox(graphics, x, y, panelWidth, panelHeight, 20);
    drawBorderedBox(graphics, x + 1, y + 1, panelWidth - 2, panelHeight - 2, 20);
  }

  /**
   * handleHomeKey's error dialog reads currentTexts[5], so a built-in table is selected before the
   * first update.
   */
  public static void enterTitleScreen() {
    screenState = 0;
    redrawTicks++;
    selectLanguageTexts();
  }

  /**
   * The left soft key quits. Otherwise the loads run in order and stop at the first false.
   * Properties come first because they size the record store that loadSettings reads.
   */
  public static boolean handleHomeKey() {
    if (isKeyJustPressed(KEY_SOFT1)) {
      requestQuit();
    } else {
      if (loadAppProperties() && loadSettings() && loadLogoImages()) {
        return true;
      }
      showDialog(currentTexts[5], 1, 0);
    }
    return false;
  }

  public static void drawTitleBackground(Graphics graphics) {
    setColor(graphics, 16777215);
    fillScreen(graphics);
  }

  /**
   * Sets the soft keys and a placeholder total and paints once, then loads synchronously inside
   * this call through startLoading.
   */
  public static void enterLoadingScreen() {
    screenState = 1;
    setCommand(0, currentTexts[19]);
    setCommand(1, null);
    loadTotal = 999;
    loadedCount = 0;
    loadState = 0;
    redrawTicks++;
    flushRepaint();
    splashPresent = hasSplashProperties();
    startLoading();
  }

  /**
   * The left soft key quits; the screen ends once loadState is 2.
   */
  public static boolean handleLoadingScreen() {
    if (isKeyJustPressed(KEY_SOFT1)) {
      requestQuit();
    }
    if (2 == loadState) {
      return true;
    }
    return false;
  }

  /**
   * Runs only from state 0. On failure, state 1 stops it from running again, and the mode 0 dialog
   * quits after OK.
   */
  public static void startLoading() {
    if (loadState == 0) {
      if (loadResources()) {
        redrawTicks++;
        loadState = 2;
        return;
      }
      loadState = 1;
      showDialog(currentTexts[5], 1, 0);
    }
  }

  /**
   * initImages(5) comes before the sheets used here and later: 0 common, 1 frame, 2 title, 3 and 4
   * pet. It totals the item counts for the bar, then loads frame, common images, sounds, texts and
   * animations. After each stage it repaints and sleeps 20 ms so the bar visibly moves. Any error
   * returns false.
   */
  public static boolean loadResources() {
    try {
      initImages(5);
      loadTotal = readResourceCountSafe("/Image/00_Common.bin") + readResourceCountSafe("/Frame.bin") + readResourceCount("/Sound.bin")
          + readTextCount() + readAnimeCount("/Anime.bin");
      loadTotal += 5;
      loadSpriteSheet("/Frame.bin", 1);
      redrawTicks++;
      flushRepaint();
      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {}
      loadSpriteSheet("/Image/00_Common.bin", 0);
      redrawTicks++;
      flushRepaint();
      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {}
      loadSounds("/Sound.bin");
      redrawTicks++;
      flushRepaint();
      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {}
      loadTexts();
      redrawTicks++;
      flushRepaint();
      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {}
      loadAnimations("/Anime.bin");
      // Mode 3 copies the stats that loadSettings read from settings into gameStats, without
      // running any timers.
      saveState(3);
      redrawTicks++;
      flushRepaint();
      try {
        Thread.sleep(20L);
      } catch (InterruptedException e) {}
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Fill width is value * (barWidth - 4) / max, capped at the inner width: 30 of 120 on a
   * 100-pixel bar fills 24 pixels. A max of 0 leaves it empty. The frame is drawn only on full
   * redraws, the fill on every call.
   */
  public static void drawProgressBar(Graphics graphics, int value, int max, int x, int y, int barWidth, int barHeight,
                                     int frameColor, int fillColor, int anchor) {
    int fill = 0;
    int left = anchorOffset(0, x, barWidth, anchor);
    int top = anchorOffset(1, y, barHeight, anchor);
    if (max > 0) {
      fill = value * (barWidth - 4) / max;
      if (value > max) {
        fill = barWidth - 4;
      }
    }
    if (redrawTicks > 0) {
      setColor(graphics, frameColor);
      drawRect(graphics, left, top, barWidth - 1, barHeight - 1);
      drawRect(graphics, left + 1, top + 1, barWidth - 3, barHeight - 3);
    }
    setColor(graphics, fillColor);
    fillRect(graphics, left + 2, top + 2, fill, barHeight - 4);
  }

  /**
   * With more than one logo, the shown logo follows progress. A redraw repaints the logo and the
   * loading text, while the bar is updated on every call.
   */
  public static void drawLoadingScreen(Graphics graphics) {
    if (loadState == 0 && imageTotal > 1 && imageIndex < imageTotal) {
      int previous = imageIndex;
      imageIndex = loadedCount / (loadTotal / imageTotal);
      if (previous != imageIndex) {
        redrawTicks++;
      }
    }
    if (redrawTicks > 0) {
      int lineHeight = fontHeight;
      // The text sits above the bar. From the bottom: a 2-pixel margin, the soft key bar, the
      // 7-pixel bar, a 4-pixel gap, then the text lines. The logo centres in the space above them.
      int textTop = height - 2 - (fontHeight + 3) - 7 - 4 - lineHeight * (countChar(currentTexts[2], '\n') + 1);
      int textY = textTop + 2;
      int logoCenterY = textTop / 2;
      setColor(graphics, 16777215);
      fillScreen(graphics);
      drawLogo(graphics, imageIndex, halfWidth, logoCenterY, 3);
      if (loadState == 0 || loadState == 2) {
        drawOutlinedText(graphics, currentTexts[2], halfWidth, textY, 1, lineHeight, 1, 0, 11842740);
      }
    }
    drawProgressBar(graphics, loadedCount, loadTotal, halfWidth, height - 2 - (fontHeight + 3), 100, 7, 0, 4176879, 33);
  }

  /**
   * Loads the title sheet (errors ignored), sets the soft keys, starts the title sound and lays
   * out the scrolling strip to the right of the logo.
   */
  public static void enterGameTitle() {
    try {
      loadSpriteSheet(imagePaths[5], 2);
    } catch (Throwable e) {}
    screenState = 2;
    waitFrames = 1;
    redrawTicks++;
    setCommand(0, currentTexts[19]);
    setCommand(1, currentTexts[26]);
    refreshScreen(true);
    playSound(0, 15, true);
    titleCharacterId = titleCharacterIds[nextRandom(titleCharacterIds.length)];
    titleCharacterOffset = spriteWidth(2, titleCharacterId) + 3;
    int titleLeft = anchorOffset(0, halfWidth, spriteWidth(1, 2), 1);
    titleScrollWidth = spriteWidth(1, 10) + titleCharacterOffset;
    // The strip starts 35 pixels into title sprite 2. The walker starts at the strip's right end
    // and wraps once its trailing edge passes the left end.
    titleScrollLeft = titleLeft + 35;
    titleScrollStart = titleScrollLeft + spriteWidth(1, 3);
    titleCharX = titleScrollStart;
  }

  /**
   * The left soft key asks to quit through a yes/no dialog in mode 1. The start masks stop sound
   * channel 2 and open the pet screen.
   */
  public static void handleGameTitle() {
    if (isKeyJustPressed(KEY_SOFT1)) {
      showDialog(currentTexts[36], 2, 1);
    } else if (isKeyJustPressed(-23071745) || isKeyJustPressed(KEY_SOFT2)) {
      stopSound(2, true);
      startGame();
    }
    // Moves 2 pixels per update. With a 60-pixel scroll width and the left end at 40, the walker
    // wraps when x drops below -20.
    titleCharX -= 2;
    if (titleCharX + titleScrollWidth < titleScrollLeft) {
      titleCharX = titleScrollStart;
    }
  }

  /**
   * The strip and walker are drawn first, so sprite 2 of sheet 1, drawn after them, covers them.
   * Then come the hint and the sound and vibration icons, shown only while those are on.
   */
  public static void drawGameTitle(Graphics graphics) {
    int left = anchorOffset(0, halfWidth, spriteWidth(1, 2), 1);
    int top = anchorOffset(1, halfHeight, spriteHeight(1, 2), 2);
    int halfBand = spriteHeight(1, 3) / 2;
    drawSprite(graphics, 1, 3, left + 35, top + 58, 20);
    drawSprite(graphics, 1, 10, titleCharX + titleCharacterOffset, top + 58 + halfBand, 6);
    drawSprite(graphics, 2, titleCharacterId, titleCharX, top + 58 + 28, 6);
    drawSprite(graphics, 1, 2, left, top, 20);
    drawSprite(graphics, 1, 9, halfWidth, height - 3 - (fontHeight + 3), 33);
    if (isSoundOn()) {
      drawSprite(graphics, 0, 44, 2, height - 3 - (fontHeight + 3), 36);
    }
    if (isVibrationOn()) {
      drawSprite(graphics, 0, 45, width - 2, height - 3 - (fontHeight + 3), 40);
    }
  }

  /**
   * @return true when the widest menu leaves room for the selection arrows
   */
  public static boolean canShowArrows() {
    // Takes the widest text over every menu list, or options plus yes/no widths if larger, because
    // option rows gain an on/off suffix, and adds 12 of padding. The arrows need 1 pixel plus
    // their sprite on each side: with 5-pixel arrows and 100-pixel text, 132 > 12 + 112 gives
    // true.
    int widest = 0;
    for (int i = 0; i < menuGroups.length; i++) {
      int itemWidth = maxTextWidth(menuGroups[i]);
      if (widest < itemWidth) {
        widest = itemWidth;
      }
    }
    int optionWidth = maxTextWidth(optionsIndexes) + maxTextWidth(yesNoIndexes);
    if (widest < optionWidth) {
      widest = optionWidth;
    }
    int arrowsWidth = (1 + spriteWidth(0, 46)) * 2;
    widest += 12;
    if (width > arrowsWidth + widest) {
      return true;
    }
    return false;
  }

  /**
   * Switches to the menu screen on the top list; resetCursor chooses between the first row and the
   * row last used.
   */
  public static void enterMainMenu(boolean resetCursor) {
    screenState = 4;
    refreshScreen(true);
    showTopMenu(resetCursor);
    showArrows = canShowArrows();
  }

  /**
   * Runs the handler of the current page. Only the top page returns true, and it restores the Menu
   * label before the game resumes. Options save settings on exit, and a finished reset restarts
   * from the title.
   */
  public static boolean handleMainMenu() {
    switch (menuPage) {
      case 0:
        if (handleTopMenu()) {
          setCommand(0, currentTexts[23]);
          setCommand(1, null);
          return true;
        }
        break;
      case 1:
        if (handleOptions()) {
          saveSettings();
          showTopMenu(false);
        }
        break;
      case 2:
        if (handleResetConfirm()) {
          showTopMenu(false);
        }
        break;
      case 3:
        if (handleResetNotice()) {
          enterGameTitle();
        }
        break;
      case 4:
        if (handleQuitConfirm()) {
          showTopMenu(false);
        }
        break;
      case 5:
        if (handleQuitNotice()) {
          showTopMenu(false);
        }
        break;
      default:
        break;
    }
    return false;
  }

  public static void drawMainMenu(Graphics graphics) {
    drawMenuBackground(graphics);
    switch (menuPage) {
      case 0:
        drawMenuList(graphics, currentTexts[44], mainCursor, currentMenuItems, currentMenuItems.length);
        return;
      case 1:
        drawMenuList(graphics, currentTexts[45], optionCursor, optionsIndexes, optionsIndexes.length);
        return;
      case 2:
        drawMenuList(graphics, currentTexts[57], optionCursor, yesNoIndexes, yesNoIndexes.length);
        return;
      case 3:
        drawMenuList(graphics, currentTexts[58], 0, singleOptionIndexes, singleOptionIndexes.length);
        return;
      case 4:
        drawMenuList(graphics, currentTexts[36], optionCursor, yesNoIndexes, yesNoIndexes.length);
        break;
      default:
        break;
    }
  }

  /**
   * Up, left or 1 step back; down, right or 3 step forward. A move plays a click and passes the
   * value through wrapValue with the bounds. Callers act on select keys only when the cursor did
   * not move in the same update.
   */
  public static int moveCursor(int cursor, int min, int max) {
    int next = cursor;
    if (!isKeyJustPressed(KEY_UP) && !isKeyJustPressed(KEY_LEFT) && !isKeyJustPressed(KEY_1)) {
      if (isKeyJustPressed(KEY_DOWN) || isKeyJustPressed(KEY_RIGHT) || isKeyJustPressed(KEY_3)) {
        next++;
      }
    } else {
      next--;
    }
    if (next != cursor) {
      playSound(1, 3, false);
      cursor = wrapValue(next, min, max);
    }
    return cursor;
  }

  /**
   * Widest rendered string among the given text ids, in the current text table.
   */
  public static int maxTextWidth(int[] textIds) {
    int widest = 0;
    for (int i = 0; i < textIds.length; i++) {
      int textWidth = stringWidth(currentTexts[textIds[i]]);
      if (widest <= textWidth) {
        widest = textWidth;
      }
    }
    return widest;
  }

  /**
   * Fills the screen, then tiles sprite 1 of sheet 1 down a strip at the right edge; height / tile
   * + 1 tiles also cover a partial last tile.
   */
  public static void drawMenuBackground(Graphics graphics) {
    int stripWidth = spriteWidth(1, 1);
    int stripX = width - stripWidth;
    int stripHeight = spriteHeight(1, 1);
    setColor(graphics, 3460349);
    fillScreen(graphics);
    setColor(graphics, 16544696);
    fillRect(graphics, stripX, 0, stripWidth, height);
    for (int i = 0; i < height / stripHeight + 1; i++) {
      drawSprite(graphics, 1, 1, stripX, stripHeight * i, 4);
    }
  }

  /**
   * @return height of the drawn title box
   */
  public static int drawTitleBox(Graphics graphics, String text, int x, int y, int anchor) {
    // Height is lines * fontHeight + 4. The two overlapping rectangles in each colour round off
    // the corners.
    int boxWidth = clamp(maxLineWidth(text, '\n') + 20, 0, width);
    int boxHeight = (countChar(text, '\n') + 1) * fontHeight + 4;
    int left = anchorOffset(0, x, boxWidth, anchor);
    int top = anchorOffset(1, y, boxHeight, anchor);
    setColor(graphics, 16777215);
    fillRect(graphics, left, top + 1, boxWidth, boxHeight - 2);
    fillRect(graphics, left + 1, top, boxWidth - 2, boxHeight);
    setColor(graphics, 16187482);
    fillRect(graphics, left + 3, top + 2, boxWidth - 6, boxHeight - 4);
    fillRect(graphics, left + 2, top + 3, boxWidth - 4, boxHeight - 6);
    setColor(graphics, 16777215);
    drawMultilineString(graphics, text, left + boxWidth / 2, top + boxHeight / 2, 3, fontHeight);
    return boxHeight;
  }

  /**
   * Two overlapping rectangles make a rounded bar. With showArrows, the arrow sprites sit just
   * outside both ends at mid-height.
   */
  public static void drawSelectionBar(Graphics graphics, int x, int y, int barWidth, int barHeight, int anchor) {
    int left = anchorOffset(0, x, barWidth, anchor);
    int top = anchorOffset(1, y, barHeight, anchor);
    setColor(graphics, 1060963);
    fillRect(graphics, left, top + 1, barWidth, barHeight - 2);
    fillRect(graphics, left + 1, top, barWidth - 2, barHeight);
    if (showArrows) {
      drawSprite(graphics, 0, 47, left - 1, top + barHeight / 2, 10);
      drawSprite(graphics, 0, 46, left + barWidth + 1, top + barHeight / 2, 6);
    }
  }

  /**
   * Draws the title box at the top, then rows of fontHeight + 2 centred between the box and the
   * soft key bar; the selected row gets the bar and the highlight colour. On options the bar is
   * widened by the longer on/off text, and the sound, vibration and labels rows show their state.
   * The colour row adds a swatch after its label.
   */
  public static void drawMenuList(Graphics graphics, String title, int cursor, int[] items, int itemCount) {
    int titleHeight = drawTitleBox(graphics, title, halfWidth, 3, 17);
    int barWidth = clamp(maxTextWidth(items) + 6, 0, width);
    if (menuPage == 1) {
      barWidth += stringWidth(currentTexts[28]) > stringWidth(currentTexts[29]) ? stringWidth(currentTexts[28]) : stringWidth(currentTexts[29]);
    }
    int listHeight = (fontHeight + 2) * items.length + 0 * (items.length - 1);
    int areaTop = 3 + titleHeight;
    // The centre point of the free area: with a 20-pixel title, height 176 and fontHeight 12, the
    // area spans 23..161 and the point is 23 + (161 - 23) / 2 = 92.
    int itemY = anchorOffset(1, areaTop + (height - (fontHeight + 3) - areaTop) / 2, listHeight, 2);
    for (int i = 0; i < itemCount; i++) {
      String label = currentTexts[items[i]];
      if (menuPage == 1) {
        if (i == soundOptionId) {
          label = new StringBuffer().append(label).append(isSoundOn() ? currentTexts[28] : currentTexts[29]).toString();
        } else if (i == vibrationOptionId) {
          label = new StringBuffer().append(label).append(isVibrationOn() ? currentTexts[28] : currentTexts[29]).toString();
        } else if (i == labelsOptionId) {
          label = new StringBuffer().append(label).append(settings[3] == 1 ? currentTexts[28] : currentTexts[29]).toString();
        }
      }
      if (menuPage == 1 && colorOptionId == i) {
        int labelWidth = stringWidth(label);
        int labelLeft = anchorOffset(0, halfWidth, labelWidth + 5 + (fontHeight + 0), 1);
        if (i == cursor) {
          drawSelectionBar(graphics, halfWidth, itemY, barWidth, fontHeight + 2, 17);
          drawColorSample(graphics, labelLeft + labelWidth + 5, itemY + (fontHeight + 2) / 2, fontHeight + 0, fontHeight, 6);
          setColor(graphics, 16777042);
        } else {
          drawColorSample(graphics, labelLeft + labelWidth + 5, itemY + (fontHeight + 2) / 2, fontHeight + 0, fontHeight, 6);
          setColor(graphics, 1060963);
        }
        drawString(graphics, label, labelLeft, itemY + (fontHeight + 2) / 2, 6);
      } else {
        if (i == cursor) {
          drawSelectionBar(graphics, halfWidth, itemY, barWidth, fontHeight + 2, 17);
          setColor(graphics, 16777042);
        } else {
          setColor(graphics, 1060963);
        }
        drawString(graphics, label, halfWidth, itemY + (fontHeight + 2) / 2, 3);
      }
      itemY = itemY + (fontHeight + 2) + 0;
    }
  }

  /**
   * Shows the top list and its soft keys; the cursor is kept unless resetCursor is set.
   */
  public static void showTopMenu(boolean resetCursor) {
    setCommand(0, currentTexts[24]);
    setCommand(1, null);
    menuPage = 0;
    currentMenuItems = menuIndexes;
    currentMenuLayout = menuLayout;
    if (resetCursor) {
      mainCursor = 0;
    }
  }

  /**
   * Navigation comes first. The left soft key returns true (back to the game), and select runs the
   * layout id at the cursor. Ids 0-2 mean the same in both layouts, 3 is the ad screen only with
   * ads, and reset and quit are found through resetItemId and quitItemId.
   */
  public static boolean handleTopMenu() {
    int previous = mainCursor;
    mainCursor = moveCursor(mainCursor, 0, currentMenuLayout.length - 1);
    if (previous == mainCursor) {
      if (isKeyJustPressed(KEY_SOFT1)) {
        return true;
      }
      if (isKeyJustPressed(KEY_FIRE) || isKeyJustPressed(KEY_2)) {
        if (adsEnabled) {
          switch (currentMenuLayout[mainCursor]) {
            case 0:
              enterOptions();
              break;
            case 1:
              enterHelp();
              break;
            case 2:
              enterAbout();
              break;
            case 3:
              showAdScreen();
              break;
            default:
              break;
          }
          if (currentMenuLayout[mainCursor] == resetItemId) {
            enterResetConfirm();
          } else if (currentMenuLayout[mainCursor] == quitItemId) {
            enterQuitConfirm();
          }
        }
        if (!adsEnabled) {
          switch (currentMenuLayout[mainCursor]) {
            case 0:
              enterOptions();
              break;
            case 1:
              enterHelp();
              break;
            case 2:
              enterAbout();
              break;
            default:
              break;
          }
          if (currentMenuLayout[mainCursor] == resetItemId) {
            enterResetConfirm();
          } else if (currentMenuLayout[mainCursor] == quitItemId) {
            enterQuitConfirm();
          }
        }
      }
    }
    return false;
  }

  /**
   * Hands the canvas to the ad screen in the chosen language, so selectedLanguage has to be 0-4.
   * Errors are printed, and the menu stays.
   */
  public static void showAdScreen() {
    AdMidlet adScreen = new AdMidlet(midlet, -6, -7, 2, 4, 0, 7, 0, languageCodes[selectedLanguage]);
    try {
      adScreen.show(Library.canvas);
      return;
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  public static void enterOptions() {
    menuPage = 1;
    optionCursor = 0;
    resetOptionsMenu();
  }

  /**
   * Select acts on the row at the cursor. Sound and vibration toggle with feedback, labels flip
   * settings[3] between 0 and 1, colour cycles, and language opens the overlay. Back or the left
   * soft key returns true, and handleMainMenu then saves.
   */
  public static boolean handleOptions() {
    int previous = optionCursor;
    optionCursor = moveCursor(optionCursor, 0, backOptionId);
    if (previous == optionCursor) {
      if (isKeyJustPressed(KEY_SOFT1)) {
        return true;
      }
      if (isKeyJustPressed(KEY_FIRE) || isKeyJustPressed(KEY_2)) {
        if (optionCursor == soundOptionId) {
          toggleSound(false);
          playSound(1, 3, false);
        } else if (optionCursor == vibrationOptionId) {
          toggleVibration();
          vibrate(3);
        } else if (optionCursor == labelsOptionId) {
          settings[3] = 1 - settings[3];
        } else if (optionCursor == colorOptionId) {
          cycleColor();
        } else if (optionCursor == languageOptionId) {
          enterLanguageMenu(false);
        } else if (optionCursor == backOptionId) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The cursor starts on row 1, No, so an accidental select cancels.
   */
  public static void enterResetConfirm() {
    menuPage = 2;
    optionCursor = 1;
  }

  /**
   * Yes wipes the pet with saveState(0) and shows the notice; No or the left soft key returns to
   * the top list.
   */
  public static boolean handleResetConfirm() {
    int previous = optionCursor;
    optionCursor = moveCursor(optionCursor, 0, 1);
    if (previous == optionCursor) {
      if (isKeyJustPressed(KEY_SOFT1)) {
        return true;
      }
      if (isKeyJustPressed(KEY_FIRE) || isKeyJustPressed(KEY_2)) {
        switch (optionCursor) {
          case 0:
            saveState(0);
            enterResetNotice();
            break;
          case 1:
            return true;
          default:
            break;
        }
      }
    }
    return false;
  }

  /**
   * The notice has no soft keys; select continues to the title through handleMainMenu.
   */
  public static void enterResetNotice() {
    menuPage = 3;
    setCommand(0, null);
    setCommand(1, null);
    refreshScreen(true);
    playSound(1, 0, false);
  }

  public static boolean handleResetNotice() {
    if (!isKeyJustPressed(KEY_FIRE) && !isKeyJustPressed(KEY_2)) {
      return false;
    }
    return true;
  }

  public static void enterQuitConfirm() {
    menuPage = 4;
    optionCursor = 1;
  }

  /**
   * Yes shows the splash when one is configured (quitting then happens in onPaint state 8), or
   * saves and quits at once.
   */
  public static boolean handleQuitConfirm() {
    int previous = optionCursor;
    optionCursor = moveCursor(optionCursor, 0, 1);
    if (previous == optionCursor) {
      if (isKeyJustPressed(KEY_SOFT1)) {
        return true;
      }
      if (isKeyJustPressed(KEY_FIRE) || isKeyJustPressed(KEY_2)) {
        switch (optionCursor) {
          case 0:
            if (splashPresent) {
              screenState = 7;
              break;
            }
            saveState(1);
            requestQuit();
            break;
          case 1:
            return true;
          default:
            break;
        }
      }
    }
    return false;
  }

  public static boolean handleQuitNotice() {
    if (isKeyJustPressed(-23071745)) {
      saveState(1);
      requestQuit();
      return true;
    }
    return false;
  }

  /**
   * Help opens on page 0, with the left soft key to leave.
   */
  public static void enterHelp() {
    screenState = 5;
    setCommand(0, currentTexts[24]);
    setCommand(1, null);
    refreshScreen(true);
    helpPage = 0;
    showHelpPage(helpPage);
  }

  /**
   * Wraps the page text to the screen width minus 4 and shows it in a view that ends above the
   * page footer. waitFrames keeps the opening key from scrolling.
   */
  public static void showHelpPage(int page) {
    redrawTicks++;
    waitFrames = 1;
    setScrollText(wrapLines(currentTexts[helpPageIds[page]], '\n', width - 4), height - (fontHeight + 2) - 2, fontHeight);
  }

  /**
   * The left soft key or the exit mask leaves. The page masks pass the new page through wrapValue
   * over 0..4, and any other update scrolls.
   */
  public static boolean handleHelp() {
    int previous = helpPage;
    if (!isKeyJustPressed(KEY_SOFT1) && !isKeyJustPressed(1048608)) {
      if (isKeyJustPressed(65552)) {
        helpPage = wrapValue(helpPage - 1, 0, helpPageIds.length - 1);
      } else if (isKeyJustPressed(262208)) {
        helpPage = wrapValue(helpPage + 1, 0, helpPageIds.length - 1);
      } else {
        updateScroll();
      }
      if (previous != helpPage) {
        showHelpPage(helpPage);
      }
      return false;
    }
    return true;
  }

  /**
   * Scroll area over the screen and a footer with the current page and the page count, joined by
   * texts 34, 33 and 35.
   */
  public static void drawHelp(Graphics graphics) {
    setColor(graphics, 1060963);
    fillScreen(graphics);
    setColor(graphics, 16777042);
    drawScrollArea(graphics, 2, 2, width - 2, 6, 20);
    setColor(graphics, 1060963);
    fillRectAnchored(graphics, 0, height, width, fontHeight + 2, 36);
    setColor(graphics, 16777042);
    drawString(graphics,
        new StringBuffer().append(currentTexts[34]).append(helpPage + 1).append(currentTexts[33]).append(helpPageIds.length)
            .append(currentTexts[35]).toString(), width - 2, height - (fontHeight + 2) / 2, 10);
  }

  public static void enterAbout() {
    screenState = 6;
    setCommand(0, currentTexts[24]);
    setCommand(1, null);
    refreshScreen(true);
    redrawTicks++;
    waitFrames = 1;
    setScrollText(new StringBuffer().append(appProperties[0]).append('\n').append(currentTexts[59]).append(appProperties[2])
        .append('\n').append(appProperties[10]).append('\n').append(appProperties[11]).append('\n').toString(),
        height - (fontHeight + 2) - 2, fontHeight);
  }

  public static boolean handleAbout() {
    if (!isKeyJustPressed(KEY_SOFT1) && !isKeyJustPressed(1048608)) {
      updateScroll();
      return false;
    }
    return true;
  }

  public static void drawAbout(Graphics graphics) {
    setColor(graphics, 1060963);
    fillScreen(graphics);
    setColor(graphics, 16777042);
    drawScrollArea(graphics, width - 2, 2, width - 2, 6, 24);
  }

  /**
   * startHome prepares the pet before the screen switches to 3.
   */
  public static void startGame() {
    startHome();
    screenState = 3;
    refreshScreen(true);
  }

  /**
   * Time spent in the menu is caught up silently with updateTime(false), and the idle action is
   * then chosen again.
   */
  public static void resumeGame() {
    screenState = 3;
    updateTime(false);
    stopAction();
    selectIdleAction();
  }

  /**
   * frameCounter wraps to 0 instead of going negative. The left soft key opens the menu only while
   * its label is text 23, which setMenuMode sets in modes 1, 3, 17 and 18.
   */
  public static void handleGame() {
    frameCounter = frameCounter + 1 & 0x7fffffff;
    if (isKeyJustPressed(KEY_SOFT1) && getCommandLabel(0) != null && getCommandLabel(0).compareTo(currentTexts[23]) == 0) {
      enterMainMenu(true);
      return;
    }
    updateHome();
  }

  /**
   * The home view is drawn first and the frame after it, because drawFrame paints over everything
   * outside the 64-pixel-wide window at (+34, +57).
   */
  public static void drawGame(Graphics graphics) {
    int screenX = frameX + 34;
    int screenY = frameY + 57;
    drawHome(graphics, screenX, screenY);
    drawFrame(graphics, frameX, frameY);
    if (menuMode == 2) {
      drawIconLabel(graphics, screenY);
    }
  }

  /**
   * Enters mode 12 with a fresh game. lossStreak carries over between replays and is reset only
   * here.
   */
  public static void startJumpGame() {
    setMenuMode(12);
    resetJumpGame();
    gamePlayed = false;
    lossStreak = 0;
  }

  /**
   * Clears the counts for a five-round game, resets the round and plays the intro.
   */
  public static void resetJumpGame() {
    gameSlide = 0;
    dodgeCount = 0;
    hitCount = 0;
    resetJumpRound();
    startJumpIntro();
  }

  /**
   * Puts the obstacle at 80, beyond the 64-pixel area, and the pet on the ground 4 pixels in.
   */
  public static void resetJumpRound() {
    obstacleX = 80;
    jumpFrame = 0;
    obstacleHit = false;
    petOffsetX = 4;
  }

  /**
   * The intro is timed by the wall clock from gameStartTime, not by frames.
   */
  public static void startJumpIntro() {
    stopAction();
    startAction(15);
    playSound(1, 5, false);
    gamePhase = 0;
    gameStartTime = System.currentTimeMillis();
  }

  public static void markResultTime() {
    resultTime = System.currentTimeMillis();
  }

  public static boolean isResultTimeOver() {
    if (System.currentTimeMillis() - resultTime > 3000L) {
      return true;
    }
    return false;
  }

  /**
   * Runs each update. The cancel mask exits from phases 1 and 4. Phase 0 slides in, phase 1 runs
   * the rounds and phase 2 waits for the hit reaction. Phase 3 holds the result for three seconds
   * and scores it. Phase 4 replays if the pet jumped, otherwise it returns to the pet screen.
   */
  public static void updateJumpGame() {
    if (isKeyJustPressed(2359304) && (gamePhase == 4 || gamePhase == 1)) {
      playSound(1, 3, false);
      setMenuMode(1);
      cancelPressed = true;
      return;
    }
    switch (gamePhase) {
      case 0:
        // The check comes before the update, so phase 1 begins on the update after gameSlide
        // reaches 64.
        if (gameSlide >= 64) {
          stopAction();
          startAction(3);
          gamePhase = 1;
          return;
        }
        // The slide grows with elapsed time: 750 ms gives 750 * 64 / 1500 = 32 pixels, and 1500 ms
        // or more reaches 64.
        gameSlide = (int) (System.currentTimeMillis() - gameStartTime) * 64 / 1500;
        gameSlide = clamp(gameSlide, 0, 64);
        return;
      case 1:
        obstacleX -= 4;
        if (obstacleHit) {
          petOffsetX -= 4;
        } else {
          // A jump lasts nine updates (frames 1 to 8, then 0). The pet is hit when the obstacle is
          // at x 8..24 while jumpFrame is 0, 1 or 8, the frames drawn at height 0 or -4.
          if (jumpFrame == 0) {
            if (isKeyJustPressed(1769478)) {
              playSound(1, 6, false);
              jumpFrame = 1;
              gamePlayed = true;
            }
          } else if (jumpFrame == 8) {
            jumpFrame = 0;
          } else {
            jumpFrame++;
          }
          // The obstacle hits the pet when it passes while the pet is on or near the ground
          if (8 <= obstacleX && obstacleX <= 24 && (jumpFrame == 0 || jumpFrame == 1 || jumpFrame == 8)) {
            obstacleHit = true;
          }
        }
        // A round ends once the obstacle is two of its widths past the left edge. A hit goes to
        // phase 2. A dodge is counted, clears lossStreak and starts the next round, and five
        // rounds end the game.
        if (obstacleX < -(spriteWidth(0, 8) * 2)) {
          if (obstacleHit) {
            stopAction();
            startAction(9);
            gamePhase = 2;
            hitCount++;
            playSound(1, 8, false);
            return;
          }
          resetJumpRound();
          dodgeCount++;
          lossStreak = 0;
          if (dodgeCount + hitCount >= 5) {
            markResultTime();
            playSound(1, 9, false);
            gamePhase = 3;
            return;
          }
        }
        break;
      case 2:
        if (actionRunning && !isKeyJustPressed(4128782)) {
          break;
        }
        if (dodgeCount + hitCount >= 5) {
          markResultTime();
          playSound(1, 9, false);
          gamePhase = 3;
          return;
        }
        resetJumpRound();
        stopAction();
        startAction(3);
        gamePhase = 1;
        return;
      case 3:
        if (isResultTimeOver()) {
          // Scoring: 5 dodges add 2 to stat 4, 3 or 4 dodges add 1, fewer count as a loss. Any
          // dodge already cleared lossStreak during play, so the consolation point needs two games
          // in a row without a single dodge.
          if (dodgeCount >= 5) {
            startAction(7);
            addStat(4, 2);
            clearCalls(4096);
            playSound(1, 7, false);
            saveState(1);
          } else if (dodgeCount >= 3) {
            startAction(7);
            addStat(4, 1);
            clearCalls(4096);
            playSound(1, 7, false);
            saveState(1);
          } else {
            lossStreak++;
            if (lossStreak >= 2) {
              lossStreak = 0;
              addStat(4, 1);
              clearCalls(4096);
              saveState(1);
            }
            startAction(9);
            playSound(1, 8, false);
          }
          gamePhase = 4;
          return;
        }
        break;
      case 4:
        // Waits for the reaction to finish or for the skip mask. gamePlayed (any jump during this
        // game) starts another game; otherwise the pet screen returns to mode 1.
        if (actionRunning && !isKeyJustPressed(2031630)) {
          break;
        }
        if (gamePlayed) {
          gamePlayed = false;
          resetJumpGame();
          return;
        }
        setMenuMode(1);
        break;
      default:
        break;
    }
  }

  /**
   * Phase 0 slides scenery and pet together. Phase 1 draws the obstacle and the queued pet sprites
   * raised by the jump height. Phases 2 and 4 show the pet, and phase 3 the result sprites.
   */
  public static void drawJumpGame(Graphics graphics, int x, int y) {
    switch (gamePhase) {
      case 0:
        for (int i = 0; i < gameIntroSprites.length; i++) {
          drawSprite(graphics, 0, gameIntroSprites[i][2], x + gameIntroSprites[i][0] + gameSlide, y + gameIntroSprites[i][1], 20);
        }
        drawPet(graphics, x - 64 + gameSlide, y);
        return;
      case 1:
        {
          // Height follows jumpFrame: 0 on the ground, -4 at frames 1 and 8, -8 at frames 2-7.
          int jumpY;
          if (jumpFrame == 0) {
            jumpY = 0;
          } else if (jumpFrame != 1 && jumpFrame != 8) {
            jumpY = -8;
          } else {
            jumpY = -4;
          }
          drawSprite(graphics, 0, 8, x + obstacleX, y + 32, 36);
          drawSprites(graphics, x + petOffsetX, y + jumpY);
          return;
        }
      case 2:
        drawPet(graphics, x, y);
        return;
      case 3:
        for (int i = 0; i < gameResultSprites.length; i++) {
          drawSprite(graphics, 0, gameResultSprites[i][2], x + gameResultSprites[i][0], y + gameResultSprites[i][1], 20);
        }
        break;
      case 4:
        drawPet(graphics, x, y);
        break;
      default:
        break;
    }
  }

  /**
   * Mode 10 plays action 16 first; updateSnack decides what follows.
   */
  public static void startSnack() {
    setMenuMode(10);
    snackStep = 0;
    startAction(16);
  }

  /**
   * Step 0: when action 16 ends, a 50% roll eats at once. Otherwise step 1 plays action 17, and
   * the 5 key during it leads to eating (step 2). If action 17 ends without the key, stat 5 drops,
   * and steps 3 and 4 play reactions before the meal choice returns.
   */
  public static void updateSnack() {
    switch (snackStep) {
      case 0:
        if (!actionRunning) {
          if (nextRandom(100) < 50) {
            setMenuMode(5);
            startAction(2);
            // performAction(0, 1) adds the snack's weight and counts it toward every third snack.
            performAction(0, 1);
            return;
          }
          snackStep = 1;
          startAction(17);
          return;
        }
        break;
      case 1:
        {
          if (actionRunning) {
            if (isKeyJustPressed(KEY_5)) {
              snackStep = 2;
              startAction(18);
              return;
            }
            break;
          }
          snackStep = 3;
          decrementStat(5);
          saveState(1);
          startAction(19);
          playSound(1, 8, false);
          return;
        }
      case 2:
        if (!actionRunning) {
          setMenuMode(5);
          startAction(2);
          performAction(0, 1);
          return;
        }
        break;
      case 3:
        if (!actionRunning) {
          snackStep = 4;
          startAction(9);
          return;
        }
        break;
      case 4:
        if (!actionRunning) {
          setMenuMode(9);
        }
        break;
      default:
        break;
    }
  }

  /**
   * gameStats[29] holds the previous character; 0 there means the egg has just hatched, which
   * selects the short sequence.
   */
  public static void startEvolution() {
    setMenuMode(6);
    evolutionType = gameStats[29] == 0 ? 0 : 1;
    evolutionFrame = 0;
    if (evolutionType == 0) {
      playSound(1, 1, false);
    } else {
      playSound(1, 2, false);
    }
    startAction(20);
  }

  /**
   * Advances one frame per animation tick. The new character is loaded and applied at frame 3
   * (type 0) or 6 (type 1), and action 20 restarts with the new sprites. Frame 6 or 12 ends in
   * mode 1.
   */
  public static void updateEvolution() {
    if (isAnimFrame()) {
      evolutionFrame++;
      if (evolutionType == 0 && evolutionFrame == 3 || evolutionType == 1 && evolutionFrame == 6) {
        loadCharacterImage();
        applyCharacter();
        startAction(20);
        return;
      }
      if (evolutionType == 0 && evolutionFrame == 6 || evolutionType == 1 && evolutionFrame == 12) {
        stopAction();
        resetAnimTimer();
        setMenuMode(1);
      }
    }
  }

  /**
   * Type 1 plays frames 0-5 twice through frame % 6; frames 4 and 5 also draw the pet.
   */
  public static void drawEvolution(Graphics graphics, int x, int y) {
    int frame;
    if (evolutionType == 0) {
      frame = evolutionFrame;
    } else {
      frame = evolutionFrame % 6;
    }
    if (animFrames[frame] != null) {
      for (int i = 0; i < animFrames[frame].length; i++) {
        drawSprite(graphics, animFrames[frame][i][0], animFrames[frame][i][1], x + animFrames[frame][i][2], y + animFrames[frame][i][3],
            animFrames[frame][i][4]);
      }
    }
    if (frame == 4 || frame == 5) {
      drawPet(graphics, x, y);
    }
  }

  /**
   * Started fresh, phase 0 shows the pet, with character 13 swapped in for the special form.
   * Resumed (fromStart false), it jumps straight to the final phase 5. In both cases the slide and
   * sway values are reset.
   */
  public static void startFarewell(boolean fromStart) {
    setMenuMode(17);
    if (fromStart) {
      farewellPhase = 0;
      if (isSpecialForm()) {
        savedCharacter = gameStats[0];
        gameStats[0] = 13;
        loadCharacterImage();
        applyCharacter();
        startAction(0);
      } else {
        savedCharacter = -1;
        startAction(12);
      }
    } else {
      farewellPhase = 5;
    }
    farewellCurtain = 32;
    farewellBeamY = 32;
    farewellSpriteX = 64;
    // The target x centres sprite 62 in the 64-pixel area.
    farewellTargetX = anchorOffset(0, 32, spriteWidth(0, 62), 1);
    farewellSwaying = false;
    farewellSwayBack = false;
    farewellSway = 0;
  }

  public static void updateFarewell() {
    switch (farewellPhase) {
      case 0:
        // This key commits the farewell. The real character is restored, state bit 64 is swapped
        // for 128 and saved, so a restart resumes at phase 5 through selectIdleAction or
        // saveState.
        if (isKeyJustPressed(1048580)) {
          if (savedCharacter != -1) {
            gameStats[0] = savedCharacter;
          }
          clearStateFlag(64);
          setStateFlag(128);
          saveState(1);
          farewellPhase = 1;
          return;
        }
        break;
      case 1:
        // Phases 1 and 2 narrow the black side curtains and raise the beam by 4 pixels per update
        // until both reach 0.
        farewellCurtain -= 4;
        if (farewellCurtain < 48) {
          farewellPhase = 2;
          return;
        }
        break;
      case 2:
        farewellCurtain -= 4;
        farewellBeamY -= 4;
        if (farewellCurtain <= 0 && farewellBeamY <= 0) {
          farewellPhase = 3;
          return;
        }
        break;
      case 3:
        farewellPhase = 4;
        return;
      // Sprite 62 slides 4 pixels per update from x 64 to its centred x.
      case 4:
        farewellSpriteX -= 4;
        if (farewellSpriteX <= farewellTargetX) {
          farewellSpriteX = farewellTargetX;
          farewellPhase = 5;
          return;
        }
        break;
      case 5:
        // Each press of the mask swings the view 8 pixels per update, either left to -64, where
        // drawFarewell shows age and weight, or back to 0.
        if (!farewellSwaying) {
          if (isKeyJustPressed(327688)) {
            playSound(1, 3, false);
            farewellSwaying = true;
          }
        } else if (farewellSwayBack) {
          farewellSway += 8;
          if (farewellSway > 0) {
            farewellSway = 0;
            farewellSwaying = false;
            farewellSwayBack = false;
          }
        } else {
          farewellSway -= 8;
          if (farewellSway < -64) {
            farewellSway = -64;
            farewellSwaying = false;
            farewellSwayBack = true;
          }
        }
        // A second mask silences all sounds and plays a click.
        if (isKeyJustPressed(1703942)) {
          stopAllSounds(false);
          playSound(1, 3, false);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Phase 3 draws nothing. Phase 5 offsets both the sprite and the age/weight panel by
   * farewellSway, so -64 brings the panel into the 64-pixel view.
   */
  public static void drawFarewell(Graphics graphics, int x, int y) {
    switch (farewellPhase) {
      case 0:
        drawSprites(graphics, x, y);
        return;
      case 1:
      case 2:
        setColor(graphics, 0);
        if (farewellCurtain > 0) {
          fillRect(graphics, x, y, farewellCurtain, 32);
          fillRect(graphics, x + 64 - farewellCurtain, y, farewellCurtain, 32);
        }
        if (farewellBeamY > 0) {
          fillRectAnchored(graphics, x + 32, y + farewellBeamY, 4, 4, 33);
          return;
        }
        break;
      case 4:
        drawSprite(graphics, 0, 62, x + farewellSpriteX, y + 16, 6);
        return;
      case 5:
        {
          int swayX = x + farewellSway;
          drawSprite(graphics, 0, 62, swayX + farewellTargetX, y + 16, 6);
          drawAgeWeight(graphics, swayX + 64, y);
          break;
        }
      default:
        break;
    }
  }

  /**
   * Started fresh, it plays phases 0-5; otherwise it shows the final phase 6 at once.
   */
  public static void startLeaving(boolean fromStart) {
    setMenuMode(18);
    if (fromStart) {
      leavePhase = 0;
    } else {
      leavePhase = 6;
    }
    leaveBlink = false;
  }

  /**
   * Phases 0-5 move only on animation frames, so each step lasts about 7 updates; phase 6 reads
   * keys on every update.
   */
  public static void updateLeaving() {
    if (leavePhase != 6 && !isAnimFrame()) {
      return;
    }
    switch (leavePhase) {
      case 0:
        leavePhase = 1;
        return;
      case 1:
        leavePhase = 2;
        return;
      case 2:
        leavePhase = 3;
        return;
      case 3:
        leavePhase = 4;
        return;
      case 4:
        {
          playSound(1, 12, false);
          leaveStartTime = System.currentTimeMillis();
          leavePhase = 5;
          return;
        }
      case 5:
        leaveBlink = !leaveBlink;
        // Leaves the blink once 18 seconds have passed since the sound in phase 4, checked only on
        // a frame where the blink sprite is on.
        if (leaveBlink && System.currentTimeMillis() >= leaveStartTime + 18000L) {
          leavePhase = 6;
          return;
        }
        break;
      case 6:
        if (isKeyJustPressed(2031630)) {
          stopAllSounds(false);
          playSound(1, 3, false);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Phase 0 blacks out the area, 1-3 show the sequence sprites, 5 alternates sprite 27 with the
   * pet's face, and 6 alternates two sprite pairs every four animTick steps.
   */
  public static void drawLeaving(Graphics graphics, int x, int y) {
    switch (leavePhase) {
      case 0:
        setColor(graphics, 0);
        fillRect(graphics, x, y, 64, 32);
        return;
      case 1:
        drawSprite(graphics, 0, 0, x + 32, y, 17);
        return;
      case 2:
        drawSprite(graphics, 0, 1, x + 32, y, 17);
        return;
      case 3:
        drawSprite(graphics, 0, 2, x, y, 20);
        drawSprite(graphics, 0, 3, x + 64, y, 24);
        return;
      case 5:
        if (leaveBlink) {
          drawSprite(graphics, 0, 27, x + 32, y + 32, 33);
          return;
        }
        drawSprite(graphics, characterSheet, faceIndexes[gameStats[0]], x + 32, y + 32, 33);
        return;
      case 6:
        if (animTick(8) < 4) {
          drawSprite(graphics, 0, 27, x + 32, y + 32, 33);
          drawSprite(graphics, 0, 33, x + 32 + spriteWidth(0, 27) / 2 + 1, y + 32, 36);
          return;
        }
        drawSprite(graphics, 0, 28, x + 32, y + 32, 33);
        drawSprite(graphics, 0, 34, x + 32 + spriteWidth(0, 28) / 2 + 1, y + 32, 36);
        break;
      default:
        break;
    }
  }

  /**
   * Fills the background around the 64x61 window at (+34, +57) in the chosen colour and draws the
   * frame and the side sprites for that colour. It then draws at most one pressed-button overlay,
   * chosen by keyLayout; cancelPressed lights the right button.
   */
  public static void drawFrame(Graphics graphics, int x, int y) {
    int color = settings[4];
    setColor(graphics, bgColors[color]);
    fillRect(graphics, x + 0, y + 0, 132, 57);
    fillRect(graphics, x + 0, y + 57 + 61, 132, 58);
    fillRect(graphics, x + 0, y + 0, 34, 176);
    fillRect(graphics, x + 34 + 64, y + 0, 34, 176);
    drawSprite(graphics, 1, 0, x + 0, y + 23, 4);
    drawSprite(graphics, 1, bgPalette[color][0], x + 3, y + 52, 4);
    drawSprite(graphics, 1, bgPalette[color][1], x + 103, y + 52, 4);
    if (keyLayout == 0 && isKeyJustPressed(983042) || keyLayout == 1 && isKeyJustPressed(65538) || keyLayout == 2 && isKeyJustPressed(1114114)) {
      drawSprite(graphics, 1, 8, x + buttonPressPositions[0][0], y + buttonPressPositions[0][1], 4);
      return;
    }
    if (keyLayout == 0 && isKeyJustPressed(1048580) || keyLayout == 1 && isKeyJustPressed(262148) || keyLayout == 2 && isKeyJustPressed(589828)) {
      drawSprite(graphics, 1, 8, x + buttonPressPositions[1][0], y + buttonPressPositions[1][1], 4);
      return;
    }
    if (isKeyJustPressed(KEY_3) || cancelPressed) {
      drawSprite(graphics, 1, 8, x + buttonPressPositions[2][0], y + buttonPressPositions[2][1], 4);
    }
  }

  public static void resetOptionsMenu() {
    closeLoadingPopup();
  }

  /**
   * Cycles 0..3, the four entries of colorPairs, bgColors and bgPalette; 3 wraps to 0.
   */
  public static void cycleColor() {
    settings[4] = (settings[4] + 1) % 4;
  }

  /**
   * Draws a rim circle with the inner fill one pixel smaller, in the current colour pair.
   */
  public static void drawColorSample(Graphics graphics, int x, int y, int sampleWidth, int sampleHeight, int anchor) {
    int left = anchorOffset(0, x, sampleWidth, anchor);
    int top = anchorOffset(1, y, sampleHeight, anchor);
    setColor(graphics, colorPairs[settings[4]][1]);
    graphics.fillArc(left, top, sampleWidth, sampleHeight, 0, 360);
    setColor(graphics, colorPairs[settings[4]][0]);
    graphics.fillArc(left + 1, top + 1, sampleWidth - 2, sampleHeight - 2, 0, 360);
  }

  /**
   * Highlights the icon at the cursor, and entry 7 while any bit of mask 31856 is set.
   */
  public static void drawIcons(Graphics graphics, int x, int y) {
    if (iconCursorVisible) {
      drawSprite(graphics, 0, iconPositions[iconCursor][2], x + iconPositions[iconCursor][0], y + iconPositions[iconCursor][1], 4);
    }
    if (hasStateFlag(31856)) {
      drawSprite(graphics, 0, iconPositions[7][2], x + iconPositions[7][0], y + iconPositions[7][1], 4);
    }
  }

  /**
   * Only with labels on: icons 0-3 get a label above the screen area, icons 4-6 below it.
   */
  public static void drawIconLabel(Graphics graphics, int y) {
    if (settings[3] == 1) {
      if (iconCursor < 4) {
        drawLabel(graphics, iconCursor, halfWidth, y - 1, 100, fontHeight + 6, 33);
        return;
      }
      if (iconCursor < 7) {
        drawLabel(graphics, iconCursor, halfWidth, y + 62, 100, fontHeight + 6, 17);
      }
    }
  }

  /**
   * Ignores indexes outside labelIds; draws a black-edged white box with the text centred.
   */
  public static void drawLabel(Graphics graphics, int index, int x, int y, int boxWidth, int boxHeight, int anchor) {
    if (0 <= index && index < labelIds.length) {
      int left = anchorOffset(0, x, boxWidth, anchor);
      int top = anchorOffset(1, y, boxHeight, anchor);
      setColor(graphics, 0);
      fillRect(graphics, left, top + 1, boxWidth, boxHeight - 2);
      fillRect(graphics, left + 1, top, boxWidth - 2, boxHeight);
      setColor(graphics, 16777215);
      fillRect(graphics, left + 2, top + 3, boxWidth - 4, boxHeight - 6);
      fillRect(graphics, left + 3, top + 2, boxWidth - 6, boxHeight - 4);
      setColor(graphics, 0);
      drawString(graphics, currentTexts[labelIds[index]], left + boxWidth / 2, top + boxHeight / 2, 3);
    }
  }

  /**
   * Mode 8 slides the clock in (0 to 64) or out (64 to 0) at 4 pixels per update, 16 updates
   * either way. It ends in mode 3 or mode 1.
   */
  public static void startClockTransition(boolean clockEntering) {
    TamagotchiAngel.clockEntering = clockEntering;
    setMenuMode(8);
    if (clockEntering) {
      clockSlide = 0;
      return;
    }
    clockSlide = 64;
  }

  public static void updateClockTransition() {
    if (clockEntering) {
      clockSlide += 4;
      if (clockSlide >= 64) {
        clockSlide = 64;
        setMenuMode(3);
        return;
      }
    } else {
      clockSlide -= 4;
      if (clockSlide <= 0) {
        clockSlide = 0;
        setMenuMode(1);
      }
    }
  }

  /**
   * 12-hour display: hour 13 shows 1, and hours 0 and 12 show 0. The half-day sprite is 50 for
   * hours 0-11 and 59 for later hours. One of five dots, second mod 5, is lit.
   */
  public static void drawClock(Graphics graphics, int x, int y) {
    int hour = dateParts[3] % 12;
    drawNumber(graphics, hour, digitCount(hour), 0, 0, 63, x + clockPositions[0][0], y + clockPositions[0][1], 24);
    drawNumber(graphics, dateParts[4], 2, 0, 0, 63, x + clockPositions[1][0], y + clockPositions[1][1], 24);
    drawNumber(graphics, dateParts[5], 2, 0, 0, 74, x + clockPositions[2][0], y + clockPositions[2][1], 24);
    drawSprite(graphics, 0, 73, x + clockPositions[3][0], y + clockPositions[3][1], 24);
    drawSprite(graphics, 0, dateParts[3] / 12 == 0 ? 50 : 59, x + clockPositions[4][0], y + clockPositions[4][1], 20);
    int tick = dateParts[5] % 5;
    for (int i = 0; i < 5; i++) {
      drawSprite(graphics, 0, tick == i ? 85 : 84, x + clockPositions[5][0] + i * 8, y + clockPositions[5][1], 20);
    }
  }

  public static long nowMillis() {
    return Calendar.getInstance().getTime().getTime();
  }

  /**
   * Adds timeOffset minutes to the current time, then splits the result into dateParts; Calendar
   * months run 0-11, hence the +1.
   */
  public static void updateDateParts() {
    Calendar calendar = Calendar.getInstance();
    Date time = calendar.getTime();
    long millis = nowMillis() + timeOffset * 60000;
    time.setTime(millis);
    calendar.setTime(time);
    currentTimeMs = millis;
    dateParts[0] = calendar.get(Calendar.YEAR);
    dateParts[1] = calendar.get(Calendar.MONTH) + 1;
    dateParts[2] = calendar.get(Calendar.DAY_OF_MONTH);
    dateParts[3] = calendar.get(Calendar.HOUR_OF_DAY);
    dateParts[4] = calendar.get(Calendar.MINUTE);
    dateParts[5] = calendar.get(Calendar.SECOND);
  }

  /**
   * Loads the current character into the spare sheet; applyCharacter must follow to use it.
   */
  public static void loadCharacterImage() {
    loadCharacterSheet();
  }

  /**
   * Switches drawing to the sheet just loaded and selects the character's animation scripts, so
   * the load must have succeeded first.
   */
  public static void applyCharacter() {
    int image = characterImageIds[gameStats[0]];
    characterSheet = loadedSheet;
    selectActionSet(image);
  }

  /**
   * Loads the current character into the sprite sheet that is not in use (3 or 4).
   */
  public static void loadCharacterSheet() {
    // Example: with characterSheet 3, character 5 loads imagePaths[5] into sheet 4. A failure
    // shows the mode 0 error dialog, which quits.
    try {
      int sheet = 3 == characterSheet ? 4 : 3;
      int image = characterImageIds[gameStats[0]];
      loadSpriteSheet(imagePaths[image], sheet);
      loadedSheet = sheet;
      return;
    } catch (Throwable e) {
      showDialog(currentTexts[5], 1, 0);
      return;
    }
  }

  /**
   * Character 10 reached from character 7, the only case nextEvolution lets evolve to 13.
   */
  public static boolean isSpecialForm() {
    if (gameStats[0] == 10 && gameStats[29] == 7) {
      return true;
    }
    return false;
  }

  /**
   * Characters 6, 11, 12 and 13, and character 10 when it came from 5.
   */
  public static boolean hasNoFurtherEvolution() {
    if (gameStats[29] == 5 && gameStats[0] == 10 || gameStats[0] == 6 || gameStats[0] == 13 || gameStats[0] == 12
        || gameStats[0] == 11) {
      return true;
    }
    return false;
  }

  /**
   * @return the character to evolve into, or -1
   */
  public static int nextEvolution() {
    // 0 becomes 1 and 1 becomes 2 unconditionally. 2 and 3 branch on miss counts 25-27. 4 branches
    // on weight: 50 or more gives 7, 20-49 gives 8, less gives 9. 5, 7, 8 and 9 evolve only with
    // at most one miss in stats 25 and 27 and none in 26. 10 evolves only from 7, with stat 32 at
    // least 5.
    int next = -1;
    switch (gameStats[0]) {
      case 0:
        next = 1;
        break;
      case 1:
        next = 2;
        break;
      case 2:
        if (gameStats[25] <= 2 && gameStats[27] <= 2 && gameStats[26] == 0) {
          next = 3;
          break;
        }
        next = 4;
        break;
      case 3:
        if (gameStats[25] <= 1 && gameStats[27] <= 1 && gameStats[26] == 0) {
          next = 5;
          break;
        }
        next = 6;
        break;
      case 4:
        if (gameStats[2] >= 50) {
          next = 7;
          break;
        }
        if (gameStats[2] >= 20) {
          next = 8;
          break;
        }
        next = 9;
        break;
      case 5:
        if (gameStats[25] <= 1 && gameStats[27] <= 1 && gameStats[26] == 0) {
          next = 10;
        }
        break;
      case 7:
        if (gameStats[25] <= 1 && gameStats[27] <= 1 && gameStats[26] == 0) {
          next = 10;
        }
        break;
      case 8:
        if (gameStats[25] <= 1 && gameStats[27] <= 1 && gameStats[26] == 0) {
          next = 12;
        }
        break;
      case 9:
        if (gameStats[25] <= 1 && gameStats[27] <= 1 && gameStats[26] == 0) {
          next = 11;
        }
        break;
      case 10:
        if (gameStats[29] == 7 && gameStats[25] <= 1 && gameStats[27] <= 1 && gameStats[26] == 0 && gameStats[32] >= 5) {
          next = 13;
        }
        break;
      default:
        next = -1;
        break;
    }
    return next;
  }

  /**
   * Each tick lasts 8 updates, taken modulo frames: frameCounter 37 gives 37 >> 3 = 4, so
   * animTick(8) is 4.
   */
  public static int animTick(int frames) {
    return (frameCounter >> 3) % frames;
  }

  public static void resetAnimTimer() {
    animReset = true;
  }

  /**
   * Fires on the first call after resetAnimTimer (the counter restarts at 0), then whenever
   * frameCounter is a multiple of frameSkip. It sets frameSkip back to 7 before returning true,
   * and updateAction may then replace it for the next gap.
   */
  public static boolean isAnimFrame() {
    if (animReset) {
      animReset = false;
      frameCounter = 0;
    }
    if (frameSkip != 0 && frameCounter % frameSkip != 0 && !animReset) {
      return false;
    }
    frameSkip = 7;
    return true;
  }

  public static void stopAction() {
    actionIndex = -1;
  }

  /**
   * Resets the script state, empties the sprite queue and resets the animation timer, so the first
   * step runs on the next animation check.
   */
  public static void startAction(int actionIndex) {
    TamagotchiAngel.actionIndex = actionIndex;
    actionStep = 0;
    actionWait = 0;
    actionRepeat = 0;
    actionStarted = false;
    actionRunning = true;
    frameSkip = 7;
    clearSprites(true);
    resetAnimTimer();
  }

  public static int readAnimeCount(String path) throws Throwable {
    DataInputStream stream = null;
    try {
      return (stream = new DataInputStream(getApp().getClass().getResourceAsStream(path))).readUnsignedShort();
    } finally {
      closeInput(stream);
    }
  }

  /**
   * File layout: an unsigned short set count, then one unsigned short per set that is read past.
   * Each set then holds a byte script count; each script a byte step count; each step a byte
   * length and that many signed shorts. Each set counts as one loaded item.
   */
  public static void loadAnimations(String path) throws Throwable {
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(getApp().getClass().getResourceAsStream(path));
      int setCount = stream.readUnsignedShort();
      int[] sizes = new int[setCount];
      for (int i = 0; i < sizes.length; i++) {
        sizes[i] = stream.readUnsignedShort();
      }
      scriptTable = new int[setCount][][][];
      for (int set = 0; set < scriptTable.length; set++) {
        int scriptCount = stream.read();
        scriptTable[set] = new int[scriptCount][][];
        for (int script = 0; script < scriptTable[set].length; script++) {
          int stepCount = stream.read();
          scriptTable[set][script] = new int[stepCount][];
          for (int step = 0; step < scriptTable[set][script].length; step++) {
            int length = stream.read();
            scriptTable[set][script][step] = new int[length];
            for (int i = 0; i < scriptTable[set][script][step].length; i++) {
              scriptTable[set][script][step][i] = stream.readShort();
            }
          }
        }
        loadedCount++;
      }
    } finally {
      closeInput(stream);
    }
  }

  public static void selectActionSet(int set) {
    actionScripts = scriptTable[set];
  }

  /**
   * Runs one step of the current action script.
   * Opcodes: -1 skip, 0 character sprite, 1 effect sprite, 2 wait, 3 repeat, 4 frame skip.
   */
  public static void updateAction() {
    // Runs on each animation frame: waits out actionWait, otherwise clears the queue and executes
    // every command of the step. Operands: 0 sprite, x, y in the character sheet; 1 effect index,
    // x, y; 2 frames to wait; 3 repeat count; 4 frames between steps. actionRunning drops on the
    // call after the last step.
    if (actionRunning && actionIndex != -1) {
      if (actionWait > 0) {
        actionWait--;
        return;
      }
      if (actionStep < actionScripts[actionIndex].length) {
        clearSprites(true);
        int[] commands = actionScripts[actionIndex][actionStep];
        int pos = 0;
        do {
          switch (commands[pos]) {
            case -1:
              pos++;
              break;
            case 0:
              queueSprite(characterSheet, commands[pos + 1], commands[pos + 2], commands[pos + 3], 0);
              pos += 4;
              break;
            case 1:
              queueSprite(0, effectSpriteIds[commands[pos + 1]], commands[pos + 2], commands[pos + 3], 1);
              pos += 4;
              break;
            case 2:
              actionWait = commands[pos + 1];
              pos += 2;
              break;
            // The first visit stores the count and restarts at step 0; later visits count it down,
            // and at 0 the step goes on. A count of 2 plays the steps before it three times.
            case 3:
              if (!actionStarted) {
                actionRepeat = commands[pos + 1];
                actionStarted = true;
              } else if (actionRepeat > 0) {
                actionRepeat--;
              }
              if (actionRepeat == 0) {
                pos += 2;
                break;
              }
              // Returning here skips actionStep++, so step 0 runs next.
              actionStep = 0;
              return;
            case 4:
              frameSkip = commands[pos + 1];
              pos += 2;
              break;
            default:
              break;
          }
        } while (pos < commands.length);
      }
      actionStep++;
      // Steps 0..length-1 run; one more call then moves past the end and clears actionRunning.
      if (actionStep > actionScripts[actionIndex].length) {
        actionRunning = false;
      }
    }
  }

  /**
   * A full queue drops further sprites silently.
   */
  public static void queueSprite(int sheet, int index, int x, int y, int layer) {
    if (spriteCount < spriteQueue.length) {
      spriteQueue[spriteCount][0] = sheet;
      spriteQueue[spriteCount][1] = index;
      spriteQueue[spriteCount][2] = x;
      spriteQueue[spriteCount][3] = y;
      spriteQueue[spriteCount][4] = layer;
      spriteCount++;
    }
  }

  /**
   * With all false only effect slots (layer 1) are cleared, but the count restarts at 0 either
   * way.
   */
  public static void clearSprites(boolean all) {
    for (int i = 0; i < spriteQueue.length; i++) {
      if (all || spriteQueue[i][4] == 1) {
        spriteQueue[i][1] = -1;
      }
    }
    spriteCount = 0;
  }

  /**
   * Draws filled slots in slot order, so later slots cover earlier ones.
   */
  public static void drawSprites(Graphics graphics, int x, int y) {
    for (int i = 0; i < spriteQueue.length; i++) {
      if (spriteQueue[i][1] != -1) {
        drawSprite(graphics, spriteQueue[i][0], spriteQueue[i][1], x + spriteQueue[i][2], y + spriteQueue[i][3], 20);
      }
    }
  }

  /**
   * Priority: bit 256 starts leaving, 128 resumes the farewell's final screen, 64 starts the
   * farewell. Then bits 2, 12 (4 or 8) and 16 pick scripts 6, 5 and 8, and otherwise script 0
   * runs. A running action restarts only when the choice differs, so repeated calls keep its loop
   * going.
   */
  public static void selectIdleAction() {
    if (hasStateFlag(256)) {
      startLeaving(false);
      return;
    }
    if (hasStateFlag(128)) {
      startFarewell(false);
      return;
    }
    if (hasStateFlag(64)) {
      startFarewell(true);
      return;
    }
    if (hasStateFlag(2)) {
      if (actionIndex != 6) {
        startAction(6);
        return;
      }
    } else if (hasStateFlag(12)) {
      if (actionIndex != 5) {
        startAction(5);
        return;
      }
    } else if (hasStateFlag(16)) {
      // Once gameStats[38] is set, bit 16 ends here with one more dropping.
      if (gameStats[38] == 0) {
        if (actionIndex != 8) {
          startAction(8);
          return;
        }
      } else {
        clearStateFlag(16);
        addStat(6, 1);
        if (actionIndex != 0) {
          startAction(0);
          return;
        }
      }
    } else if (actionIndex != 0) {
      startAction(0);
    }
  }

  /**
   * Copies all 45 stats into settings[5..49]; saveSettings then writes them.
   */
  public static void backupStats() {
    for (int i = 0; i < 45; i++) {
      settings[5 + i] = gameStats[i];
    }
  }

  public static void restoreStats() {
    for (int i = 0; i < 45; i++) {
      gameStats[i] = settings[5 + i];
    }
  }

  /**
   * @param mode 0 = new game, 1 = save, 3 = restore only, other = restore and resume
   */
  public static void saveState(int mode) {
    // Mode 2 (used by startHome) restores and then resumes: a pending leave or farewell starts its
    // screen, otherwise time is caught up silently.
    if (mode == 0) {
      initStats(0, 0);
      backupStats();
      saveSettings();
      return;
    }
    if (mode == 1) {
      backupStats();
      saveSettings();
      return;
    }
    if (mode == 3) {
      restoreStats();
      return;
    }
    restoreStats();
    if (hasStateFlag(256)) {
      startLeaving(false);
      return;
    }
    if (hasStateFlag(64)) {
      startFarewell(true);
      return;
    }
    if (hasStateFlag(128)) {
      startFarewell(false);
      return;
    }
    updateTime(false);
  }

  /**
   * Starts the hatch clock; hasElapsed compares against this stamp.
   */
  public static void markTime() {
    timeMarkMs = nowMillis();
  }

  /**
   * True when strictly more than millis have passed since markTime.
   */
  public static boolean hasElapsed(int millis) {
    if (millis < nowMillis() - timeMarkMs) {
      return true;
    }
    return false;
  }

  /**
   * @return minutes passed since the last update
   */
  public static int elapsedMinutes() {
    // The minute stamp is currentTimeMs / 60000, kept in gameStats[9]: going from 100 to 103
    // returns 3. A clock that runs backwards returns 0 and sets gameStats[44]. The first call for
    // a new pet sets state bit 1 and returns 0.
    int minutes = 0;
    int currentMinute = (int) (currentTimeMs / 60000L);
    if (gameStats[9] < currentMinute) {
      minutes = currentMinute - gameStats[9];
    } else if (gameStats[9] > currentMinute) {
      gameStats[44] = 1;
    }
    gameStats[9] = currentMinute;
    if (!hasStateFlag(1)) {
      setStateFlag(1);
      minutes = 0;
    }
    checkHatch();
    updateToiletTimer();
    return minutes;
  }

  /**
   * Only for the egg (character 0): 30 seconds after markTime, event 64 is raised with timer 16
   * idle, so handleEvents moves it through nextEvolution to character 1.
   */
  public static void checkHatch() {
    if (gameStats[0] != 0) {
      return;
    }
    if (hasElapsed(30000)) {
      gameStats[16] = -1;
      setEventFlag(64);
    }
  }

  /**
   * Advances the pet by the minutes passed since the last update.
   *
   * @param live true when the player is watching, false when catching up
   */
  public static void updateTime(boolean live) {
    // Each simulated minute while awake: with bit 16 or 32 (mask 48) the pending-call timers run.
    // Otherwise the sleep check runs, and when no sleep event is pending, the sickness timer, then
    // the toilet timer only if sickness did not fire, then the other timers. While asleep, only
    // the sleep check and the care-miss timers run.
    boolean initialLive = live;
    updateDateParts();
    int minutes = elapsedMinutes();
    lastHour = gameStats[39];
    lastMinute = gameStats[40];
    gameStats[39] = dateParts[3];
    gameStats[40] = dateParts[4];
    // During leave or farewell (mask 448 = 64 | 128 | 256) no time passes for the pet.
    if (hasStateFlag(448)) {
      clearStateFlag(32768);
      return;
    }
    do {
      clearStateFlag(32768);
      int stopAt = 0;
      // Catch up on all minutes but the last one silently
      if (initialLive) {
        // Example, live with 5 minutes: the first pass runs minutes 5..2 silently and stops at 1,
        // then the do-while runs the last minute live, so only that minute can sound. Called with
        // false, every minute runs silently in one pass.
        if (minutes > 1) {
          live = false;
          stopAt = 1;
        } else {
          live = initialLive;
        }
      }
      for (; minutes > stopAt; minutes--) {
        if (!hasStateFlag(448)) {
          if (!hasStateFlag(2)) {
            if (hasStateFlag(48)) {
              checkPendingCalls(live, true);
            } else {
              gameStats[7] |= sleepEventFlag(live, true);
              if (!hasEventFlag(1)) {
                int flags;
                if ((flags = tickSicknessTimer()) == 0) {
                  flags |= tickToiletTimer();
                }
                setEventFlag(flags | tickWeightTimer() | tickHungerTimer() | tickNeglectTimer() | tickEvolutionTimer()
                    | tickIllnessTimer() | tickHappyTimer());
                checkCareMisses(true);
              }
            }
          } else {
            gameStats[7] |= sleepEventFlag(live, false);
            checkCareMisses(false);
          }
        }
        // Silent minutes handle events every minute, and a wake-up while asleep is applied here
        // without live effects.
        if (!live) {
          if (!hasStateFlag(2)) {
            handleEvents(live);
          } else if (!hasStateFlag(448) && hasEventFlag(1)) {
            // Waking clears bit 2, sets bit 512, adds one to age for characters above 1 and ticks
            // timer 17, rearming timer 16 at 0. It clears stat 33 and shrinks timer 15 by 10% per
            // stat 35 count: 800 becomes 720, then 648. Final forms with timer 17 idle add to stat
            // 41, which raises later weight losses.
            clearEventFlag(1);
            clearStateFlag(2);
            setStateFlag(512);
            if (gameStats[0] > 1) {
              addStat(1, 1);
            }
            decrementStat(17);
            if (gameStats[17] == 0) {
              gameStats[17] = -1;
              resetTimer(16);
            }
            setStat(33, 0);
            if (gameStats[35] > 0) {
              for (int i = 0; i < gameStats[35]; i++) {
                if (gameStats[15] > 0 && gameStats[15] * 90 / 100 > 0) {
                  gameStats[15] = gameStats[15] * 90 / 100;
                }
              }
              gameStats[35] = 0;
            }
            if (gameStats[0] == 1) {
              clearStateFlag(1024);
              gameStats[21] = -1;
            }
            if (gameStats[17] == -1 && hasNoFurtherEvolution()) {
              addStat(41, 1);
            }
            setMenuMode(1);
            saveState(1);
          }
        }
        // Keeps lastHour and lastMinute in step with each simulated minute, so sleepEventFlag sees
        // the right hour during catch-up.
        lastMinute++;
        if (lastMinute >= 60) {
          lastMinute = 0;
          lastHour = (lastHour + 1) % 24;
        }
      }
      // The last minute's events are handled live, so evolution is animated and sounds play.
      if (live) {
        if (!hasStateFlag(2)) {
          handleEvents(live);
        } else if (!hasStateFlag(448) && hasEventFlag(1)) {
          clearEventFlag(1);
          clearStateFlag(2);
          setStateFlag(512);
          if (gameStats[0] > 1) {
            addStat(1, 1);
          }
          decrementStat(17);
          if (gameStats[17] == 0) {
            gameStats[17] = -1;
            resetTimer(16);
          }
          setStat(33, 0);
          if (gameStats[35] > 0) {
            for (int i = 0; i < gameStats[35]; i++) {
              if (gameStats[15] > 0 && gameStats[15] * 90 / 100 > 0) {
                gameStats[15] = gameStats[15] * 90 / 100;
              }
            }
            gameStats[35] = 0;
          }
          if (gameStats[0] == 1) {
            clearStateFlag(1024);
            gameStats[21] = -1;
          }
          if (gameStats[17] == -1 && hasNoFurtherEvolution()) {
            addStat(41, 1);
          }
          setMenuMode(1);
          saveState(1);
        }
      }
    } while (minutes > 0);
    // Bit 32768 set during the passes means something needs attention: the device vibrates, and
    // the sound depends on which of bits 64, 16 or 32 is set.
    if (live && hasStateFlag(32768)) {
      vibrate(8);
      if (hasStateFlag(64)) {
        playSound(1, 13, false);
        return;
      }
      if (hasStateFlag(16)) {
        playSound(1, 10, false);
        return;
      }
      if (hasStateFlag(32)) {
        playSound(1, 14, false);
        return;
      }
      playSound(1, 4, false);
    }
  }

  /**
   * Handles at most one event per call, highest priority first, clearing its bit and saving; the
   * others stay in gameStats[7] for later calls. Nothing happens during leave or farewell.
   */
  public static void handleEvents(boolean live) {
    if (hasStateFlag(448)) {
      return;
    }
    if (hasEventFlag(512)) {
      clearEventFlag(512);
      if (live) {
        startLeaving(true);
        // 769 replaces all state bits with 512 | 256 | 1.
        setStat(8, 769);
      } else {
        startLeaving(false);
        setStat(8, 769);
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(16)) {
      clearEventFlag(16);
      resetTimer(13);
      if (!hasStateFlag(12)) {
        gameStats[38] = 0;
        resetTimer(23);
        // Unless bit 4 or 8 is set, sets bits 32768, 8192 and 16 (40976) and arms timer 23 at 4
        // minutes.
        setStateFlag(40976);
        setMenuMode(1);
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(32)) {
      clearEventFlag(32);
      resetTimer(14);
      if (!hasStateFlag(12)) {
        resetTimer(24);
        // Sets bits 32768, 16384 and 32 (49184), arms timer 24 and clears stat 30.
        setStateFlag(49184);
        setStat(30, 0);
        setMenuMode(1);
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(128)) {
      clearEventFlag(128);
      if (!hasStateFlag(4)) {
        resetTimer(15);
        resetTimer(19);
        setStateFlag(4);
        // gameStats[28] gets column 7 of the character's row: the number of performAction(3) uses
        // needed to clear bits 4 and 8.
        setStat(28, characterParams[gameStats[0]][7]);
        setMenuMode(1);
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(2)) {
      // Weight loss is 4 + 6 * gameStats[41] + nextRandom(7). With gameStats[41] at 1 that is 10
      // plus the random part, and weight stops at 0.
      int loss = 4 + gameStats[41] * 6 + nextRandom(7);
      clearEventFlag(2);
      for (int i = 0; i < loss; i++) {
        decrementStat(2);
      }
      resetTimer(10);
      // A final form with timer 17 idle and zero weight ends in the farewell; 33345 sets bits
      // 32768, 512, 64 and 1.
      if (hasNoFurtherEvolution() && gameStats[17] == -1 && gameStats[2] == 0) {
        setStat(8, 33345);
        startFarewell(true);
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(4)) {
      clearEventFlag(4);
      resetTimer(11);
      decrementStat(3);
      if (gameStats[3] == 0) {
        // 34816 = 32768 | 2048, with timer 20 (15 minutes) and timer 18 (720, armed only when
        // idle).
        setStateFlag(34816);
        resetTimer(20);
        resetTimer(18);
        setMenuMode(1);
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(8)) {
      clearEventFlag(8);
      resetTimer(12);
      decrementStat(4);
      if (gameStats[4] == 0) {
        // 36864 = 32768 | 4096, with timer 22 at 15 minutes.
        setStateFlag(36864);
        resetTimer(22);
        setMenuMode(1);
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(64)) {
      clearEventFlag(64);
      int next;
      // With no next form, characters that could still evolve but failed the conditions go to the
      // farewell, while final forms simply stay.
      if ((next = nextEvolution()) == -1) {
        if (!hasNoFurtherEvolution()) {
          setStat(8, 33345);
          startFarewell(true);
        }
      } else {
        initStats(1, next);
        // Live updates show the evolution sequence; during catch-up the sprites swap at once.
        if (live) {
          stopAction();
          startEvolution();
        } else {
          loadCharacterImage();
          applyCharacter();
          setMenuMode(1);
        }
      }
      saveState(1);
      return;
    }
    if (hasEventFlag(1)) {
      clearEventFlag(1);
      setStateFlag(2);
      // Falling asleep with bit 512 still set raises bits 32768 and 1024 (33792) and arms timer
      // 21.
      if (hasStateFlag(512)) {
        setStateFlag(33792);
        resetTimer(21);
      }
      setMenuMode(1);
      saveState(1);
    }
  }

  /**
   * @return 1 when the pet should change between sleeping and awake, else 0
   */
  public static int sleepEventFlag(boolean live, boolean awake) {
    // Character 1 uses countdowns 36 (awake) and 37 (asleep). Others compare the hour with columns
    // 10 and 11. For character 2 (8 and 20), awake at 21 returns 1, asleep at 21 returns 0, and
    // asleep at 9 returns 1. Live updates use the current hour, catch-up uses lastHour.
    int flag = 0;
    int character;
    if ((character = gameStats[0]) == 1) {
      if (awake) {
        decrementStat(36);
        if (gameStats[36] != 0) {
          return flag;
        }
        gameStats[36] = -1;
      } else {
        decrementStat(37);
        if (gameStats[37] != 0) {
          return flag;
        }
        gameStats[37] = -1;
      }
    } else {
      if (live) {
        if (awake) {
          if (character > 1 && (characterParams[character][11] <= dateParts[3] || dateParts[3] < characterParams[character][10])) {
            flag = 1;
          }
          return flag;
        }
        if (character > 1 && (characterParams[character][11] <= dateParts[3] || dateParts[3] < characterParams[character][10])) {
          return flag;
        }
        return 1;
      }
      if (awake) {
        if (character > 1 && (characterParams[character][11] <= lastHour || lastHour < characterParams[character][10])) {
          flag = 1;
        }
        return flag;
      }
      if (character > 1 && (characterParams[character][11] <= lastHour || lastHour < characterParams[character][10])) {
        return flag;
      }
    }
    flag = 1;
    return flag;
  }

  /**
   * All tick methods follow one rule: decrementStat stops at 0, so a timer that reaches 0 fires
   * once, becomes -1 and stays idle until resetTimer rearms it.
   */
  public static int tickWeightTimer() {
    int flag = 0;
    decrementStat(10);
    if (gameStats[10] == 0) {
      gameStats[10] = -1;
      flag = 2;
    }
    return flag;
  }

  public static int tickHungerTimer() {
    int flag = 0;
    decrementStat(11);
    if (gameStats[11] == 0) {
      gameStats[11] = -1;
      flag = 4;
    }
    return flag;
  }

  public static int tickHappyTimer() {
    int flag = 0;
    decrementStat(12);
    if (gameStats[12] == 0) {
      gameStats[12] = -1;
      flag = 8;
    }
    return flag;
  }

  public static int tickSicknessTimer() {
    int flag = 0;
    decrementStat(13);
    if (gameStats[13] == 0) {
      gameStats[13] = -1;
      flag = 16;
    }
    return flag;
  }

  public static int tickToiletTimer() {
    int flag = 0;
    decrementStat(14);
    if (gameStats[14] == 0) {
      gameStats[14] = -1;
      flag = 32;
    }
    return flag;
  }

  public static int tickEvolutionTimer() {
    int flag = 0;
    decrementStat(16);
    if (gameStats[16] == 0) {
      gameStats[16] = -1;
      flag = 64;
    }
    return flag;
  }

  public static int tickIllnessTimer() {
    int flag = 0;
    decrementStat(15);
    if (gameStats[15] == 0) {
      gameStats[15] = -1;
      flag = 128;
    }
    return flag;
  }

  /**
   * Both timers 18 and 19 raise the same event 512.
   */
  public static int tickNeglectTimer() {
    int flag = 0;
    decrementStat(18);
    if (gameStats[18] == 0) {
      gameStats[18] = -1;
      flag = 512;
    }
    decrementStat(19);
    if (gameStats[19] == 0) {
      gameStats[19] = -1;
      flag = 512;
    }
    return flag;
  }

  /**
   * Timers 20 and 22 run only while awake, timer 21 always. Each expiry clears its state bit and
   * adds a miss to stat 25, 27 or 26, which nextEvolution reads.
   */
  public static int checkCareMisses(boolean awake) {
    if (awake) {
      decrementStat(20);
      if (gameStats[20] == 0) {
        clearStateFlag(2048);
        gameStats[20] = -1;
        gameStats[25]++;
        saveState(1);
      }
      decrementStat(22);
      if (gameStats[22] == 0) {
        clearStateFlag(4096);
        gameStats[22] = -1;
        gameStats[27]++;
        saveState(1);
      }
    }
    decrementStat(21);
    if (gameStats[21] == 0) {
      clearStateFlag(1024);
      gameStats[21] = -1;
      gameStats[26]++;
      saveState(1);
    }
    return 0;
  }

  /**
   * When timer 23 expires, the pet loses 4 weight and either plays action 4 (live) or gains a
   * dropping with bit 16 cleared. Timer 24 ends bit 32 only while stat 30 is 0.
   */
  public static void checkPendingCalls(boolean live, boolean active) {
    if (active) {
      decrementStat(23);
      if (gameStats[23] == 0) {
        gameStats[23] = -1;
        clearCalls(8192);
        for (int i = 0; i < 4; i++) {
          decrementStat(2);
        }
        if (live) {
          setMenuMode(5);
          startAction(4);
          gameStats[38] = 1;
        } else {
          addStat(6, 1);
          clearStateFlag(16);
          setMenuMode(1);
        }
        saveState(1);
      }
      decrementStat(24);
      if (gameStats[24] == 0 && gameStats[30] == 0) {
        gameStats[24] = -1;
        clearStateFlag(32);
        clearCalls(16384);
        setMenuMode(1);
        saveState(1);
      }
    }
  }

  /**
   * Applies one action and always saves. Action 0: choice 0 raises stat 3 below 4 unless bit 4 or
   * 8 is set (action 14 plays instead), and choice 1 adds 2 weight, with every third snack adding
   * to stat 35. Action 1: choice 0 sets bit 512, choice 1 clears it. Actions 3, 4 and 5 handle
   * bits 4 and 8, the droppings and bits 16 or 32.
   */
  public static int performAction(int action, int choice) {
    switch (action) {
      case 0:
        if (choice == 0) {
          if (gameStats[3] < 4 && !hasStateFlag(12)) {
            if (gameStats[3] < 4) {
              addStat(3, 1);
              setStat(18, -1);
              resetTimer(11);
              clearCalls(2048);
              setMenuMode(5);
              startAction(1);
            }
            break;
          }
          startAction(14);
          setMenuMode(5);
          break;
        }
        if (choice == 1) {
          addStat(2, 2);
          addStat(34, 1);
          if (gameStats[34] == 3) {
            setStat(34, 0);
            addStat(35, 1);
          }
        }
        break;
      case 1:
        if (choice == 0) {
          setStateFlag(512);
          // With stat 33 at 3 or more, setting bit 512 starts the leaving sequence.
          if (gameStats[33] >= 3) {
            startLeaving(true);
            setStat(8, 769);
            saveState(1);
          }
        } else if (choice == 1) {
          clearStateFlag(512);
          // Clearing 512 while awake counts once: bit 8 blocks further counts until it is cleared.
          if (!hasStateFlag(2) && !hasStateFlag(8)) {
            addStat(33, 1);
            setStateFlag(8);
            setStat(28, characterParams[gameStats[0]][7]);
          }
        }
        // Bit 1024 and timer 21 are cleared by choice 1 while asleep or by choice 0 while awake.
        if (hasStateFlag(1024)) {
          if (hasStateFlag(2)) {
            if (choice == 1) {
              clearCalls(1024);
            }
            break;
          }
          if (choice == 0) {
            clearCalls(1024);
          }
        }
        break;
      case 3:
        // Each use counts down stat 28; reaching 0 clears bits 4 and 8 and idles timer 19.
        if (hasStateFlag(12)) {
          decrementStat(28);
          if (gameStats[28] == 0) {
            clearStateFlag(12);
            gameStats[19] = -1;
          }
          setMenuMode(5);
          startAction(9);
          break;
        }
        setMenuMode(5);
        startAction(10);
        break;
      case 4:
        if (gameStats[6] > 0) {
          setStat(6, 0);
          setMenuMode(5);
          startAction(7);
        }
        break;
      case 5:
        // With bit 16: stat 5 +1, weight +4, stat 32 +1, and timer 23 stopped. With bit 32, the
        // toilet timer starts. Otherwise stat 4 drops by one.
        if (hasStateFlag(16)) {
          addStat(5, 1);
          gameStats[38] = 1;
          clearCalls(8192);
          setMenuMode(5);
          startAction(7);
          addStat(2, 4);
          addStat(32, 1);
          playSound(1, 11, false);
          break;
        }
        if (hasStateFlag(32)) {
          startToiletTimer();
          break;
        }
        setMenuMode(5);
        decrementStat(4);
        startAction(7);
        break;
      default:
        break;
    }
    saveState(1);
    return 0;
  }

  /**
   * Clears the bits and idles the timer paired with each one: 0x400 timer 21, 0x800 timer 20,
   * 0x1000 timer 22, 0x2000 timer 23, 0x4000 timer 24.
   */
  public static void clearCalls(int flags) {
    clearStateFlag(flags);
    if ((flags & 0x800) != 0) {
      gameStats[20] = -1;
    }
    if ((flags & 0x1000) != 0) {
      gameStats[22] = -1;
    }
    if ((flags & 0x4000) != 0) {
      gameStats[24] = -1;
    }
    if ((flags & 0x2000) != 0) {
      gameStats[23] = -1;
    }
    if ((flags & 0x400) != 0) {
      gameStats[21] = -1;
    }
  }

  /**
   * Arms a timer from the current character's row. Example, character 2 and timer 10: 180 +
   * randomVariance(2, 5). Timer 16 uses the awake span in minutes, (20 - 8) * 60 = 720, giving 120
   * + nextRandom(599). Timers 18 and 19 are armed only when idle.
   */
  public static void resetTimer(int index) {
    int character = gameStats[0];
    switch (index) {
      case 10:
        gameStats[10] = characterParams[character][1] + randomVariance(character, 5);
        return;
      case 11:
        gameStats[11] = characterParams[character][2] + randomVariance(character, 5);
        return;
      case 12:
        gameStats[12] = characterParams[character][3] + randomVariance(character, 10);
        return;
      case 13:
        gameStats[13] = characterParams[character][4] + randomVariance(character, 10);
        return;
      case 14:
        gameStats[14] = characterParams[character][5] + randomVariance(character, 10);
        return;
      case 15:
        gameStats[15] = characterParams[character][6];
        return;
      case 16:
        {
          int range = (characterParams[character][11] - characterParams[character][10]) * 60;
          gameStats[16] = 120 + nextRandom(range - 1 - 120);
          return;
        }
      case 17:
        gameStats[17] = characterParams[character][0];
        return;
      case 18:
        if (gameStats[18] < 0) {
          gameStats[18] = 720;
          return;
        }
        break;
      case 19:
        if (gameStats[19] < 0) {
          gameStats[19] = 360;
        }
        break;
      case 20:
        gameStats[20] = 15;
        return;
      case 21:
        gameStats[21] = 15;
        return;
      case 22:
        gameStats[22] = 15;
        return;
      case 23:
        gameStats[23] = 4;
        return;
      case 24:
        gameStats[24] = 4;
        return;
      default:
        break;
    }
  }

  /**
   * Characters 0 and 1 get no variance; others get -spread + nextRandom(2 * spread + 1).
   */
  public static int randomVariance(int character, int spread) {
    if (character < 2) {
      return 0;
    }
    return -spread + nextRandom(spread * 2 + 1);
  }

  /**
   * gameStats[7] holds the event bits raised by the minute ticks and consumed by handleEvents.
   */
  public static void setEventFlag(int flag) {
    gameStats[7] |= flag;
  }

  public static void clearEventFlag(int flag) {
    gameStats[7] &= ~flag;
  }

  public static boolean hasEventFlag(int flag) {
    if ((gameStats[7] & flag) != 0) {
      return true;
    }
    return false;
  }

  /**
   * gameStats[8] holds lasting state bits. Bit 1 is set by the first elapsedMinutes and tested by
   * startHome to tell an existing pet from a new one.
   */
  public static void setStateFlag(int flag) {
    gameStats[8] |= flag;
  }

  public static void clearStateFlag(int flag) {
    gameStats[8] &= ~flag;
  }

  public static boolean hasStateFlag(int flag) {
    if ((gameStats[8] & flag) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Caps: age at 99, weight at column 8 of the character's row, stats 3-5 at 4, droppings at 8;
   * other stats have no cap.
   */
  public static void addStat(int index, int amount) {
    int character = gameStats[0];
    switch (index) {
      case 1:
        gameStats[index] += amount;
        if (gameStats[index] > 99) {
          gameStats[index] = 99;
          return;
        }
        break;
      case 2:
        gameStats[index] += amount;
        if (gameStats[index] > characterParams[character][8]) {
          gameStats[index] = characterParams[character][8];
          return;
        }
        break;
      case 3:
      case 4:
      case 5:
        gameStats[index] += amount;
        if (gameStats[index] > 4) {
          gameStats[index] = 4;
          return;
        }
        break;
      case 6:
        gameStats[index] += amount;
        if (gameStats[index] > 8) {
          gameStats[index] = 8;
          return;
        }
        break;
      default:
        gameStats[index] += amount;
        break;
    }
  }

  /**
   * Never goes below 0 and leaves -1 untouched, which keeps idle timers idle.
   */
  public static void decrementStat(int index) {
    if (gameStats[index] > 0) {
      gameStats[index]--;
    }
  }

  public static void setStat(int index, int value) {
    gameStats[index] = value;
  }

  /**
   * @param mode      0 = new pet, otherwise evolve into the given character
   * @param character character index
   */
  public static void initStats(int mode, int character) {
    // New pet: character 0 with state 512 and bit 1 clear, so the first minute count is 0. The
    // base timers come from row 0, and the hatch clock starts.
    if (mode == 0) {
      gameStats[0] = 0;
      gameStats[1] = 0;
      gameStats[2] = 0;
      gameStats[3] = 0;
      gameStats[4] = 0;
      gameStats[5] = 0;
      gameStats[6] = 0;
      gameStats[7] = 0;
      gameStats[8] = 512;
      gameStats[9] = 0;
      gameStats[44] = 0;
      gameStats[10] = characterParams[character][1];
      gameStats[11] = characterParams[character][2];
      gameStats[12] = characterParams[character][3];
      gameStats[13] = characterParams[character][4];
      gameStats[14] = characterParams[character][5];
      gameStats[15] = -1;
      gameStats[16] = -1;
      gameStats[17] = -1;
      gameStats[18] = -1;
      gameStats[19] = -1;
      gameStats[20] = -1;
      gameStats[21] = -1;
      gameStats[22] = -1;
      gameStats[23] = -1;
      gameStats[24] = -1;
      gameStats[25] = 0;
      gameStats[26] = 0;
      gameStats[27] = 0;
      gameStats[28] = 1;
      gameStats[29] = 0;
      gameStats[30] = 0;
      gameStats[31] = 0;
      gameStats[32] = 0;
      gameStats[33] = 0;
      gameStats[34] = 0;
      gameStats[35] = 0;
      gameStats[36] = -1;
      gameStats[37] = -1;
      gameStats[41] = 0;
      gameStats[42] = 0;
      markTime();
    } else {
      // Evolving to the same character is ignored. The old character moves to gameStats[29], and
      // the state becomes 513 so bit 1 stays set. Character 1 gets fixed baby values and its own
      // sleep countdowns.
      if (character == gameStats[0]) {
        return;
      }
      gameStats[29] = gameStats[0];
      gameStats[0] = character;
      if (character == 1) {
        gameStats[1] = 1;
      }
      if (character == 1) {
        gameStats[2] = 5;
      }
      if (character == 1) {
        gameStats[5] = 1;
      }
      gameStats[7] = 0;
      gameStats[8] = 513;
      if (character == 1) {
        gameStats[11] = 1;
        gameStats[12] = 1;
      } else {
        gameStats[11] = characterParams[character][2] + randomVariance(character, 5);
        gameStats[12] = characterParams[character][3] + randomVariance(character, 5);
      }
      gameStats[10] = characterParams[character][1] + randomVariance(character, 10);
      gameStats[13] = characterParams[character][4] + randomVariance(character, 10);
      gameStats[14] = characterParams[character][5] + randomVariance(character, 10);
      gameStats[15] = characterParams[character][6];
      if (character == 1) {
        gameStats[16] = characterParams[character][0];
        gameStats[17] = -1;
      } else {
        gameStats[16] = -1;
        gameStats[17] = characterParams[character][0];
      }
      gameStats[18] = -1;
      gameStats[19] = -1;
      gameStats[20] = -1;
      gameStats[21] = -1;
      gameStats[22] = -1;
      gameStats[23] = -1;
      gameStats[24] = -1;
      gameStats[25] = 0;
      gameStats[26] = 0;
      gameStats[27] = 0;
      gameStats[28] = characterParams[character][7];
      gameStats[30] = 0;
      gameStats[31] = 0;
      gameStats[32] = 0;
      gameStats[33] = 0;
      gameStats[34] = 0;
      gameStats[35] = 0;
      if (character == 1) {
        gameStats[36] = 45;
        gameStats[37] = 5;
      } else {
        gameStats[36] = -1;
        gameStats[37] = -1;
      }
      gameStats[41] = 0;
      gameStats[42] = 0;
    }
    saveState(1);
  }

  /**
   * Stores the low 32 bits of the clock; the int subtraction in updateToiletTimer still gives the
   * right gap across a wrap.
   */
  public static void startToiletTimer() {
    if (hasStateFlag(32) && gameStats[30] == 0) {
      gameStats[31] = (int) System.currentTimeMillis();
      gameStats[30] = 1;
    }
  }

  /**
   * After more than 6 seconds, stat 30 returns from 1 to 0.
   */
  public static void updateToiletTimer() {
    if (hasStateFlag(32) && gameStats[30] == 1 && (int) System.currentTimeMillis() - gameStats[31] > 6000) {
      gameStats[30] = 0;
    }
  }

  /**
   * Without bit 1 the save is treated as new; otherwise the saved stats are restored and caught
   * up, and the egg restarts its hatch clock. The character sheet and scripts are then loaded, and
   * the idle action is chosen.
   */
  public static void startHome() {
    setMenuMode(0);
    if (!hasStateFlag(1)) {
      saveState(0);
    } else {
      if (gameStats[0] == 0) {
        markTime();
      }
      saveState(2);
    }
    loadCharacterImage();
    applyCharacter();
    resetAnimTimer();
    stopAction();
    selectIdleAction();
  }

  /**
   * Resets the status page and idle count. Modes 1 and 6 hide the icon cursor and pick the idle
   * action; modes 2 and 9 show the cursor. Soft keys: modes 1, 3, 17 and 18 show text 23, which
   * lets handleGame open the menu; 2, 9, 11, 12 and 15 show text 24; other modes show none.
   */
  public static void setMenuMode(int menuMode) {
    TamagotchiAngel.menuMode = menuMode;
    statusPage = 0;
    idleCount = 0;
    if (menuMode == 1 || menuMode == 6) {
      iconCursorVisible = false;
      iconCursor = 0;
      selectIdleAction();
    }
    if (menuMode == 2) {
      showIconCursor();
      selectIdleAction();
    }
    if (menuMode == 9) {
      showIconCursor();
    }
    if (menuMode == 18 || menuMode == 17) {
      iconCursorVisible = false;
      iconCursor = 0;
    }
    if (menuMode != 3 && menuMode != 1 && menuMode != 17 && menuMode != 18) {
      if (menuMode != 2 && menuMode != 9 && menuMode != 11 && menuMode != 15 && menuMode != 12) {
        setCommand(0, null);
        setCommand(1, null);
        return;
      }
      if (getCommandLabel(0) == null || getCommandLabel(0).compareTo(currentTexts[24]) != 0) {
        setCommand(0, currentTexts[24]);
      }
      setCommand(1, null);
      return;
    }
    if (getCommandLabel(0) == null || getCommandLabel(0).compareTo(currentTexts[23]) != 0) {
      setCommand(0, currentTexts[23]);
    }
    setCommand(1, null);
  }

  /**
   * Each update runs the idle check, the input for the current mode, the time update (except in
   * modes 6, 17 and 18), then an action step when the animation timer fires.
   */
  public static void updateHome() {
    checkIdle();
    keyLayout = 0;
    cancelPressed = false;
    switch (menuMode) {
      case 0:
        setMenuMode(1);
        break;
      case 1:
        if (isKeyJustPressed(1048580)) {
          startClockTransition(true);
          break;
        }
        // The icon row opens only after the egg has hatched.
        if (isKeyJustPressed(983042) && gameStats[0] != 0) {
          setMenuMode(2);
          break;
        }
        if (isKeyJustPressed(KEY_SOFT1)) {
          enterMainMenu(false);
          return;
        }
        // While stat 30 is 1, the 5 key clears bits 32768 and 16384, sets stat 30 to 2 and plays
        // action 11.
        if (isKeyJustPressed(KEY_5) && hasStateFlag(32) && gameStats[30] == 1) {
          clearCalls(49152);
          setStat(30, 2);
          setMenuMode(5);
          startAction(11);
          playSound(1, 8, false);
        }
        break;
      case 2:
        if (isKeyJustPressed(1048580)) {
          switch (iconCursor) {
            case 0:
              setMenuMode(15);
              break;
            case 1:
              // 50 = 2 | 16 | 32: these icons do nothing while asleep or while bit 16 or 32 is
              // set.
              if (!hasStateFlag(50)) {
                setMenuMode(9);
              }
              break;
            case 2:
              if (!hasStateFlag(50)) {
                if (hasStateFlag(12)) {
                  startAction(13);
                  setMenuMode(5);
                } else {
                  startJumpGame();
                }
              }
              break;
            case 3:
              if (!hasStateFlag(50)) {
                setMenuMode(7);
                washProgress = 0;
              }
              break;
            case 4:
              if (!hasStateFlag(2)) {
                performAction(5, 0);
              }
              break;
            case 5:
              if (!hasStateFlag(50)) {
                performAction(3, 0);
              }
              break;
            case 6:
              setMenuMode(11);
              break;
            default:
              break;
          }
          break;
        }
        if (isKeyJustPressed(2097160)) {
          cancelPressed = true;
          setMenuMode(1);
          break;
        }
        // Right advances through 0..7, and reaching 7 leaves the icon row. Left cycles within
        // 0..6: (0 + 6) % 7 = 6.
        if (isKeyJustPressed(KEY_RIGHT)) {
          iconCursor = (iconCursor + 1) % 8;
          if (iconCursor == 7) {
            setMenuMode(1);
          }
          break;
        }
        if (isKeyJustPressed(KEY_LEFT)) {
          iconCursor = (iconCursor + 7 - 1) % 7;
          break;
        }
        // This mask jumps between rows (+4 mod 8, so 1 and 5 swap); on icon 3 it only lights the
        // middle button.
        if (isKeyJustPressed(655360)) {
          if (iconCursor != 3) {
            iconCursor = (iconCursor + 4) % 8;
            break;
          }
          keyLayout = 1;
          break;
        }
        if (isKeyJustPressed(KEY_1)) {
          iconCursor = (iconCursor + 1) % 8;
          if (iconCursor == 7) {
            setMenuMode(1);
          }
          break;
        }
        if (isKeyJustPressed(KEY_5) && hasStateFlag(32) && gameStats[30] == 1) {
          clearCalls(49152);
          setStat(30, 2);
          setMenuMode(5);
          startAction(11);
          playSound(1, 8, false);
        }
        break;
      case 3:
        if (isKeyJustPressed(1048580)) {
          startClockTransition(false);
          break;
        }
        if (isKeyJustPressed(KEY_SOFT1)) {
          enterMainMenu(false);
          return;
        }
        break;
      case 5:
        // Waits while the action runs, unless it is one of actions 1, 2, 14, 9, 7, 13 or 10 and
        // the skip mask is pressed. Then 1, 2 and 14 return to the meal choice, and 7 with bit 16
        // chains to action 4. Action 4 adds a dropping, 11 clears bit 32, and the rest go back to
        // the icons or to idle.
        if (actionRunning && (actionIndex != 1 && actionIndex != 2 && actionIndex != 14 && actionIndex != 9 && actionIndex != 7
            && actionIndex != 13 && actionIndex != 10 || !isKeyJustPressed(2031630))) {
          break;
        }
        if (actionIndex != 1 && actionIndex != 2 && actionIndex != 14) {
          if (hasStateFlag(16) && actionIndex == 7) {
            setMenuMode(5);
            startAction(4);
          } else if (actionIndex == 4) {
            clearStateFlag(16);
            addStat(6, 1);
            setMenuMode(1);
            saveState(1);
          } else if (actionIndex == 11) {
            clearStateFlag(32);
            setMenuMode(1);
          } else if (iconCursor == 4 || iconCursor == 5) {
            setMenuMode(2);
          } else {
            setMenuMode(1);
          }
        } else {
          setMenuMode(9);
        }
        resetAnimTimer();
        break;
      case 6:
        updateEvolution();
        break;
      case 7:
        stopAction();
        // Moves 4 pixels per update: the 17th update reaches 68, which is clamped to 64 and runs
        // the cleaning action.
        washProgress += 4;
        if (washProgress > 64) {
          washProgress = 64;
          setMenuMode(2);
          performAction(4, 0);
        }
        break;
      case 8:
        updateClockTransition();
        break;
      case 9:
        if (isKeyJustPressed(1048580)) {
          if (mealChoice == 0) {
            performAction(0, mealChoice);
            break;
          }
          startSnack();
          break;
        }
        if (isKeyJustPressed(983042)) {
          mealChoice ^= 1;
          break;
        }
        if (isKeyJustPressed(2097160)) {
          cancelPressed = true;
          setMenuMode(2);
          iconCursor = 1;
        }
        break;
      case 10:
        updateSnack();
        break;
      case 11:
        if (isKeyJustPressed(1048580)) {
          performAction(1, lightChoice);
          if (!hasStateFlag(256)) {
            setMenuMode(2);
          }
          break;
        }
        if (isKeyJustPressed(983042)) {
          lightChoice ^= 1;
          break;
        }
        if (isKeyJustPressed(2097160)) {
          cancelPressed = true;
          setMenuMode(2);
        }
        break;
      case 12:
        updateJumpGame();
        keyLayout = 2;
        break;
      case 15:
        // This mask cycles the status pages 0..3.
        if (isKeyJustPressed(2031622)) {
          statusPage = (statusPage + 1) % 4;
          break;
        }
        if (isKeyJustPressed(2097160)) {
          cancelPressed = true;
          setMenuMode(2);
        }
        break;
      case 17:
        updateFarewell();
        break;
      case 18:
        updateLeaving();
        break;
      default:
        break;
    }
    // Evolution, farewell and leaving freeze pet time.
    if (menuMode != 17 && menuMode != 18 && 6 != menuMode) {
      updateTime(true);
    }
    if (isAnimFrame()) {
      updateAction();
    }
  }

  /**
   * Draws the base sprite and icons first; the view below the icon row (y + 15) depends on the
   * mode.
   */
  public static void drawHome(Graphics graphics, int x, int y) {
    drawSprite(graphics, 0, 35, x, y, 20);
    drawIcons(graphics, x, y);
    int areaX = x + 0;
    int areaY = y + 15;
    switch (menuMode) {
      case 3:
        drawClock(graphics, areaX, areaY);
        return;
      case 6:
        drawEvolution(graphics, areaX, areaY);
        return;
      case 7:
        {
          // Stripes fill the 32-pixel height in rows of the stripe sprite's height and move left
          // with the pet.
          int rowHeight = spriteHeight(0, 20);
          for (int i = 0; i < 32 / rowHeight; i++) {
            drawSprite(graphics, 0, 20, areaX + 64 - washProgress, areaY + 0 + i * rowHeight, 4);
          }
          drawPet(graphics, areaX - washProgress, areaY);
          return;
        }
      case 8:
        drawPet(graphics, areaX - clockSlide, areaY);
        drawClock(graphics, areaX + 64 - clockSlide, areaY);
        return;
      case 9:
        drawMealChoice(graphics, areaX, areaY);
        return;
      case 10:
        drawPet(graphics, areaX, areaY);
        return;
      case 11:
        drawLightChoice(graphics, areaX, areaY);
        return;
      case 12:
        drawJumpGame(graphics, areaX, areaY);
        return;
      case 15:
        drawStatusPage(graphics, areaX, areaY);
        return;
      case 17:
        drawFarewell(graphics, areaX, areaY);
        return;
      case 18:
        drawLeaving(graphics, areaX, areaY);
        return;
      default:
        drawPet(graphics, areaX, areaY);
        return;
    }
  }

  public static void showIconCursor() {
    iconCursorVisible = true;
    cursorShownSec = System.currentTimeMillis() / 1000L;
  }

  /**
   * Hides the icon cursor after a while without input and plays the key click.
   */
  public static void checkIdle() {
    // The cursor hides when cursorShownSec + 10 <= now - 5, which is 15 seconds after the last
    // key: shown at 100 s, it goes at 115 s.
    long threshold = System.currentTimeMillis() / 1000L - 5L;
    if (iconCursorVisible) {
      if (isKeyJustPressed(4128782)) {
        showIconCursor();
      }
      if (menuMode != 5) {
        if (menuMode != 12) {
          if (cursorShownSec + 10L <= threshold) {
            setMenuMode(1);
            refreshScreen(true);
          }
        } else if (idleCount == 1 && cursorShownSec + 15L <= threshold) {
          setMenuMode(1);
          refreshScreen(true);
        }
      }
    }
    // Any key in the mask stops all sounds and plays a click, except select on icon 2, where the
    // jump game plays its own sound. The game, farewell and leaving modes stay quiet.
    if (menuMode != 12 && menuMode != 18 && menuMode != 17 && isKeyJustPressed(4128782)) {
      stopAllSounds(false);
      if (!isKeyJustPressed(1048580) || menuMode != 2 || iconCursor != 2) {
        playSound(1, 3, false);
      }
    }
  }

  /**
   * Draws the menu sprite plus a pointer at y 8 for choice 0 or y 24 for choice 1.
   */
  public static void drawMealChoice(Graphics graphics, int x, int y) {
    drawSprite(graphics, 0, 54, x + 16, y + 16, 6);
    drawSprite(graphics, 0, 85, x + 4, y + (mealChoice == 0 ? 8 : 24), 6);
  }

  public static void drawLightChoice(Graphics graphics, int x, int y) {
    drawSprite(graphics, 0, 58, x + 16, y + 16, 6);
    drawSprite(graphics, 0, 85, x + 4, y + (lightChoice == 0 ? 8 : 24), 6);
  }

  /**
   * Page 0 shows age and weight. Page 1 is a gauge with 4 blocks per point of stat 5, so 4 points
   * fill 16 blocks spanning 62 pixels. Pages 2 and 3 are the rows for stats 3 and 4.
   */
  public static void drawStatusPage(Graphics graphics, int x, int y) {
    switch (statusPage) {
      case 0:
        drawAgeWeight(graphics, x, y);
        return;
      case 1:
        drawSprite(graphics, 0, 61, x + 1, y + 0, 20);
        setColor(graphics, 0);
        for (int i = 0; i < gaugeFrameRects.length; i++) {
          fillRect(graphics, x + 1 + gaugeFrameRects[i][0], y + 18 + gaugeFrameRects[i][1], gaugeFrameRects[i][2], gaugeFrameRects[i][3]);
        }
        for (int i = 0; i < 4 * gameStats[5]; i++) {
          fillRect(graphics, x + 1 + 0 + i * 4, y + 18 + 6, 2, 4);
        }
        break;
      case 2:
        drawSprite(graphics, 0, 57, x + 1, y + 0, 20);
        drawHearts(graphics, gameStats[3], x + 1, y + 16);
        return;
      case 3:
        drawSprite(graphics, 0, 53, x + 1, y + 0, 20);
        drawHearts(graphics, gameStats[4], x + 1, y + 16);
        break;
      default:
        break;
    }
  }

  public static void drawAgeWeight(Graphics graphics, int x, int y) {
    int age = gameStats[1];
    drawSprite(graphics, 0, 51, x + statusPositions[0][0], y + statusPositions[0][1], 3);
    drawNumber(graphics, age, digitCount(age), 0, 0, 63, x + statusPositions[1][0], y + statusPositions[1][1], 3);
    drawSprite(graphics, 0, 52, x + statusPositions[2][0], y + statusPositions[2][1], 3);
    int weight = gameStats[2];
    drawSprite(graphics, 0, 60, x + statusPositions[3][0], y + statusPositions[3][1], 3);
    drawNumber(graphics, weight, digitCount(weight), 0, 0, 63, x + statusPositions[4][0], y + statusPositions[4][1], 3);
    drawSprite(graphics, 0, 55, x + statusPositions[5][0], y + statusPositions[5][1], 3);
  }

  /**
   * Draws four empty slots, then count filled ones over them from the left.
   */
  public static void drawHearts(Graphics graphics, int count, int x, int y) {
    for (int i = 0; i < 4; i++) {
      drawSprite(graphics, 0, 56, x + 16 * i, y, 20);
    }
    for (int i = 0; i < count; i++) {
      drawSprite(graphics, 0, 55, x + 16 * i, y, 20);
    }
  }

  /**
   * Columns of two from the right edge: i 0 at (49, 17), i 1 at (49, 1), i 2 at (33, 17). Two
   * animation frames alternate.
   */
  public static void drawDroppings(Graphics graphics, int x, int y) {
    int frame = animTick(2);
    for (int i = 0; i < gameStats[6]; i++) {
      drawSprite(graphics, 0, 6 + frame, x + 49 - i / 2 * 16, y + 17 - i % 2 * 16, 4);
    }
  }

  /**
   * Width of the dropping columns, 16 per pair rounded up: 3 droppings give 32, and drawPet shifts
   * the pet left by that much.
   */
  public static int droppingsWidth() {
    if (gameStats[6] == 0) {
      return 0;
    }
    return (gameStats[6] + 1) / 2 * 16;
  }

  /**
   * Awake with bit 512: with bit 32, stat 30 selects sprite 29, sprite 30 or the queue; without
   * it, the queue is drawn, followed by the droppings. Awake without 512: the area is black.
   * Asleep with 512: the queue and the droppings. Asleep without 512: the dark areas and the
   * blinking sleep sprite.
   */
  public static void drawPet(Graphics graphics, int x, int y) {
    int shift = droppingsWidth();
    if (!hasStateFlag(2)) {
      if (hasStateFlag(512)) {
        if (hasStateFlag(32)) {
          switch (gameStats[30]) {
            case 0:
              drawSprite(graphics, 0, 29, x + 32 - shift, y + 32, 33);
              break;
            case 1:
              drawSprite(graphics, 0, 30, x + 32 - shift, y + 32, 33);
              break;
            case 2:
              drawSprites(graphics, x - shift, y);
              break;
            default:
              break;
          }
        } else {
          drawSprites(graphics, x - shift, y);
        }
        drawDroppings(graphics, x, y);
        return;
      }
      setColor(graphics, 0);
      fillRect(graphics, x, y, 64, 32);
      return;
    }
    if (hasStateFlag(512)) {
      drawSprites(graphics, x - shift, y);
      drawDroppings(graphics, x, y);
      return;
    }
    setColor(graphics, 0);
    for (int i = 0; i < darkRects.length; i++) {
      fillRect(graphics, x + darkRects[i][0], y + darkRects[i][1], darkRects[i][2], darkRects[i][3]);
    }
    if (animTick(8) < 4) {
      drawSprite(graphics, 0, 23, x + 24, y + 0, 20);
      return;
    }
    drawSprite(graphics, 0, 24, x + 24, y + 0, 20);
  }

  /**
   * First-run defaults: sound, vibration and labels on, no language (-1) and colour 0, applied to
   * the sound and vibration state at once.
   */
  public static void resetSettings() {
    fillArray(settings, 0);
    fillArray(settingsBackup, 0);
    settings[1] = 1;
    settings[0] = 1;
    settings[1] = 1;
    settings[3] = 1;
    settings[2] = -1;
    settings[4] = 0;
    setSoundEnabled(settings[0]);
    setVibrationEnabled(settings[1]);
  }

  public static boolean settingsChanged() {
    for (int i = 0; i < settings.length; i++) {
      if (settings[i] != settingsBackup[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Copies the sound and vibration state into slots 0 and 1, and writes all 50 ints only if
   * anything differs from settingsBackup, then refreshes the backup. An exception returns false;
   * saveRecord still runs in finally, and its own errors are ignored.
   */
  public static boolean saveSettings() {
    DataOutputStream stream = null;
    try {
      settings[0] = isSoundOn() ? 1 : 0;
      settings[1] = isVibrationOn() ? 1 : 0;
      if (settingsChanged()) {
        stream = writeRecordStream();
        for (int i = 0; i < settings.length; i++) {
          stream.writeInt(settings[i]);
        }
        copyArray(settingsBackup, settings);
      }
    } catch (Throwable e) {
      return false;
    } finally {
      closeOutput(stream);
      try {
        saveRecord();
      } catch (Throwable e) {}
    }
    return true;
  }

  /**
   * With no record yet, the defaults are written. Otherwise 50 ints are read, and a short record
   * throws and returns false. After a read, the backup is refreshed and sound, vibration and
   * language are applied from the loaded values.
   */
  public static boolean loadSettings() {
    DataInputStream stream = null;
    try {
      if ((stream = readRecordStream()) == null) {
        resetSettings();
        saveSettings();
      } else {
        for (int i = 0; i < settings.length; i++) {
          settings[i] = stream.readInt();
        }
      }
    } catch (Throwable e) {
      return false;
    } finally {
      if (stream != null) {
        closeInput(stream);
        copyArray(settingsBackup, settings);
        setSoundEnabled(settings[0]);
        setVibrationEnabled(settings[1]);
        applySavedLanguage();
        selectLanguageTexts();
      }
    }
    return true;
  }
}
