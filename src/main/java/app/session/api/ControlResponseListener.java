/*
 * Callback interface with one method, given an input model number and whether the input is a
 * password.
 */
package app.session.api;

/**
 * Receives the PC's request to show the input panel (command 2008).
 */
public interface ControlResponseListener {
    void showInputDialog(int inputModel, boolean isPassword);
}
