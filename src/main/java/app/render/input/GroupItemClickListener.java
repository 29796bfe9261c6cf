/*
 * Turns a tap on a group list row into a request. The row's group name is wrapped in a JSON object
 * under currentSelectedGroup, URL-encoded as UTF-8, and queued as a packet of type 2002 on the
 * control client's writer.
 */
package app.render.input;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.activity.SelectedGroupActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

import app.session.ControlProtocolClient;
import app.session.ControlServer;
import app.session.Packet;

public class GroupItemClickListener implements AdapterView.OnItemClickListener {

    private final SelectedGroupActivity activity;

    public GroupItemClickListener(SelectedGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String groupName = ((TextView) view.findViewById(R.id.groupNameText)).getText().toString();
        try {
            ControlServer writer = ControlProtocolClient.getInstance(activity.getApplicationContext()).writer;
            // A missing writer is raised as an exception so it takes the same log-only path as
            // encoding failures, and the tap sends nothing.
            if (writer == null) {
                throw new NullPointerException();
            }
            JSONObject object = new JSONObject();
            object.put("currentSelectedGroup", groupName);
            Packet packet = new Packet(2002, 0, URLEncoder.encode(object.toString(), "UTF-8").getBytes());
            writer.sendQueue.put(packet);
        } catch (Exception ex) {
            // Failures are logged together with the group name, so a failed request can be matched
            // to the tapped row.
            Log.e(activity.tag, "Request control group(" + groupName + "):", ex);
        }
    }
}
