/*
 * Plays the pet through its care icons and its life stages in the running game, moving time
 * forward through timeMarkMs or timeOffset instead of waiting. Each test starts with Game.newEgg
 * or Game.newPet, writes gameStats entries to bring an event close, presses keys through Game and
 * then waits on menuMode, actionIndex or the state flags. gameStats is the array the game's thread
 * works on, so a write takes effect on a following frame, and the checks rely on Game.press having
 * let frames pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PetTest {
  private static int[] stats() {
    return TamagotchiAngel.gameStats;
  }

  @Test
  public void eggHatchesAndThePetGrowsUp() throws Exception {
    Game.newEgg();
    assertEquals(0, stats()[0]);
    // Moving the start mark back 30 seconds makes the hatching due at once; mode 6 is the hatching
    // and mode 1 the pet's screen again.
    TamagotchiAngel.timeMarkMs -= 30000;
    Game.waitForMode(6);
    Game.waitForMode(1);
    assertEquals(1, stats()[0]);
    // the baby grows after 60 minutes awake; it sleeps for 5 minutes after 45
    Game.passMinutes(70);
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return stats()[0] == 2;
      }
    });
  }

  @Test
  public void clockSlidesInWithTheTimeAndOut() throws Exception {
    Game.newEgg();
    Game.press(Game.FIRE);
    Game.waitForMode(3);
    java.util.Calendar now = java.util.Calendar.getInstance();
    // timeOffset counts minutes, so it is scaled by 60000 to get the same phone time that the game
    // shows.
    now.setTimeInMillis(now.getTimeInMillis() + TamagotchiAngel.timeOffset * 60000L);
    int minuteOfDay = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
    // dateParts[3] and [4] hold the hour and minute; one minute of difference is allowed in case
    // the minute turns between the two readings.
    assertTrue(Math.abs(TamagotchiAngel.dateParts[3] * 60 + TamagotchiAngel.dateParts[4] - minuteOfDay) <= 1);
    // Key 2 closes the clock and returns to the pet's screen.
    Game.press('2');
    Game.waitForMode(1);
  }

  @Test
  public void iconsWalkWithAAndStatusPagesThrough() throws Exception {
    Game.newPet();
    // Key 1 opens the icon row in mode 2 with the cursor on icon 0; key 3 closes it again.
    Game.press('1');
    assertEquals(2, TamagotchiAngel.menuMode);
    assertEquals(0, TamagotchiAngel.iconCursor);
    Game.press(Game.RIGHT);
    Game.press(Game.RIGHT);
    Game.press(Game.RIGHT);
    assertEquals(3, TamagotchiAngel.iconCursor);
    Game.press(Game.LEFT);
    assertEquals(2, TamagotchiAngel.iconCursor);
    Game.press('3');
    assertEquals(1, TamagotchiAngel.menuMode);

    // Icon 0 opens the status pages in mode 15; FIRE steps through pages 1 to 3, and SOFT1 goes
    // back to the icon row.
    Game.chooseIcon(0);
    assertEquals(15, TamagotchiAngel.menuMode);
    for (int page = 1; page < 4; page++) {
      Game.press(Game.FIRE);
      assertEquals(page, TamagotchiAngel.statusPage);
    }
    Game.press(Game.SOFT1);
    assertEquals(2, TamagotchiAngel.menuMode);
  }

  @Test
  public void mealFillsAHeartUntilFullAndSnackAddsWeight() throws Exception {
    Game.newPet();
    // With stats()[3] at 3, one meal raises it to 4; a second meal at 4 plays action 14 and leaves
    // it at 4.
    stats()[3] = 3;
    Game.chooseIcon(1);
    assertEquals(9, TamagotchiAngel.menuMode);
    Game.press(Game.FIRE);
    assertEquals(1, TamagotchiAngel.actionIndex);
    assertEquals(4, stats()[3]);
    Game.waitForMode(9);
    Game.press(Game.FIRE);
    assertEquals(14, TamagotchiAngel.actionIndex);
    assertEquals(4, stats()[3]);
    Game.waitForMode(9);

    // Key 1 moves the choice from the meal to the snack.
    Game.press('1');
    assertEquals(1, TamagotchiAngel.mealChoice);
    // half the snacks are eaten at once, the others have to be caught with 5
    while (true) {
      Game.press(Game.FIRE);
      Game.waitFor(new Callable<Boolean>() {
        public Boolean call() {
          return TamagotchiAngel.snackStep == 1 || TamagotchiAngel.menuMode == 5;
        }
      });
      // snackStep 1 means a snack waits to be caught; otherwise the snack was eaten in mode 5 and
      // the loop waits for the food menu to try again.
      if (TamagotchiAngel.snackStep == 1) {
        break;
      }
      Game.waitForMode(9);
    }
    int weight = stats()[2];
    // Catching the snack with key 5 adds 2 to the weight in stats()[2].
    Game.press('5');
    Game.waitForMode(5);
    assertEquals(weight + 2, stats()[2]);
  }

  @Test
  public void jumpGameDodgesRaiseHappinessAndASickPetRefuses() throws Exception {
    Game.newPet();
    int happiness = stats()[4];
    Game.chooseIcon(2);
    assertEquals(12, TamagotchiAngel.menuMode);
    // Each round waits for the obstacle to come within x 36 during phase 1, jumps with key 2, then
    // waits until it has passed or the phase has changed, so five jumps should give five dodges.
    for (int round = 0; round < 5; round++) {
      Game.waitFor(new Callable<Boolean>() {
        public Boolean call() {
          return TamagotchiAngel.gamePhase == 1 && TamagotchiAngel.obstacleX <= 36;
        }
      });
      Game.press('2');
      Game.waitFor(new Callable<Boolean>() {
        public Boolean call() {
          return TamagotchiAngel.obstacleX > 36 || TamagotchiAngel.gamePhase != 1;
        }
      });
    }
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return TamagotchiAngel.gamePhase == 4;
      }
    });
    assertEquals(5, TamagotchiAngel.dodgeCount);
    // Happiness in stats()[4] rises by 2 but stops at 4.
    assertEquals(Math.min(4, happiness + 2), stats()[4]);
    Game.press('3');
    assertEquals(1, TamagotchiAngel.menuMode);

    // Flag 4 marks the pet as sick, so playing is refused with action 13 and the game moves to
    // mode 5.
    TamagotchiAngel.setStateFlag(4);
    Game.chooseIcon(2);
    assertEquals(13, TamagotchiAngel.actionIndex);
    assertEquals(5, TamagotchiAngel.menuMode);
  }

  @Test
  public void washClearsTheDroppings() throws Exception {
    Game.newPet();
    // Icon 3 clears all three droppings in stats()[6].
    stats()[6] = 3;
    Game.chooseIcon(3);
    Game.waitForMode(5);
    assertEquals(0, stats()[6]);
  }

  @Test
  public void careAnswersTheCallAndTakesThePetToTheToilet() throws Exception {
    Game.newPet();
    int gauge = stats()[5];
    TamagotchiAngel.setEventFlag(16); // the pet calls
    Game.frames(2);
    assertTrue(TamagotchiAngel.hasStateFlag(16));
    // Icon 4 answers the call: flag 16 clears and the gauge in stats()[5] rises by one.
    Game.chooseIcon(4);
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !TamagotchiAngel.hasStateFlag(16) && TamagotchiAngel.menuMode == 1;
      }
    });
    assertEquals(gauge + 1, stats()[5]);

    TamagotchiAngel.setEventFlag(32); // the pet needs the toilet
    Game.frames(2);
    Game.chooseIcon(4);
    // With flag 32 set, icon 4 starts the toilet timer in stats()[30]; key 5 while it runs plays
    // action 11 and clears the flag.
    assertEquals(1, stats()[30]);
    Game.press('5');
    assertEquals(11, TamagotchiAngel.actionIndex);
    Game.waitForMode(1);
    assertFalse(TamagotchiAngel.hasStateFlag(32));
  }

  @Test
  public void medicineCuresASickPetAndAHealthyOneRefuses() throws Exception {
    Game.newPet();
    stats()[15] = 1; // falls ill in a minute
    Game.passMinutes(2);
    // Two minutes let the illness timer run out and raise flag 4.
    assertTrue(TamagotchiAngel.hasStateFlag(4));
    Game.chooseIcon(5);
    // Icon 5 cures at once with action 9, and a second dose on the healthy pet plays action 10
    // instead.
    assertEquals(9, TamagotchiAngel.actionIndex);
    assertFalse(TamagotchiAngel.hasStateFlag(4));
    Game.waitForMode(2);
    Game.press(Game.FIRE);
    assertEquals(10, TamagotchiAngel.actionIndex);
  }

  @Test
  public void lightGoesOffOverTheSleepingPetAndOnAgain() throws Exception {
    Game.newPet();
    stats()[36] = 1; // falls asleep in a minute
    Game.passMinutes(2);
    assertTrue(TamagotchiAngel.hasStateFlag(2));
    // Falling asleep sets flag 2 along with 512 and 1024; turning the light off in mode 11 clears
    // both of those and leaves the pet asleep.
    assertTrue(TamagotchiAngel.hasStateFlag(512 | 1024));
    Game.chooseIcon(6);
    assertEquals(11, TamagotchiAngel.menuMode);
    Game.press('1');
    Game.press(Game.FIRE);
    assertFalse(TamagotchiAngel.hasStateFlag(512));
    assertFalse(TamagotchiAngel.hasStateFlag(1024));
    assertTrue(TamagotchiAngel.hasStateFlag(2));
    // Key 3 leaves the light menu; choosing it again turns the light back on, which sets flag 512
    // again.
    Game.press('3');
    Game.chooseIcon(6);
    Game.press('1');
    Game.press(Game.FIRE);
    assertTrue(TamagotchiAngel.hasStateFlag(512));
  }

  @Test
  public void neglectedPetLeaves() throws Exception {
    Game.newPet();
    // Three days of minutes with no care lead to mode 18 and flag 256.
    Game.passMinutes(3 * 24 * 60);
    Game.waitForMode(18);
    assertTrue(TamagotchiAngel.hasStateFlag(256));
  }

  @Test
  public void angelGoesBackToHeavenAtTheEndOfItsLife() throws Exception {
    Game.newPet();
    stats()[0] = 6; // a final form at the end of its days
    stats()[17] = -1;
    stats()[2] = 4;
    stats()[10] = 1; // loses weight in a minute
    // One minute lets the weight timer run out; the final form then reaches mode 17 with flag 64,
    // FIRE adds flag 128, and the farewell runs on to phase 5.
    Game.passMinutes(1);
    Game.waitForMode(17);
    assertTrue(TamagotchiAngel.hasStateFlag(64));
    Game.press(Game.FIRE);
    assertTrue(TamagotchiAngel.hasStateFlag(128));
    Game.waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return TamagotchiAngel.farewellPhase == 5;
      }
    });
  }
}
