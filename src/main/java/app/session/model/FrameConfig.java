/*
 * Immutable value holding a frame's device size, picture size, rotation angle, frame type and raw
 * bytes, each set once in the constructor.
 */
package app.session.model;

/**
 * One frame read from the screen-data connection: its 28-byte header and its data.
 */
public class FrameConfig {
    public final int deviceWidth;
    public final int deviceHeight;
    public final int picWidth;
    public final int picHeight;
    public final int angle;
    public final int frameType;
    public final byte[] data;

    public FrameConfig(int deviceWidth, int deviceHeight, int picWidth, int picHeight, int angle, int frameType, byte[] data) {
        this.deviceWidth = deviceWidth;
        this.deviceHeight = deviceHeight;
        this.picWidth = picWidth;
        this.picHeight = picHeight;
        this.angle = angle;
        this.frameType = frameType;
        // data keeps the given array itself, so anyone else holding it can still change its
        // contents.
        this.data = data;
    }
}
