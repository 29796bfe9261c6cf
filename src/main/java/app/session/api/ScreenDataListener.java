/*
 * Single-method callback receiving a frame's rotation, sizes, type and bytes as separate
 * arguments.
 */
package app.session.api;

/**
 * Receives each frame read from the screen-data connection.
 */
public interface ScreenDataListener {
    void screenData(int rotation, int deviceWidth, int deviceHeight, int frameType, int picWidth, int picHeight, byte[] data);
}
