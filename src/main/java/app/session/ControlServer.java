/*
 * Runs a TCP control server on one port. The server thread accepts a client and requires a valid
 * verification packet first. It then hands the socket to a SocketReadRunnable thread that
 * dispatches incoming commands, while SendThread drains sendQueue onto sendChannel. Each accept
 * arms a one-second check through ConnectionHandler on the main looper, which drops a client that
 * is still unverified. Only one verified client is served at a time, and a newly verified one
 * replaces the previous one; startThreads must be used instead of start so that the sender runs
 * too.
 */
package app.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.RenderSurfaceActivity;
import com.lornevan.tcviewer.activity.SelectedDeviceActivity;
import com.lornevan.tcviewer.activity.SelectedGroupActivity;

import app.render.input.JsImageSource;
import app.session.model.DeviceInfo;
import app.session.model.DeviceListInfo;
import app.session.model.GroupInfo;
import app.session.api.ControlResponseListener;
import app.session.api.DeviceListCallback;
import app.session.api.GroupCallback;
import app.session.api.GroupListCallback;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Socket server of the control protocol: accepts a client, verifies it,
 * reads its commands and sends queued packets back to it.
 */
public class ControlServer extends Thread {
	private static final String TAG = "ControlProtocolSocketServer";
	public final int port;
	public ServerSocketChannel serverChannel;
	public final Context context;
	public boolean stopped = false;
	public GroupCallback renderCallback;
	public DeviceListCallback deviceListCallback;
	public GroupListCallback groupListCallback;
	public ControlResponseListener inputCallback;
	public JsImageSource jsImageSource;
	public boolean recordJs;

	/**
	 * Written by the server thread and read on the main looper by ConnectionHandler one second
	 * after each accept.
	 */
	public boolean verified = false;
	public Handler handler;
	/**
	 * The one-element arrays here (clientLock, sendLock, sendMonitor) are used only as monitor
	 * objects.
	 */
	public final byte[] clientLock = { 0 };
	/**
	 * The latest accepted socket, verified or not; closing it from another thread makes a read
	 * blocked on it throw.
	 */
	public SocketChannel clientChannel;
	public SocketReadRunnable currentReader;
	public byte[] sendLock = { 0 };
	/**
	 * The verified client's socket, so it is the same channel the current reader reads from.
	 */
	public SocketChannel sendChannel = null;
	// header总长度是12字节
	public int headerLength = 12;
	/**
	 * put blocks once 520 packets are waiting; SendThread clears the queue when a send fails.
	 */
	public final BlockingQueue<Packet> sendQueue = new ArrayBlockingQueue<>(520);
	public boolean connectionClosed = false;

	public final int[] sendMonitor = { 0 };
	public SendThread sendThread;

	private static final int CONNECTED = 1;

	/**
	 * @param port
	 *            socket over TCP/IP
	 */
	public ControlServer(int port, Context context) {
		this.port = port;
		this.context = context;
		setDaemon(true);
		setName(TAG);
		// The timeout check runs on the main thread, so it can close the client while this thread
		// is still blocked reading the first packet.
		handler = new ConnectionHandler(this, Looper.getMainLooper());
	}

	/**
	 * Turns the body bytes into a String, URL-decodes it as UTF-8 and parses it; a null body or
	 * bad text is logged and yields null, so callers must handle null.
	 */
	public final JSONObject decodeJson(Packet packet) {
		JSONObject json = null;
		try {
			String value = new String(packet.body);
			String decode = URLDecoder.decode(value,"utf-8");
			json = new JSONObject(decode);
		} catch (Exception e) {
			Log.e(TAG, "get json from msg(" + packet + ")", e);
		}
		return json;
	}

	/**
	 * Reads exactly one frame: 12 header bytes into byteBuffer, whose capacity must be
	 * headerLength so no read runs past it, then bodyLength bytes of command, extra and payload.
	 * End of stream, or a header rejected by parseHeader, is thrown as EOFException.
	 */
	public final Packet readPacket(SocketChannel channel, ByteBuffer byteBuffer) throws IOException {
		Packet packet;
		byteBuffer.clear();
		byteBuffer.rewind();
		packet = new Packet();
		// 读取长度为12的header信息
		int len = 0;
		while (len < headerLength) {
			int curr = channel.read(byteBuffer);
			if (curr < 0) {
				throw new EOFException("Header length less than zero.");
			} else {
				len += curr;
			}
		}
		byteBuffer.rewind();
		try {
			packet.parseHeader(byteBuffer);
		} catch (Exception e) {
			throw new EOFException("protocol confusion!");
		}
		// 读取Body内容：Command、Extra以及其后的数据
		int contentLen = 0;
		// bodyLength counts the two ints, so a value of 1 to 7 makes getInt below throw
		// BufferUnderflowException, and zero or less leaves command, extra and body at their
		// defaults.
		if (packet != null && packet.bodyLength > 0) {
			// the buffer grows with the data actually received, up to bodyLength
			ByteBuffer bb1 = ByteBuffer.allocate(Math.min(packet.bodyLength, 8192));
			while (contentLen < packet.bodyLength) {
				if (!bb1.hasRemaining()) {
					// Growth is capped at bodyLength, so the buffer ends exactly bodyLength long
					// and never reads into the next frame; for 20000, the capacities go 8192,
					// 16384, 20000.
					int capacity = (int) Math.min((long) packet.bodyLength, (long) bb1.capacity() * 2);
					ByteBuffer larger = ByteBuffer.allocate(capacity);
					bb1.flip();
					larger.put(bb1);
					bb1 = larger;
				}
				int curr = channel.read(bb1);
				if (curr < 0) {
					throw new EOFException("Read data length of less than zero.");
				} else {
					contentLen += curr;
				}
			}
			bb1.rewind();
			packet.command = bb1.getInt();
			packet.extra = bb1.getInt();
			if (bb1.remaining() > 0) {
				packet.body = new byte[bb1.remaining()];
				bb1.get(packet.body);
			}
			bb1.clear();
		}
		return packet;
	}

	/**
	 * 请求所有设备和组列表信息
	 */
	public void requestAllDevices() throws InterruptedException {
		// put waits while the queue is full; the packet is sent with no payload, only command and
		// extra.
		Packet packet = new Packet();
		packet.command = 2000;
		sendQueue.put(packet);
	}

	/**
	 * 启动此Server
	 */
	@Override
	@SuppressLint("LongLogTag")
	public void run() {
		Log.i(TAG, "start creating socket[" + port + "].");
		// Rebuilds the listening channel after any IOException, pausing 1.5 seconds between
		// attempts, until stopped is set.
		while (!stopped) {
			try {
				this.serverChannel = ServerSocketChannel.open();
				this.serverChannel.socket().bind(new InetSocketAddress(port));
				while (this.serverChannel != null && !this.stopped) {
					SocketChannel socketClient = this.serverChannel.accept();
					this.clientChannel = socketClient;
					Log.i(TAG, "new connection coming " + "socket[" + socketClient + "].");
					ByteBuffer headerBB = null;
					try {
						// Removing the pending check first keeps an earlier client's check from
						// firing during this client's first second and closing it early.
						handler.removeMessages(CONNECTED);
						handler.sendEmptyMessageDelayed(CONNECTED, 1 * 1000);
						verified = false;
						headerBB = ByteBuffer.allocate(headerLength);
						// the first packet must be the verification request (2018 with product_id 7)
						Packet packet = readPacket(socketClient, headerBB);
						JSONObject json = decodeJson(packet);
						// A body that is not JSON leaves json null, so getInt throws into the
						// catch, which closes the client.
						if (packet.command != 2018 || json.getInt("product_id") != 7) {
							Log.e(TAG, "illegal connection request! " + packet.command);
							closeClient();
							continue;
						}
						verified = true;
						if (headerBB != null) {
							headerBB.clear();
						}
						connectionClosed = false;
						// The previous reader keeps running until closeSendChannel below closes
						// its socket and its blocked read fails.
						if (currentReader != null) currentReader.stopTimer();
						currentReader = new SocketReadRunnable(socketClient);
						// an earlier client's session ends here; its reader then leaves this one alone
						closeSendChannel();
						sendChannel = socketClient;
						new Thread(currentReader).start();
					} catch (Exception e) {
						Log.e(TAG, "handle connection request:", e);
						closeClient();
					} finally {
						if (headerBB != null) {
							headerBB.clear();
						}
					}
				}
			} catch (IOException e) {
				if (e.getMessage() != null) {
					Log.e(TAG, "socket[" + port + "]" + " :", e);
				} else {
					Log.e(TAG, "DaemonThread return null Exception.");
				}
				if (!this.stopped) {
					// A Toast needs a looper thread, so it is posted to the main looper; other
					// failures are only logged before the retry.
					if (e != null && e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("(Permission denied)")) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (e != null) {
									Toast.makeText(context, context.getString(R.string.text_system_error), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				}
			} finally {
				// Closing sendChannel also ends the verified client's session, because its
				// reader's blocked read fails.
				closeSendChannel();
				// the next pass binds the port again, so this channel must not keep it
				if (this.serverChannel != null) {
					try {
						this.serverChannel.close();
					} catch (IOException ignored) {}
				}
			}
			if (!this.stopped) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException ignored) {}
				Log.w(TAG, "re-create [" + port + "] socket.");
			}
		}
		if (this.serverChannel != null) {
			try {
				this.serverChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				this.serverChannel = null;
			}
		}
		Log.w(TAG, "Socket Server of Control Protocol[" + port + "] exit.");
	}

	/**
	 * sendChannel ends up null even if close throws.
	 */
	public final void closeSendChannel() {
		synchronized (sendLock) {
			if (sendChannel != null) {
				try {
					sendChannel.close();
					sendChannel = null;
				} catch (IOException ignored) {} finally {
					sendChannel = null;
				}
			}
		}
	}

	/**
	 * Also called from the main looper by the timeout check; clientChannel is null afterwards even
	 * if close fails.
	 */
	public final void closeClient() {
		synchronized (clientLock) {
			try {
				if (clientChannel != null) {
					clientChannel.close();
				}
			} catch (Exception ignored) {} finally {
				clientChannel = null;
			}
		}
	}

	/**
	 * 通过通道写出整个缓冲区，写不出数据时用Selector等待可写。
	 */
	public final int writeFully(final SocketChannel channel, final ByteBuffer bb, long wakeupNs) throws IOException {
		// count is the number of write attempts since the last progress; a select that reports the
		// channel writable takes its attempt back, while a timed-out select does not. With the
		// 1000 that SendThread passes, three zero-byte writes each followed by a timed-out wait
		// make count 3 and throw "Client disconnected".
		int count = 0;
		int totalBytesWritten = 0;
		Selector selector = null;
		SelectionKey key = null;
		try {
			while (bb.hasRemaining()) {
				count++;
				final int bytesWritten = channel.write(bb);
				if (bytesWritten < 0) {
					throw new EOFException();
				} else if (bytesWritten == 0) {
					if (selector == null) {
						selector = Selector.open();
					}
					key = channel.register(selector, SelectionKey.OP_WRITE);
					if (selector.select(wakeupNs) == 0) {
						if (count > 2) {
							throw new IOException("Client disconnected");
						}
					} else {
						count--;
					}
				} else {
					totalBytesWritten += bytesWritten;
					count = 0;
				}
			}
		} finally {
			if (key != null) key.cancel();
			if (selector != null) {
				selector.selectNow();
				selector.close();
			}
		}
		return totalBytesWritten;
	}

	/**
	 * Calling start alone would leave sendThread null, and nothing would drain sendQueue.
	 */
	public void startThreads() {
		super.start();
		sendThread = new SendThread("sendMsgThread");
		sendThread.start();
	}

	public class SendThread extends Thread {
		public boolean exited = false;

		public SendThread(String name) {
			setName(name);
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!exited) {
				try {
					Packet sendMsg = sendQueue.take();
					synchronized (sendMonitor) {
						// Reads sendChannel once, so a concurrent closeSendChannel cannot null it
						// mid-write; a packet taken while no client is connected is dropped.
						SocketChannel channel = sendChannel;
						if (sendMsg != null && channel != null) {
							// toByteBuffer leaves the position at the end of the frame, so without
							// rewind nothing would be written.
							ByteBuffer byteBuffer = sendMsg.toByteBuffer();
							byteBuffer.rewind();
							writeFully(channel, byteBuffer, 1000);
						}
					}
					// command 2012 does not reset the idle counter
					if (currentReader != null && sendMsg != null && sendMsg.getCommand() != 2012) {
						IdleTimerThread timer = currentReader.timer;
						if (timer != null) {
							timer.idleCount = 0;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "sendMsg:", e);
					// a failed send ends only that client's session; the next client is served too
					exited = e instanceof InterruptedException;
					// Clearing the queue keeps packets meant for the failed client from reaching
					// the next one.
					sendQueue.clear();
					closeSendChannel();
					if (currentReader != null) currentReader.stopTimer();
				}
			}
			Log.w(TAG, "Thread of sending msg has been exited.");
		}
	}



	/**
	 * Reads one client's frames and dispatches each by command. An error handling one command is
	 * only logged, while a read error ends the session.
	 */
	public class SocketReadRunnable implements Runnable {

		public boolean stopped = false;
		public SocketChannel channel;
		public String currentDeviceName;
		public IdleTimerThread timer;

		public SocketReadRunnable(SocketChannel socketChannel) {
			this.channel = socketChannel;
		}

		public void stopTimer() {
			if (timer != null) {
				Log.i("ThreadTimer", "stopTimer()");
				timer.stopped = true;
				try {
					timer.interrupt();
				} catch (Exception ignored) {}
			}
			timer = null;
		}

		@SuppressLint({"InlinedApi", "LongLogTag"})
		@Override
		public void run() {
			Log.i(TAG, "Read socket channel:[" + channel + "]");
			timer = new IdleTimerThread(context);
			timer.start();
			try {
				requestAllDevices();
			} catch (Exception e) {
				Log.e(TAG, "request all devices and groups message.", e);
			}
			Packet packet;
			ByteBuffer bb = ByteBuffer.allocate(headerLength);
			while (!stopped && channel != null) {
				try {
					packet = readPacket(channel, bb);
					Log.i(TAG, "Receive command: " + packet.command);
				} catch (Exception e) {
					Log.e(TAG, "read java socket[" + this.channel + "] message:", e);
					stopped = true;
					break;
				}
				try {
					switch (packet.command) {
					// currentName is the deviceName of the entry whose deviceSerialNumber equals
					// currentDevice, or "" if none matches; for example, currentDevice "A1" with
					// entry {A1, Desk} gives "Desk".
					case 2001: {
						String value = new String(packet.body);
						String decode = URLDecoder.decode(value,"utf-8");
						Log.i(TAG, " All devices and groups: " + decode);
						JSONObject json = new JSONObject(decode);
						String currentDevice = json.getString("currentDevice");
						String currentSelectedGroup = json.getString("currentSelectedGroup");
						ArrayList<DeviceInfo> devices = new ArrayList<>();
						JSONArray deviceArray = json.getJSONArray("devices");
						String currentName = "";
						for (int i = 0; i < deviceArray.length(); i++) {
							JSONObject object = deviceArray.getJSONObject(i);
							if (currentDevice.equals(object.getString("deviceSerialNumber"))){
								currentName = object.getString("deviceName");
							}
							devices.add(new DeviceInfo(object.getString("deviceSerialNumber"), object.getString("deviceName")));
						}
						ArrayList<GroupInfo> groups = new ArrayList<>();
						JSONArray groupsArray = json.getJSONArray("groups");
						for (int i = 0; i < groupsArray.length(); i++) {
							groups.add(new GroupInfo(groupsArray.getString(i)));
						}
						DeviceListInfo info = new DeviceListInfo(currentDevice, currentSelectedGroup, devices, groups);
						ControlProtocolClient.getInstance(context).settings = info;
						// 发给设备目录列表
						if (deviceListCallback != null) {
							((SelectedDeviceActivity) deviceListCallback).handler.sendEmptyMessage(1);
						}
						// 发给组目录列表
						if (groupListCallback != null) {
							((SelectedGroupActivity) groupListCallback).handler.sendEmptyMessage(1);
						}
						// 发给操作界面
						if (renderCallback != null) {
							// The first 2001 of a session always sends message 8, because
							// currentDeviceName starts null; later ones send it only when the name
							// changes.
							if (currentDeviceName == null || !currentDeviceName.equals(currentName)){
								RenderSurfaceActivity activity = (RenderSurfaceActivity) renderCallback;
								Message message = new Message();
								activity.deviceName = currentName;
								message.getData().putString("name", currentName);
								message.what = 8;
								activity.uiHandler.sendMessage(message);
							}
						}
						currentDeviceName = currentName;
						break;
					}
					case 2003:
					case 2005:
						requestAllDevices();
						break;
					// isPassword is read only when showing the dialog; message 6 hides it.
					case 2008: {
						String val = new String(packet.body);
						String decode = URLDecoder.decode(val,"utf-8");
						JSONObject json = new JSONObject(decode);
						if (inputCallback != null) {
							boolean inputStatus = json.getBoolean("inputStatus");
							if (inputStatus) {
								RenderSurfaceActivity activity = (RenderSurfaceActivity) inputCallback;
								activity.showInputDialog(-1, json.getBoolean("isPassword"));
							} else {
								RenderSurfaceActivity activity = (RenderSurfaceActivity) inputCallback;
								Log.i(activity.tag, "Hide input-dialog.");
								activity.uiHandler.sendEmptyMessage(6);
							}
						}
						break;
					}
					case 2017: {
						String val = new String(packet.body);
						String decode = URLDecoder.decode(val,"utf-8");
						JSONObject json = new JSONObject(decode);
						// recordJs is stored even when no jsImageSource is registered.
						recordJs = json.getBoolean("record_js");
						if (jsImageSource != null) {
							((RenderSurfaceActivity) jsImageSource).onRecordJsChanged(json.getBoolean("record_js"));
						} else {
							Log.e(TAG, "changeJSImage is null!");
						}
						break;
					}
					default:
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "hand command[" + packet.command + "]:", e);
				}
			}
			if (bb != null) {
				bb.clear();
			}
			// a session that a newer client replaced leaves the newer one's model and screens alone
			if (currentReader == this) {
				recordJs = false;
				// clear model
				ControlProtocolClient.getInstance(context).settings = null;
			}
			try {
				// If this socket is still sendChannel, SendThread's next write to it fails, which
				// clears the queue and the channel.
				if (this.channel != null) {
					this.channel.close();
					this.channel = null;
				}
			} catch (IOException ignored) {}
			Intent intent = new Intent("broadcast.action.connection_broken");
			if (currentReader == this) context.sendBroadcast(intent);
			stopTimer();
			Log.w(TAG, "SocketReadRunnable exit.");
		}

	}

}
