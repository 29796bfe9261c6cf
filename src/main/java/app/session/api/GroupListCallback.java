package app.session.api;

/**
 * Marks the screen that ControlServer notifies; the server casts it to the screen's class.
 */
public interface GroupListCallback {
}
