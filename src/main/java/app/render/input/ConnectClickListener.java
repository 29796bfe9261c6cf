/*
 * Click handler for the connect button on the main screen. It reads the typed address and
 * password, and for a well-formed IPv4 address it adds the address to the adapter, shows warning
 * state 0 and starts a ControllerBroadcastTask on a new thread aimed at that address. Otherwise it
 * shows warning state 1.
 */
package app.render.input;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.MainActivity;

public class ConnectClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ArrayAdapter adapter;

    public ConnectClickListener(MainActivity activity, ArrayAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        String targetIp = activity.ipInput.getText().toString().trim();
        // The password field is stored in the static password before validation, so it is kept even
        // when the address is rejected.
        MainActivity.password = activity.passwordInput.getText().toString().trim();
        if(!targetIp.equals("") && targetIp.matches("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}"))
        {
            adapter.add(activity.ipInput.getText().toString());
            MainActivity.showWarningView(activity,0);


            new Thread(new ControllerBroadcastTask(activity.getApplicationContext(),true,targetIp)).start();
            Toast.makeText(activity.getApplicationContext(),
                    R.string.connecting, Toast.LENGTH_LONG).show();
        }
        else
        {
            MainActivity.showWarningView(activity,1);
        }
    }
}
