/*
 * Background timer that counts idle seconds. Once the count passes idleLimit, it asks the shared
 * ControlProtocolClient to end its session and then exits.
 */
package app.session;

import android.content.Context;
import android.util.Log;

public class IdleTimerThread extends Thread{
    public final Context context;
    public boolean stopped = false;
    public int idleCount = 0;
    public int idleLimit = 600;

    public IdleTimerThread(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        while(!stopped)
        {
            try
            {
                Thread.sleep(1000);
                idleCount++;
                // With the default limit of 600, this first holds on the 601st one-second tick.
                if (idleCount > idleLimit) {
                    Log.i("ThreadTimer", "Idle time reach upper limit. Close socket connection.");
                    try {
                        ControlProtocolClient.getInstance(context).stopSession();
                    } catch (Exception e) {e.printStackTrace();}
                    break;
                }
            }
            catch (Exception ex)
            {
                // An interrupt during sleep ends the thread without stopping the session.
                break;
            }
        }

        Log.i("ThreadTimer", "Thread of timer exit.");
    }
}
