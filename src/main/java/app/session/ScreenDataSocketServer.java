/*
 * Accepts TCP connections on a port and turns each connection's byte stream into screen frames.
 * Each accepted connection brings up the render activity and gets its own reader thread. The
 * reader parses a 28-byte header plus payload into a FrameConfig and puts it on the bounded
 * frameQueue. A consumer thread takes the frames and hands them to screenInterface. Key and config
 * frames are also stored on the ControlProtocolClient instance and cleared when a reader ends.
 * startAll must be used instead of start, or nothing drains the queue.
 */
package app.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;
import com.lornevan.tcviewer.thirdpart.TDC.CaptureActivity;

import app.session.model.FrameConfig;
import app.session.api.ScreenDataListener;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ScreenDataSocketServer extends Thread {
  private static final String TAG = "ScreenDataSocketServer";
  // initial capacity of the frame data buffer; it grows as the payload arrives
  private static final int DATA_CHUNK_SIZE = 64 * 1024;
  public final int port;
  public final Context context;
  /**
   * Ends the accept-and-retry loop; it is checked only between accepts and retries.
   */
  public boolean stopped = false;
  /**
   * A new channel is opened on every retry pass.
   */
  public ServerSocketChannel serverChannel;
  /**
   * Read by the consumer and by each reader. Readers cast it to RenderSurfaceActivity when they
   * end, so it must be one.
   */
  public ScreenDataListener screenInterface;
  /**
   * Holds up to 50 frames. A reader blocks on put when the queue is full, which slows reading from
   * the socket.
   */
  public final BlockingQueue<FrameConfig> frameQueue = new ArrayBlockingQueue<FrameConfig>(50);
  public ScreenDataConsumer consumeThread;

  public ScreenDataSocketServer(int port, Context context) {
    this.port = port;
    this.context = context;
    setDaemon(true);
    setName("ScreenDataSocketServer");
  }

  public void startAll() {
    // Starts this accept thread, then the consumer thread that drains frameQueue.
    super.start();
    consumeThread = new ScreenDataConsumer("ConsumeScreenDataThread");
    consumeThread.start();
  }

  public class ScreenDataConsumer extends Thread {
    public boolean stopped = false;

    public ScreenDataConsumer(String threadName) {
      setName(threadName);
      setDaemon(true);
    }

    @Override
    public void run() {
      Log.w(TAG, "Thread of " + getName() + " run.");

      while (!stopped) {
        try {
          // Blocks until a frame is queued. A frame taken while screenInterface is null is
          // discarded.
          FrameConfig frameConfig = frameQueue.take();
          if (null != screenInterface) {
            screenInterface.screenData(frameConfig.angle, frameConfig.deviceWidth, frameConfig.deviceHeight, frameConfig.frameType,
                    frameConfig.picWidth, frameConfig.picHeight, frameConfig.data);
          } else {
            Log.w(TAG, "screenDataInterface is null.");
          }
        } catch (Exception e) {
          // A listener failure is logged and loses only that frame; the loop keeps running.
          Log.e(TAG, "Consume screen data:", e);
        }
      }

      Log.w(TAG, "Thread of " + getName() + " exit.");
    }
  }

  /**
   * One instance per connection, so header fields and buffers are never shared between
   * connections.
   */
  public class ScreenDataReader implements Runnable {
    public boolean stopped = false;
    /**
     * Seven 4-byte ints: 7 × 4 = 28.
     */
    public int headerSize = 28;
    public ByteBuffer headerBuffer;
    public ByteBuffer dataBuffer;
    public int headerReadCount;
    public int dataLength;
    public int dataReadCount;
    public SocketChannel channel;
    public int deviceWidth;
    public int deviceHeight;
    public int picWidth;
    public int picHeight;
    public int angle;
    public int frameType;
    public int logCounter;

    public ScreenDataReader(SocketChannel channel) {
      this.channel = channel;
    }

    /**
     * read next frame config
     */
    public final FrameConfig readFrame(SocketChannel channel) throws IOException {
      //read header
      if (headerBuffer == null) headerBuffer = ByteBuffer.allocate(headerSize);
      else {
        headerBuffer.clear();
        headerBuffer.rewind();
      }
      headerReadCount = 0;
      while (headerReadCount < headerSize) {
        // A read can return fewer bytes than requested, so the loop continues until all 28 bytes
        // are in; -1 means the peer closed.
        int curr = channel.read(headerBuffer);
        if (curr < 0) {
          throw new EOFException("Header length less than zero.");
        }
        headerReadCount += curr;
      }

      // Parsing starts from position 0. ByteBuffer is big-endian by default, so each int is read
      // most significant byte first.
      headerBuffer.rewind();
      dataLength = 0;
      // Any parse failure becomes an EOFException, which ends this connection's read loop.
      try {
        deviceWidth = headerBuffer.getInt();
        deviceHeight = headerBuffer.getInt();
        picWidth = headerBuffer.getInt();
        picHeight = headerBuffer.getInt();
        angle = headerBuffer.getInt();
        frameType = headerBuffer.getInt();
        dataLength = headerBuffer.getInt();
        StringBuilder reqinfo;
        switch (frameType) {
          case 1://key frame
            reqinfo = new StringBuilder();
            reqinfo.append("FRAME_KEY: deviceWidth ");
            reqinfo.append(deviceWidth);
            reqinfo.append(" deviceHeight ");
            reqinfo.append(deviceHeight);
            reqinfo.append(" picWidth ");
            reqinfo.append(picWidth);
            reqinfo.append(" picHeight ");
            reqinfo.append(picHeight);
            reqinfo.append(" angle ");
            reqinfo.append(angle);
            reqinfo.append(" frameType ");
            reqinfo.append(frameType);
            reqinfo.append(" dataLen ");
            reqinfo.append(dataLength);
            Log.i(TAG, reqinfo.toString());
            break;

          case 10://config frame
            reqinfo = new StringBuilder();
            reqinfo.append("FRAME_CONFIG: deviceWidth ");
            reqinfo.append(deviceWidth);
            reqinfo.append(" deviceHeight ");
            reqinfo.append(deviceHeight);
            reqinfo.append(" picWidth ");
            reqinfo.append(picWidth);
            reqinfo.append(" picHeight ");
            reqinfo.append(picHeight);
            reqinfo.append(" angle ");
            reqinfo.append(angle);
            reqinfo.append(" frameType ");
            reqinfo.append(frameType);
            reqinfo.append(" dataLen ");
            reqinfo.append(dataLength);
            Log.i(TAG, reqinfo.toString());
            break;

          default:
            // Other frame types are logged only once per 182 frames. The counter climbs from 0 to
            // 181 over 181 frames, and the 182nd frame logs and resets it to 0.
            if (logCounter > 180) {
              logCounter = 0;
              reqinfo = new StringBuilder();
              reqinfo.append("DATA: deviceWidth ");
              reqinfo.append(deviceWidth);
              reqinfo.append(" deviceHeight ");
              reqinfo.append(deviceHeight);
              reqinfo.append(" picWidth ");
              reqinfo.append(picWidth);
              reqinfo.append(" picHeight ");
              reqinfo.append(picHeight);
              reqinfo.append(" angle ");
              reqinfo.append(angle);
              reqinfo.append(" frameType ");
              reqinfo.append(frameType);
              reqinfo.append(" dataLen ");
              reqinfo.append(dataLength);
              Log.i(TAG, reqinfo.toString());
            } else {
              logCounter++;
            }
            break;
        }
      } catch (Exception e) {
        throw new EOFException("protocol confusion!");
      }

      FrameConfig frameConfig = null;
      // A zero or negative length yields no frame, and run queues nothing.
      if (dataLength > 0) {
        //read data
        dataReadCount = 0;
        // The buffer starts at most 64 KiB and doubles, capped at dataLength. For 200,000 bytes it
        // goes 65,536, then 131,072, then 200,000. The final capacity always equals dataLength, so
        // reads never take bytes of the next header.
        dataBuffer = ByteBuffer.allocate(Math.min(dataLength, DATA_CHUNK_SIZE));
        while (dataReadCount < dataLength) {
          if (!dataBuffer.hasRemaining()) {
            // The doubling uses long arithmetic so it cannot overflow int. flip and put copy the
            // bytes read so far into the larger buffer.
            ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) dataLength, dataBuffer.capacity() * 2L));
            dataBuffer.flip();
            grown.put(dataBuffer);
            dataBuffer = grown;
          }
          int curr = channel.read(dataBuffer);
          if (curr < 0) {
            throw new EOFException("Read data length of less than zero.");
          }
          dataReadCount += curr;
        }
        dataBuffer.rewind();
        frameConfig = new FrameConfig(deviceWidth, deviceHeight, picWidth, picHeight, angle, frameType,
                dataBuffer.array());
        // Only the latest key and config frames are kept; each new one replaces the last.
        switch (frameType) {
          case 1://key frame
            ControlProtocolClient.getInstance(context).keyFrame = frameConfig;
            break;
          case 10://config frame
            ControlProtocolClient.getInstance(context).configFrame = frameConfig;
            break;
        }

        dataBuffer.clear();
        dataBuffer = null;
      }
      return frameConfig;
    }

    @SuppressLint({"InlinedApi", "LongLogTag"})
    @Override
    public void run() {
      Log.i(TAG, "Read socket channel:[" + channel + "]");

      // Any exception, including end of stream, ends the loop, and the cleanup below runs.
      while (!stopped && channel != null) {
        try {
          FrameConfig frameConfig = readFrame(channel);
          // a full queue holds the reader back until the consumer catches up
          if (null != frameConfig) frameQueue.put(frameConfig);
        } catch (Exception e) {
          Log.e(TAG, "read java socket[" + channel + "] message:", e);
          stopped = true;
          break;
        }
      }

      //set to null
      ControlProtocolClient.getInstance(context).configFrame = null;
      // The stored frames are cleared when any connection ends.
      ControlProtocolClient.getInstance(context).keyFrame = null;

      if (null != screenInterface) {
        // The listener is told to stop rendering, and its uiHandler is sent message 4.
        RenderSurfaceActivity activity = (RenderSurfaceActivity) screenInterface;
        Log.w(activity.tag, "screenDisconnect()");
        activity.stopRender();
        activity.uiHandler.sendEmptyMessage(4);
      }

      try {
        if (channel != null) {
          // Closing the channel releases the socket. Setting it to null keeps the read loop
          // condition false.
          channel.close();
          channel = null;
        }
      } catch (IOException ignored) {
      }

      Log.i(TAG, "SocketReadRunnable exit.");
    }
  }

  @SuppressLint("LongLogTag")
  @Override
  public void run() {
    Log.i(TAG, "start creating " + "socket[" + port + "].");
    SocketChannel sc = null;
    // The outer loop rebinds the port after any failure. The inner loop accepts one connection
    // after another.
    while (!stopped) {
      try {
        serverChannel = ServerSocketChannel.open();
        serverChannel.socket().bind(new InetSocketAddress(port));

        while (serverChannel != null && !stopped) {
          // Blocks until a client connects.
          sc = serverChannel.accept();
          Log.i(TAG, "new connection coming " + "socket[" + sc + "].");

          // a client connected: close the capture screen and show the render screen
          context.sendBroadcast(new Intent(CaptureActivity.FINISH_ACTION));

          Intent intent = new Intent(context, RenderSurfaceActivity.class);
          // NEW_TASK lets a non-Activity context start the activity. Together with CLEAR_TASK, the
          // activity replaces whatever task is already open.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          context.startActivity(intent);
          ScreenDataReader runnable = new ScreenDataReader(sc); //send sc to start picture reading thread
          // The accept loop goes straight back to accept, so several connections can feed the same
          // frameQueue.
          new Thread(runnable).start(); //open thread for continuous reception of sc
        }
      } catch (Exception e) {
        if (e.getMessage() != null) {
          Log.e(TAG, "socket[" + port + "] :", e);
        } else {
          Log.e(TAG, "DaemonThread return null Exception.");
        }

        // Only a failure whose message contains "(Permission denied)" is shown to the user. It is
        // posted to the main looper because a Toast must be shown on the UI thread.
        if (!stopped && null != e.getLocalizedMessage() &&
                e.getLocalizedMessage().contains("(Permission denied)")) {
          // show the error on the UI thread
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              if (null != e) {
                Toast.makeText(context, context.getString(R.string.text_system_error), Toast.LENGTH_LONG).show();
              }
            }
          });
        }
      } finally {
        if (sc != null) {
          try {
            sc.close();
            sc = null;
          } catch (IOException ignored) {
          }
        }
        // the next pass binds the port again, so this channel must not keep it
        if (null != serverChannel) {
          try {
            serverChannel.close();
          } catch (IOException ignored) {
          }
        }
      }

      if (!stopped) {
        try {
          // Pauses 1.5 seconds before rebinding, so repeated failures do not spin.
          Thread.sleep(1500);
        } catch (InterruptedException ignored) {
        }
        Log.w(TAG, "re-create [" + port + "] socket.");
      }
    }

    // After stopped is set, the listening channel is closed once more and cleared.
    if (null != serverChannel) {
      try {
        serverChannel.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        serverChannel = null;
      }
    }

    Log.w(TAG, "Socket Server of Control Protocol[" + port + "] exit.");
  }
}
