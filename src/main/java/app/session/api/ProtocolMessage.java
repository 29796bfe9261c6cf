/*
 * Contract for an outgoing message: its command number and its bytes, whose building may fail with
 * IOException.
 */
package app.session.api;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A control-protocol message that can be written to the PC.
 */
public interface ProtocolMessage {
    int getCommand();

    ByteBuffer toByteBuffer() throws IOException;
}
