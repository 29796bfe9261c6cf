/*
 * Listens for UDP datagrams on port 11011 on all interfaces. For text containing "lastError", it
 * shows the part after the first colon, up to the next comma, via MainActivity.showConnectMessage;
 * any exception closes the socket and ends the loop.
 */
package app.session;

import com.lornevan.tcviewer.activity.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpErrorReceiver implements Runnable{
    public static DatagramSocket socket;
    @Override
    public void run() {
        try{
            InetAddress serverAddress = InetAddress.getByName("0.0.0.0");
            socket = new DatagramSocket(11011, serverAddress);
            byte[] receivedData = new byte[1024];
            final DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);
            while (true) {
                socket.receive(receivedPacket);
                String recvStr = new String(receivedPacket.getData(), 0, receivedPacket.getLength());
                if(recvStr.contains("lastError")){
                    // For "lastError:timeout,3" the message is "timeout".
                    int index = recvStr.indexOf(":") + 1;
                    String msg = recvStr.substring(index).split(",", -1)[0];
                    MainActivity.showConnectMessage(msg);
                }
            }
        }catch (Exception e){
            if (socket != null){
                socket.close();
            }
        }
    }
}
