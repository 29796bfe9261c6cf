/*
 * Base for the app's activities: it logs each lifecycle callback under the subclass's local class
 * name and keeps every created activity in a shared static list from onCreate until onDestroy. It
 * also offers helpers that drop the title bar or go full screen before setting content. A subclass
 * may call registerConnectionReceiver to show a bottom toast whenever the connection-broken
 * broadcast arrives. onDestroy removes the activity from the list and unregisters that receiver.
 */
package com.lornevan.tcviewer.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevan.tcviewer.R;
import com.lornevan.tcviewer.root.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {

    /**
     * Set in onCreate from getLocalClassName, so it is null for any log call made before
     * super.onCreate has run.
     */
    public String tag;
    /**
     * Non-null from registerConnectionReceiver until onDestroy; only the receiver held here is
     * unregistered, so it is meant to be registered at most once per activity.
     */
    public ConnectionBrokenReceiver connectionReceiver;

    /**
     * Shared by all activities in the process; every add and remove holds LOCK so concurrent
     * lifecycle calls do not interleave on the unsynchronized ArrayList.
     */
    public static final List<Activity> activityStack = new ArrayList<Activity>();
    /**
     * A static one-byte array used only as the monitor guarding activityStack.
     */
    public static final byte[] LOCK = {0};

    public MyApplication app;

    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getLocalClassName();
        Log.i(tag, "onCreate().");


        synchronized (this) {
            synchronized (LOCK) {
                try {
                    activityStack.add(this);
                } catch (Exception e) {
                    Log.e(tag, "Add activity[\"+activity+\"] into stack:", e);
                }
            }
        }
        // The cast requires the manifest's application class to be MyApplication, otherwise it
        // throws ClassCastException.
        app = (MyApplication) this.getApplication();

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(tag, "onDestroy().");

        synchronized (this) {
            synchronized (LOCK) {
                try {
                    activityStack.remove(this);
                } catch (Exception e) {
                    Log.e(tag, "Remove activity[\"+activity+\"] into stack:", e);
                }
            }
        }

        // unregisterReceiver throws if the receiver is not registered; the error is ignored and
        // the field then stays set.
        if(null != connectionReceiver){
            try{
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }catch(Exception e){

            }
        }
    }

    /**
     * Listens only for the connection_broken action; the receiver stays registered until
     * onDestroy, so the toast can appear while the activity is paused or stopped.
     */
    public void registerConnectionReceiver(){
        connectionReceiver = new ConnectionBrokenReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast.action.connection_broken");

        registerReceiver(connectionReceiver, filter);
    }

    /**
     * 设置全屏界面
     */
    public void setFullScreenContentView(int layoutResID) {
        // requestWindowFeature must run before any content is set, which is why these helpers call
        // it first; calling them after content exists throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(layoutResID);
    }

    /**
     * 无标题界面
     */
    public void setContentViewNoTitle(int layoutResID) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layoutResID);
    }

    @Override
    public void finish() {
        super.finish();
        Log.i(tag, "finish().");

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(tag, "onPause().");

    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.i(tag, "onRestart().");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "onResume().");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(tag, "onStart().");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(tag, "onStop().");
    }

    /**
     * Same as setFullScreenContentView, but for a view built in code.
     */
    public void setContentViewFullScreen(View view) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.setContentView(view);
    }

    /**
     * 连接断开时显示提示的广播接收器
     */
    public class ConnectionBrokenReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.i(tag, "MyBroadcastReceiver action: "+action);
            // Only intents matching the filter registered in registerConnectionReceiver reach this
            // receiver.
            if(action.equals("broadcast.action.connection_broken")){

                // Inflates the outer activity's toast layout; the view with id name receives the
                // connection-broken text.
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,null);

                Toast toast = new Toast(getApplicationContext());
                toast.setView(layout);

                TextView text = layout.findViewById(R.id.name);
                text.setText(R.string.connection_broken);

                // Places the toast at bottom centre, 50 pixels up, plus a vertical margin of 10
                // percent of the screen height.
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,50);
                toast.setMargin(0,0.1f);
                toast.show();
            }
        }
    }
}
