/*
 * Runs the game as a MIDlet that drives a fixed-rate repaint loop on its own thread. The
 * constructor wires the canvas, command listener and resources, and startApp shows the canvas and
 * starts the loop. Soft-key commands become key codes in pendingKey, except Quit, which sets
 * appState to 0. Once appState is 0, the loop exits and the MIDlet destroys itself.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
  private Thread gameThread = new Thread(this);

  public Display display;
  public GameCanvas canvas;

  /**
   * Volatile so that the busy-wait in run sees the reset made while painting.
   */
  public volatile byte repaintPending;

  // 0 = stopped, 1 = created, 2 = running
  public byte appState = 1;

  /**
   * Milliseconds for the last frame, measured again after the wait so it includes the sleep.
   */
  public long frameTime;
  public long frameDelay;

  private Command leftCommand = null;
  private Command rightCommand = null;

  public Command gameCommand = new Command("Game", Command.OK, 1);
  public Command quitCommand = new Command("Quit", Command.EXIT, 1);
  public Command confirmCommand = new Command("Confirm", Command.OK, 1);
  public Command returnCommand = new Command("Return", Command.BACK, 1);
  public Command pauseCommand = new Command("Pause", Command.STOP, 1);
  public Command actionCommand = new Command("Action", Command.OK, 1);

  public int pendingKey = 0;

  /**
   * Only slots whose command changes are touched, and null empties a slot. For example,
   * (pauseCommand, null) replacing (actionCommand, quitCommand) removes both old commands and adds
   * only pause.
   */
  public void setCommands(Command left, Command right) {
    if (leftCommand != null && leftCommand != left) {
      canvas.removeCommand(leftCommand);
    }
    if (rightCommand != null && rightCommand != right) {
      canvas.removeCommand(rightCommand);
    }
    if (leftCommand != left) {
      leftCommand = left;
      if (leftCommand != null) {
        canvas.addCommand(leftCommand);
      }
    }
    if (rightCommand != right) {
      rightCommand = right;
      if (rightCommand != null) {
        canvas.addCommand(rightCommand);
      }
    }
  }

  // Soft-key commands are translated into key codes for the canvas
  private CommandListener commandListener = new CommandListener() {
    public void commandAction(Command command, Displayable displayable) {
      // Confirm and Game both yield the same key, so the canvas cannot tell them apart.
      if (command == confirmCommand || command == gameCommand) {
        pendingKey = Canvas.KEY_STAR;
      } else if (command == actionCommand) {
        pendingKey = Canvas.KEY_NUM5;
      } else if (command == returnCommand || command == pauseCommand) {
        pendingKey = Canvas.KEY_POUND;
      } else if (command == quitCommand) {
        appState = 0;
      }
    }
  };

  public GameMidlet() {
    display = Display.getDisplay(this);
    canvas = new GameCanvas(this);
    canvas.setCommandListener(commandListener);
    try {
      // A load failure aborts construction, and the RuntimeException keeps only the exception's
      // text.
      canvas.loadResources();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void startApp() {
    // The guard keeps a later startApp, such as a resume after pause, from starting the thread a
    // second time, which Thread would reject.
    if (appState == 1) {
      display.setCurrent(canvas);
      gameThread.start();
      appState = 2;
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    appState = 0;
  }

  public void run() {
    while (appState != 0) {
      // Gives about 15 frames per second in slow mode and 20 otherwise.
      if (canvas.slowMode != 0) {
        frameDelay = 66;
      } else {
        frameDelay = 50;
      }

      try {
        // Set before repainting; the loop below spins until painting resets it to 0 or the
        // canvas is hidden, as no paint comes then.
        repaintPending = 1;
        long frameStart = System.currentTimeMillis();
        canvas.repaint();
        canvas.serviceRepaints();
        // busy-wait until the canvas has finished painting the frame
        while (repaintPending != 0 && canvas.isShown()) {
        }
        frameTime = System.currentTimeMillis() - frameStart;
        // For example, with a 50 ms delay, a 30 ms frame waits 20 ms, and a 60 ms frame does not
        // wait.
        if (frameTime < frameDelay) {
          synchronized (this) {
            // wait requires holding this monitor, and an interrupt just ends the wait early.
            this.wait(frameDelay - frameTime);
          }
        }
        frameTime = System.currentTimeMillis() - frameStart;
      } catch (InterruptedException e) {
      }
    }
    destroyApp(false);
    notifyDestroyed();
  }
}
