/*
 * Calls the pet's rule methods directly on a gameStats array that is set up entry by entry,
 * without starting the game. newStats gives each test a zeroed 45-entry array and installs it as
 * TamagotchiAngel.gameStats, so the local stats and the static methods work on the same array. The
 * tests cover the choice of the next form from care misses and weight, the bounds of stats,
 * timers, unanswered calls, sleep hours, the toilet timer and the key masks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The pet's rules, called as the game calls them, on a pet set up in gameStats. */
public class RulesTest {
  private int[] stats;

  @Before
  public void newStats() {
    // A new array for each test keeps values written by one test out of the next, since the static
    // field outlives each test.
    stats = TamagotchiAngel.gameStats = new int[45];
  }

  /**
   * Sets the character and three miss counters, 25 for hunger, 27 for happiness and 26 for light,
   * then asks for the next form, where -1 means none.
   */
  private int evolve(int character, int hungerMisses, int happinessMisses, int lightMisses) {
    stats[0] = character;
    stats[25] = hungerMisses;
    stats[27] = happinessMisses;
    stats[26] = lightMisses;
    return TamagotchiAngel.nextEvolution();
  }

  @Test
  public void nextEvolutionFollowsTheCare() {
    // Forms 0 and 1 move on even with nine misses of each kind; from 2, two hunger and two
    // happiness misses give 3, while three hunger misses or one light miss give 4.
    assertEquals(1, evolve(0, 9, 9, 9));
    assertEquals(2, evolve(1, 9, 9, 9));
    assertEquals(3, evolve(2, 2, 2, 0));
    assertEquals(4, evolve(2, 3, 0, 0));
    assertEquals(4, evolve(2, 0, 0, 1));
    assertEquals(5, evolve(3, 1, 1, 0));
    assertEquals(6, evolve(3, 0, 2, 0));
    // From form 4 the weight in stats()[2] decides, whatever the misses: 50 gives 7, 20 gives 8
    // and 19 gives 9.
    stats[2] = 50;
    assertEquals(7, evolve(4, 9, 9, 9));
    stats[2] = 20;
    assertEquals(8, evolve(4, 9, 9, 9));
    stats[2] = 19;
    assertEquals(9, evolve(4, 9, 9, 9));
    // From 5, one hunger and one happiness miss give 10, but a second hunger miss gives none; 8
    // leads to 12 and 9 to 11.
    assertEquals(10, evolve(5, 1, 1, 0));
    assertEquals(-1, evolve(5, 2, 1, 0));
    assertEquals(12, evolve(8, 0, 0, 0));
    assertEquals(11, evolve(9, 0, 0, 0));
    // Form 10 becomes 13 with stats()[29] at 7 and stats()[32] at 5, but not with stats()[32] at
    // 4, and form 6 has no next form.
    stats[29] = 7;
    stats[32] = 5;
    assertEquals(13, evolve(10, 0, 0, 0));
    stats[32] = 4;
    assertEquals(-1, evolve(10, 0, 0, 0));
    assertEquals(-1, evolve(6, 0, 0, 0));
  }

  @Test
  public void statsStayWithinTheirBounds() {
    stats[0] = 2;
    // For character 2, entries 3 to 5 stop at 4 and entry 6 stops at 8; entry 1 stops at 99, entry
    // 2 at the character's parameter 8, entry 33 takes 1000 unchanged, and a decrement from 0
    // stays at 0.
    TamagotchiAngel.addStat(3, 9);
    TamagotchiAngel.addStat(4, 5);
    TamagotchiAngel.addStat(5, 4);
    assertEquals(4, stats[3]);
    assertEquals(4, stats[4]);
    assertEquals(4, stats[5]);
    TamagotchiAngel.addStat(6, 9);
    assertEquals(8, stats[6]);
    TamagotchiAngel.addStat(1, 120);
    assertEquals(99, stats[1]);
    TamagotchiAngel.addStat(2, 99);
    assertEquals(TamagotchiAngel.characterParams[2][8], stats[2]);
    TamagotchiAngel.addStat(33, 1000);
    assertEquals(1000, stats[33]);
    stats[3] = 0;
    TamagotchiAngel.decrementStat(3);
    assertEquals(0, stats[3]);
  }

  @Test
  public void timersRaiseTheirEventAtZeroAndStop() {
    stats[11] = 2;
    // From 2 the first tick only goes down to 1; the next returns event 4 and parks the timer at
    // -1, after which ticks return 0.
    assertEquals(0, TamagotchiAngel.tickHungerTimer());
    assertEquals(4, TamagotchiAngel.tickHungerTimer());
    assertEquals(-1, stats[11]);
    assertEquals(0, TamagotchiAngel.tickHungerTimer());
    stats[18] = 1;
    stats[19] = 5;
    // With stats()[18] at 1 and stats()[19] at 5, the neglect tick returns event 512.
    assertEquals(512, TamagotchiAngel.tickNeglectTimer());
    // a new timer lies within its character's time and spread
    stats[0] = 4;
    // Fifty draws check that a new timer 12 for character 4 stays within 10 of that character's
    // parameter 3.
    for (int i = 0; i < 50; i++) {
      TamagotchiAngel.resetTimer(12);
      assertTrue(Math.abs(stats[12] - TamagotchiAngel.characterParams[4][3]) <= 10);
    }
    stats[18] = 30;
    // resetTimer(18) keeps the value 30 already in place.
    TamagotchiAngel.resetTimer(18);
    assertEquals(30, stats[18]);
  }

  @Test
  public void unansweredCallsBecomeCareMisses() {
    // Awake, the two counters at 1 become a hunger miss and a light miss and flags 2048 and 1024
    // clear; the counter at 3 adds no happiness miss and flag 4096 stays.
    stats[8] = 2048 | 4096 | 1024;
    stats[20] = 1;
    stats[22] = 3;
    stats[21] = 1;
    TamagotchiAngel.checkCareMisses(true);
    assertEquals(1, stats[25]);
    assertEquals(0, stats[27]);
    assertEquals(1, stats[26]);
    assertFalse(TamagotchiAngel.hasStateFlag(2048 | 1024));
    assertTrue(TamagotchiAngel.hasStateFlag(4096));
    // asleep, only the light left on counts
    stats[22] = 1;
    // With false passed and the happiness counter now at 1, still no happiness miss is counted.
    TamagotchiAngel.checkCareMisses(false);
    assertEquals(0, stats[27]);
    // a call answered is no miss
    TamagotchiAngel.clearCalls(4096);
    // clearCalls parks the counter at -1, so the next check finds nothing to count.
    assertEquals(-1, stats[22]);
    TamagotchiAngel.checkCareMisses(true);
    assertEquals(0, stats[27]);
  }

  @Test
  public void petSleepsByTheHourOfItsCharacter() {
    stats[0] = 2; // awake from 8 to 20
    TamagotchiAngel.dateParts[3] = 12;
    // Traced for character 2: at hour 12, true gives 0 and false gives 1; at 20, true gives 1; at
    // 7, false gives 0.
    assertEquals(0, TamagotchiAngel.sleepEventFlag(true, true));
    assertEquals(1, TamagotchiAngel.sleepEventFlag(true, false));
    TamagotchiAngel.dateParts[3] = 20;
    assertEquals(1, TamagotchiAngel.sleepEventFlag(true, true));
    TamagotchiAngel.dateParts[3] = 7;
    assertEquals(0, TamagotchiAngel.sleepEventFlag(true, false));
    // the baby sleeps by its own counters
    stats[0] = 1;
    // For the baby, stats()[36] counts down: from 2 the first call gives 0 and the second gives 1.
    stats[36] = 2;
    assertEquals(0, TamagotchiAngel.sleepEventFlag(true, true));
    assertEquals(1, TamagotchiAngel.sleepEventFlag(true, true));
  }

  @Test
  public void toiletWaitsSixSecondsForKeyFive() {
    TamagotchiAngel.setStateFlag(32);
    // The timer starts at 1 in stats()[30], and it stays there until stats()[31] is moved back
    // 6001 ms, just past six seconds.
    TamagotchiAngel.startToiletTimer();
    assertEquals(1, stats[30]);
    TamagotchiAngel.updateToiletTimer();
    assertEquals(1, stats[30]);
    stats[31] -= 6001;
    TamagotchiAngel.updateToiletTimer();
    assertEquals(0, stats[30]);
  }

  @Test
  public void keyMasksMarkJustPressedHeldAndDiagonalKeys() {
    // keyToMask maps the digit, star and pound characters and the soft-key codes -6 and -7 to
    // their masks.
    assertEquals(Library.KEY_5, Library.keyToMask('5'));
    assertEquals(Library.KEY_ASTERISK, Library.keyToMask('*'));
    assertEquals(Library.KEY_POUND, Library.keyToMask('#'));
    assertEquals(Library.KEY_SOFT1, Library.keyToMask(-6));
    assertEquals(Library.KEY_SOFT2, Library.keyToMask(-7));
    Library.resetKeyStates();
    Library.fullScreen = true;
    // In full screen, 2 and 4 held together also report the up-left diagonal on the first update;
    // on the next update they count as held rather than just pressed.
    Library.setKeyMask(Library.KEY_2 | Library.KEY_4);
    Library.updateKeys();
    assertTrue(Library.isKeyJustPressed(Library.KEY_UP_LEFT | Library.KEY_2));
    Library.updateKeys();
    assertFalse(Library.isKeyJustPressed(Library.KEY_2));
    assertTrue(Library.isKeyHeld(Library.KEY_2));
    // keys pressed while the game waits after a screen change are dropped until they are let go
    Library.setKeyDelay(1);
    // With a delay of 1, the update drops the held key, and keyDelay stays at 1 while the key is
    // still down.
    Library.updateKeys();
    assertFalse(Library.isKeyHeld(Library.KEY_2));
    assertEquals(1, Library.keyDelay);
  }
}
