/*
 * Runs a background thread that keeps asking an ECIClient to send advertisements, one per period,
 * for as long as the client reports advertising as enabled.
 */
package moca.protocol.eci.client;

import moca.protocol.net.exception.TimeOutReceiveException;

import org.apache.log4j.Category;



public class AdvertisementTimer extends Thread {
	
	private ECIClient client = null;
	private int advPeriodicityMillisec = 0;
	
	static Category cat = Category.getInstance(AdvertisementTimer.class.getName());
	
	public AdvertisementTimer(ECIClient _client, int _advPeriodicityMillisec) {
		
		if(_client == null) {
			throw new IllegalArgumentException("The client informed as argument is Invalid.");
		}
		
		// Zero or negative periods fall back to 90000 ms, so a period of -5 gives one
		// advertisement every 90 seconds.
		if((_advPeriodicityMillisec == 0) || (_advPeriodicityMillisec < 0)) {
			this.advPeriodicityMillisec = 90000;
		}
		else {
			this.advPeriodicityMillisec = _advPeriodicityMillisec;
		}
		this.client = _client;
	}
	
	public void run() {
		triggerAdvertisement();
	}
	
	private void triggerAdvertisement() {
		while(client.advertisementIsEnabled()) {
			try {
				// The sleep comes before the send, so the first advertisement goes out one full
				// period after start. An interrupt is only logged, and the send still follows.
				Thread.sleep(advPeriodicityMillisec);
			} catch (InterruptedException e1) {
				cat.warn(e1);
			}
			try {
				client.sendAdvertisement();
			} catch (TimeOutReceiveException e) {
				cat.warn(e);
			}
		}			
	}
}
