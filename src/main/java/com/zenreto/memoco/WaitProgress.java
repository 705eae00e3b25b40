/*
 * Sets a progress bar's visibility by posting the change to a Handler, so run() may be called from
 * any thread while the view is touched on the handler's thread.
 */
package com.zenreto.memoco;

import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

public class WaitProgress implements Runnable {
	private Handler mHandler = new Handler();
	private boolean visible = false;
	private ProgressBar waitBar;

	@Override
	public void run() {
        // The visible flag is read when the posted task runs, not when run() is called; waitBar
        // must be set by then.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
            	if (visible) {
            		Log.d("memoco", "visible");
            		waitBar.setVisibility(ProgressBar.VISIBLE);            		
            	} else {
            		Log.d("memoco", "invisible");
            		waitBar.setVisibility(ProgressBar.INVISIBLE);            		
            	}
            }
        });
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}

	public void setWaitBar(ProgressBar waitBar) {
		this.waitBar = waitBar;
	}
}
