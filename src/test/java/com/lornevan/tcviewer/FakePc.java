/*
 * Speaks the phone's framed protocol over a real TCP socket. send writes a 20-byte header and a
 * URL-encoded JSON body, read parses the same layout back into JSON, and frame writes raw screen
 * frames for the screen port. The constructor connects at once, and close only closes the socket.
 */
package com.lornevan.tcviewer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/** Plays the PC on this machine: connects to the phone's control (11021) or screen (11020) port. */
public class FakePc implements AutoCloseable {
    public final Socket socket = new Socket();
    public final DataInputStream in;
    public final DataOutputStream out;

    public FakePc(int port) throws Exception {
        // The connect timeout is 3 s. The 5 s read timeout makes a missing packet raise
        // SocketTimeoutException instead of hanging.
        socket.connect(new InetSocketAddress("127.0.0.1", port), 3000);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /** A verified control connection: 2018 with product_id 7 sent, and the phone's first 2000 read. */
    public static FakePc verified() throws Exception {
        FakePc pc = new FakePc(11021);
        pc.send(2018, "{\"product_id\":7}");
        if (pc.read().getInt("command") != 2000) {
            throw new AssertionError("no 2000 after verification");
        }
        return pc;
    }

    public void send(int command, String json) throws Exception {
        // A null json gives an empty body. Otherwise the JSON is URL-encoded as UTF-8 before being
        // sent.
        byte[] body = json == null ? new byte[0] : URLEncoder.encode(json, "UTF-8").getBytes();
        ByteBuffer bb = ByteBuffer.allocate(20 + body.length);
        // The header is the magic int, two shorts of 1, then a length covering the command int, a
        // zero int and the body. An empty body gives a 20-byte packet whose length field is 8.
        bb.putInt(1380142419).putShort((short) 1).putShort((short) 1).putInt(8 + body.length);
        bb.putInt(command).putInt(0).put(body);
        out.write(bb.array());
        out.flush();
    }

    /** The next packet: its JSON body with "command" added. */
    public JSONObject read() throws Exception {
        if (in.readInt() != 1380142419) {
            throw new AssertionError("bad magic");
        }
        // The two shorts are read past without being checked.
        in.readShort();
        in.readShort();
        // The length counts the command int and the next int as well as the body, which is why the
        // body starts at offset 8.
        byte[] rest = new byte[in.readInt()];
        in.readFully(rest);
        ByteBuffer bb = ByteBuffer.wrap(rest);
        int command = bb.getInt();
        bb.getInt();
        String body = new String(rest, 8, rest.length - 8, "UTF-8");
        // An empty body becomes an empty object, so packets carrying only a command still read as
        // {"command":n}.
        JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(URLDecoder.decode(body, "UTF-8"));
        return json.put("command", command);
    }

    /** The next packet with this command, skipping others. */
    public JSONObject read(int command) throws Exception {
        JSONObject json;
        // Skipped packets are discarded; if the wanted command never comes, read ends in the
        // socket timeout.
        do {
            json = read();
        } while (json.getInt("command") != command);
        return json;
    }

    /** One screen-data frame. */
    public void frame(int width, int height, int angle, int type, byte[] data) throws Exception {
        // The 28-byte header holds width and height twice, then angle, type and the data length,
        // followed by the data.
        ByteBuffer bb = ByteBuffer.allocate(28 + data.length);
        bb.putInt(width).putInt(height).putInt(width).putInt(height).putInt(angle).putInt(type).putInt(data.length).put(data);
        out.write(bb.array());
        out.flush();
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
