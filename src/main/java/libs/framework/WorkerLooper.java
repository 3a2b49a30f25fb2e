/*
 * Runs a background thread with its own Looper and posts delayed tasks to it. The constructor
 * blocks until that thread has made its Handler; postDelayed and cancel do nothing once release
 * has cleared it.
 */
package libs.framework;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class WorkerLooper {

	volatile Handler handler;
	volatile Looper looper;

	int messageCount = 0;
	boolean idle = true;

	Thread thread = new Thread(new Runnable() {
		@Override public final void run(){
			try {
				
				Looper.prepare();
				
				Handler h = new Handler(){
					@Override public final void handleMessage(Message m){
						synchronized(this) {

							// Each postDelayed sends a message numbered with the new count, so
							// only the latest one sets idle; locking on the handler matches the
							// lock held in postDelayed.
							if(m.what==messageCount) {
								idle = true;
							}							
						}						
					}
					
				};
				
				// looper is set first, so release() after the constructor always finds it.
				looper = Looper.myLooper();
				handler = h;
								
				// now loop...
				Looper.loop();

			} catch(Throwable t){
				t.printStackTrace();
			}
		}		
	});
	
	public WorkerLooper(){
		thread.start();
		while(handler==null){
			try {Thread.sleep(5);} catch (Throwable t){}
		}
	}
	
	public final void release() {
		try {
			if(looper!=null) {
				// quit stops the loop and drops messages still queued.
				looper.quit();
				looper = null;
			}	
			handler = null;
			thread = null;	 
		} catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public final void postDelayed(Runnable r, int delay){
		Handler h = handler;
		if(null!=h){
			synchronized(h){
				idle = false;
				h.postDelayed(r, delay);
				messageCount++;
				h.sendEmptyMessage(messageCount);
			}
		}
	}
	
	public final void cancel(Runnable r){
		Handler h = handler;
		if(null!=h){
			synchronized(h){
				h.removeCallbacks(r);
			}
		}
	}
	

}
