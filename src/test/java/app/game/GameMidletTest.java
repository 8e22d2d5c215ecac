/*
 * Starts GameMidlet in MicroEmulator's headless host before each test and waits until the canvas
 * is current and frameDelay is nonzero. After each test it quits the midlet and waits until no
 * thread is inside GameMidlet.run. Key and command presses go through the host's display access,
 * then settle polls until paint has taken the key and ended its frame, so the assertions read a
 * finished frame.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet in MicroEmulator's headless host, as a user does.
public class GameMidletTest {
  @Rule
  public Timeout timeout = Timeout.seconds(20);

  private GameMidlet midlet;
  private MIDletAccess host;
  private DisplayAccess display;

  @Before
  public void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    Headless.main(new String[] {"--appclassloader", "system", "app.game.GameMidlet"});
    midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    // Both conditions must hold before the test reads any state.
    while (midlet.display.getCurrent() != midlet.canvas || midlet.frameDelay == 0) {
      Thread.sleep(5);
    }
    host = MIDletBridge.getMIDletAccess(midlet);
    display = host.getDisplayAccess();
  }

  @After
  public void stop() throws Exception {
    display.commandAction(midlet.quitCommand, midlet.canvas);
    awaitLoopEnd();
  }

  // Threads running the frame loop.
  private int gameThreads() {
    int count = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      // A thread counts while any frame of its stack is inside GameMidlet.run.
      if (Arrays.toString(stack).contains("app.game.GameMidlet.run(")) {
        count++;
      }
    }
    return count;
  }

  private void awaitLoopEnd() throws InterruptedException {
    while (gameThreads() != 0) {
      Thread.sleep(5);
    }
  }

  // Waits until paint has taken the key and finished its frame.
  private void settle() throws InterruptedException {
    // GameCanvas.paint clears both fields, so zero in both means the last key was handled and a
    // frame ended after it.
    while (midlet.pendingKey != 0 || midlet.repaintPending != 0) {
      Thread.sleep(1);
    }
  }

  private void press(Command command) throws InterruptedException {
    display.commandAction(command, midlet.canvas);
    settle();
  }

  private void press(int keyCode) throws InterruptedException {
    display.keyPressed(keyCode);
    // Key events are queued; the host hands the key on before it runs this.
    CountDownLatch handed = new CountDownLatch(1);
    // Without this latch, settle could see both fields at zero before the key is handed on and
    // return early.
    midlet.display.callSerially(handed::countDown);
    handed.await();
    settle();
  }

  private void assertScreen(int screen, int score) {
    assertEquals(screen, midlet.canvas.screen);
    assertEquals(score, midlet.canvas.score);
  }

  private void awaitDelay(long frameDelay) throws InterruptedException {
    while (midlet.frameDelay != frameDelay) {
      Thread.sleep(5);
    }
  }

  @Test
  public void startShowsMenuAtStillSpeed() throws Exception {
    assertSame(midlet.canvas, midlet.display.getCurrent());
    assertScreen(0, 0);
    assertEquals(66, midlet.frameDelay);
  }

  @Test
  public void playScoresPausesResumesAndEnds() throws Exception {
    // Key 5 on the menu is ignored. While playing, the action command and key 5 each add one point
    // and star does nothing, so the score reaches 2.
    press(Canvas.KEY_NUM5);
    assertScreen(0, 0);
    press(midlet.gameCommand);
    assertScreen(1, 0);
    awaitDelay(50);
    press(midlet.actionCommand);
    press(Canvas.KEY_NUM5);
    press(Canvas.KEY_STAR);
    assertScreen(1, 2);
    press(midlet.pauseCommand);
    press(Canvas.KEY_NUM5);
    assertScreen(2, 2);
    awaitDelay(66);
    press(midlet.returnCommand);
    assertScreen(1, 2);
    // Pound pauses again, then confirm leaves to the menu with the score kept; starting again
    // resets it to 0.
    press(Canvas.KEY_POUND);
    press(midlet.confirmCommand);
    assertScreen(0, 2);
    press(midlet.gameCommand);
    assertScreen(1, 0);
  }

  @Test
  public void quitEndsLoopAndTellsHost() throws Exception {
    press(midlet.quitCommand);
    awaitLoopEnd();
    assertNull(MIDletBridge.getMIDletContext(midlet));
  }

  @Test
  public void hostPauseResumeAndDestroy() throws Exception {
    host.pauseApp();
    host.startApp();
    // Exactly one loop thread means that resuming did not start a second loop.
    assertEquals(1, gameThreads());
    press(midlet.gameCommand);
    assertScreen(1, 0);
    // The host stops painting once destroyApp returns, so the midlet's lock holds the loop
    // between frames, out of serviceRepaints.
    synchronized (midlet) {
      Thread.sleep(5);
      settle();
      host.destroyApp(true);
    }
    awaitLoopEnd();
  }

  @Test
  public void destroyBehindAnotherScreenEndsLoop() throws Exception {
    midlet.display.setCurrent(new Form("Call"));
    while (midlet.canvas.isShown()) {
      Thread.sleep(5);
    }
    // Lets the loop start a frame that no paint ends.
    Thread.sleep(100);
    // destroyApp must still end the loop even though that frame is never finished.
    host.destroyApp(true);
    awaitLoopEnd();
  }
}
