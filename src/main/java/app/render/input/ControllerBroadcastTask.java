/*
 * Announces this device as a controller over UDP. run, meant for a background thread, collects the
 * local IP addresses from MainActivity and builds a comma-separated text from them, a device id
 * from getImeiCode, the device model, controllerFlag and MainActivity.password. It sends that text
 * in one datagram to port 11011 of targetIp or, when targetIp is null, to the limited broadcast
 * address. When there is no local address or sending fails, it shows a toast on the main thread
 * and broadcasts CaptureActivity.FINISH_ACTION instead.
 */
package app.render.input;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.MainActivity;
import com.lornevan.tcviewer.thirdpart.TDC.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ControllerBroadcastTask implements Runnable {
    private static final String IMEI_TAG = "MobileInformationUtil";

    public final Context context;
    public final boolean controllerFlag;
    /**
     * Destination host; null means the datagram is broadcast to 255.255.255.255.
     */
    public final String targetIp;

    public ControllerBroadcastTask(Context context, boolean controllerFlag, String targetIp) {
        this.context = context;
        this.controllerFlag = controllerFlag;
        this.targetIp = targetIp;
    }

    // Device id: SN from the config file, else IMEI, ANDROID_ID, installation id or current time
    private static String getImeiCode(Context context) {
        String sn = null;
        // The class lock makes concurrent tasks read the config file one at a time. A missing
        // file, a failed load or a missing SN key all leave sn as "", which sends the lookup on to
        // the telephony id.
        synchronized (ControllerBroadcastTask.class) {
            Properties properties = new Properties();
            File file = new File("/data/local/tmp/tc/ma.conf");
            if (file.exists()) {
                try {
                    FileInputStream stream = new FileInputStream(file);
                    properties.load(stream);
                    sn = properties.getProperty("SN");
                    stream.close();
                } catch (Exception e) {
                    Log.e(IMEI_TAG, "", e);
                }
            } else {
                Log.e(IMEI_TAG, "[/data/local/tmp/tc/ma.conf] file not find");
            }
            if (sn == null) {
                sn = "";
            }
        }
        if (!"".equals(sn)) {
            return sn;
        }

        // getDeviceId can throw without the needed permission, so a failure falls through to
        // ANDROID_ID.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId;
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            Log.i(IMEI_TAG, "getDeviceId():", e);
            deviceId = null;
        }
        // A blank id after trimming counts as missing, the same test used for each later source.
        if (deviceId != null && !"".equalsIgnoreCase(deviceId.trim())) {
            Log.i(IMEI_TAG, "create new IMEI using getDeviceId(): " + deviceId);
            return deviceId;
        }

        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // known invalid ANDROID_ID shared by many devices
            if (deviceId != null && deviceId.equalsIgnoreCase("9774d56d682e549c")) {
                deviceId = null;
                Log.i(IMEI_TAG, "create new IMEI: Settings.Secure.ANDROID_ID(null) is not correct!");
            }
        } catch (Exception e) {
            Log.i(IMEI_TAG, "get ANDROID_ID:", e);
        }
        if (deviceId != null && !"".equalsIgnoreCase(deviceId.trim())) {
            Log.i(IMEI_TAG, "create new IMEI using Settings.Secure.ANDROID_ID: " + deviceId);
            return deviceId;
        }

        File installationFile = new File(context.getFilesDir(), "INSTALLATION");
        String installationId;
        try {
            // The UUID is written only when the file is absent, so later calls reread the same id
            // and it stays stable for the install. An empty or unreadable file falls through to
            // the time.
            if (!installationFile.exists()) {
                FileOutputStream out = new FileOutputStream(installationFile);
                out.write(UUID.randomUUID().toString().getBytes());
                out.close();
            }
            RandomAccessFile in = new RandomAccessFile(installationFile, "r");
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            in.close();
            installationId = new String(bytes);
        } catch (Exception e) {
            installationId = null;
        }
        if (installationId != null && !"".equalsIgnoreCase(installationId.trim())) {
            Log.i(IMEI_TAG, "create new IMEI using generateId(): " + installationId);
            return installationId;
        }

        // The last resort is the current time in milliseconds as text, which differs on every
        // call, so this id is not stable.
        String timeId = String.valueOf(System.currentTimeMillis());
        Log.i(IMEI_TAG, "create new IMEI using currentTimeMillis(): " + timeId);
        return timeId;
    }

    @Override
    public void run() {
        // UDP11011
        MainActivity.appContext = context;
        List<Map<String, String>> allIpAddresses = MainActivity.getAllIpAddresses();
        // A null or empty list means no usable network address, so nothing is sent.
        if (allIpAddresses == null || allIpAddresses.size() == 0) {
            // run executes off the main thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.wifi_disable_tip),
                            Toast.LENGTH_LONG).show();
                }
            });
            context.sendBroadcast(new Intent(CaptureActivity.FINISH_ACTION));
            return;
        }
        String localIpString = "";
        for (Map<String, String> map : allIpAddresses) {
            localIpString += map.get("ip_address")+"|";
        }
        String imeiCode = getImeiCode(context);

        DatagramPacket dgPacket = null;
        DatagramSocket dgSocket = null;
        try {
            // Comma-separated payload: "controller:<ip>|<ip>|...,<id>,<value>,<true/false>,<password>".
            // Each ip of the first field ends in "|".
            String strData = "controller:" + localIpString + "," +
                    imeiCode +
                    "," + Build.MODEL +
                    ","+controllerFlag+
                    ","+MainActivity.password;

            InetAddress receiveAddress;
            if (targetIp == null) {
                receiveAddress = InetAddress.getByName("255.255.255.255");
            } else {
                receiveAddress = InetAddress.getByName(targetIp);
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // getBytes uses the platform default charset, and the array length equals size(), so
            // the whole text goes into one datagram.
            byteArrayOutputStream.write(strData.getBytes());

            byte[] sendDataBytes = byteArrayOutputStream.toByteArray();
            int sendDataLength = byteArrayOutputStream.size();

            dgPacket = new DatagramPacket(sendDataBytes, sendDataLength, receiveAddress, 11011);
            dgSocket = new DatagramSocket();
            dgSocket.send(dgPacket);
            Log.i("MainActivity", "send UDP[11011] data:" + strData);

        } catch (final Exception e) {
            Log.e("MainActivity", "send broadcast:", e);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Send broadcast: " + e.getLocalizedMessage(),
                            Toast.LENGTH_LONG).show();
                }
            });
            // FINISH_ACTION is broadcast on a send failure as well, so its receivers are told
            // whenever no datagram went out.
            context.sendBroadcast(new Intent(CaptureActivity.FINISH_ACTION));
        } finally {
            // The socket is closed on both paths; it stays null if the failure came before it was
            // created.
            if (dgSocket != null)
                dgSocket.close();
        }
    }

}
