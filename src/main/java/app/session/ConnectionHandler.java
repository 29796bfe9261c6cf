/*
 * Drops unverified clients: on message 1 it checks the ControlServer's verified flag and closes
 * the current client if it is still false. ControlServer posts that message one second after each
 * accept.
 */
package app.session;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class ConnectionHandler extends Handler {
    public final ControlServer server;

    @Override public void handleMessage(Message msg) {
        if (msg.what == 1) {
            Log.i("ControlProtocolSocketServer", "verificationPass status: " + server.verified);
            if (!server.verified){
                Log.e("ControlProtocolSocketServer", "illegal connection request and close it.");
                server.closeClient();
            }
        }
    }

    public ConnectionHandler(ControlServer server, Looper looper) {
        super(looper);
        this.server = server;
    }
}
