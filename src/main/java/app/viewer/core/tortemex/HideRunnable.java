/*
 * isRunning is the guard: scheduleHide sets it, while cancelHide and each run clear it. A run that
 * escaped removeCallbacks or came late therefore does nothing.
 */
package app.viewer.core.tortemex;

/**
 * Posted by the ball once the menu closes; tucks the ball half behind its edge if the menu is
 * still closed and the ball is still on screen.
 */
public class HideRunnable implements Runnable {

    public final FloatBallView ball;
    public boolean isRunning;

    public HideRunnable(FloatBallView ball) {
        this.ball = ball;
    }

    @Override
    public void run() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        if (ball.isAdded && !ball.controller.menu.showing) {
            ball.tuck();
        }
    }
}
