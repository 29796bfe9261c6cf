package app.render.input;

/**
 * Marks the screen whose JS icon ControlServer updates; the server casts it to the screen's class.
 */
public interface JsImageSource {
}
