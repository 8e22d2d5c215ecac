/*
 * Runs a three-screen game (menu, playing, paused) whose state changes only inside paint.
 * keyPressed leaves the key code in the midlet's pendingKey, and the next paint takes and clears
 * it, moves screen and score, sets slowMode, picks the soft-key commands for the new screen and
 * draws. Clearing the midlet's repaintPending at the end marks that frame as finished.
 */
package app.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
  private GameMidlet midlet;
  private Image titleImage;

  // 0 = menu, 1 = playing, 2 = paused
  public byte screen = 0;
  public int score;

  // Not 0 on the still screens (menu, paused), 0 while playing.
  public byte slowMode = 1;

  public GameCanvas(GameMidlet midlet) {
    this.midlet = midlet;
  }

  public void loadResources() throws IOException {
    titleImage = Image.createImage("/title.png");
  }

  // Keypad keys take the same path as the soft keys.
  protected void keyPressed(int keyCode) {
    // Only the latest key before a paint is kept, because an earlier one still waiting is
    // overwritten.
    midlet.pendingKey = keyCode;
  }

  protected void paint(Graphics g) {
    int key = midlet.pendingKey;
    midlet.pendingKey = 0;
    // Example: on the menu, star sets score 0 and screen 1; pound then pauses, and star from
    // paused returns to the menu with the score kept.
    if (screen == 0 && key == KEY_STAR) {
      score = 0;
      screen = 1;
    } else if (screen == 1 && key == KEY_NUM5) {
      score++;
    } else if (screen == 1 && key == KEY_POUND) {
      screen = 2;
    } else if (screen == 2 && key == KEY_POUND) {
      screen = 1;
    } else if (screen == 2 && key == KEY_STAR) {
      screen = 0;
    }
    slowMode = (byte) (screen == 1 ? 0 : 1);

    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(0x000000);
    if (screen == 0) {
      midlet.setCommands(midlet.gameCommand, midlet.quitCommand);
      g.drawImage(titleImage, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
    } else if (screen == 1) {
      midlet.setCommands(midlet.actionCommand, midlet.pauseCommand);
    } else {
      midlet.setCommands(midlet.confirmCommand, midlet.returnCommand);
      g.drawString("Paused", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
    }
    g.drawString("Score " + score, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    midlet.repaintPending = 0;
  }
}
