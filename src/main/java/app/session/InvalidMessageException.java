/*
 * IOException that names the tag and protocol version of a message that could not be parsed.
 */
package app.session;

import java.io.IOException;

public class InvalidMessageException extends IOException {
    public InvalidMessageException(int tag, int protocolVersion) {
        super("Invalid message format for tag:" + tag + " and version:" + protocolVersion);
    }
}
