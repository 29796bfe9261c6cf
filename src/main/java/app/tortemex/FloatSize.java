/*
 * Plain width and height pair that FloatMenu copies into its window layout parameters.
 */
package app.tortemex;

/**
 * Width and height of the float menu window, in pixels.
 */
public class FloatSize {

    public int width;
    public int height;

    public FloatSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
