/*
 * On first start, checks the Subscription-URL property: if missing or empty it calls quitApp,
 * otherwise it builds a full-screen SubscriptionCanvas, sets that class's static URL from
 * application properties, starts it and shows it.
 */
import javax.microedition.lcdui.Display;

public class mrcMIDlet extends GameMidlet {
	/**
	 * Static, so setup runs once even if startApp is called again.
	 */
	private static boolean notStarted = true;

	public static mrcMIDlet instance = null;
	public SubscriptionCanvas canvas = null;

    public void buildSubscriptionUrl()
    {
        // The URL gets '?' then '&p=', so parameters begin with '?&'; any missing property is
        // appended as the text null.
        String url = new String(getAppProperty("Subscription-URL")+"?");
        url+="&p="+this.getAppProperty("Mserver-SKU-Id");
        url += "&c="+this.getAppProperty("Mserver-Carrier-Id");
        url += "&source=" + this.getAppProperty("HOM_arSource");
        url += "&uuid=" + this.getAppProperty("HOM_arPrefix")+this.getAppProperty("CarrierDeviceId");
        url += "&msisdn=" + this.getAppProperty("Mserver-User-Id");
        url += "&subid=" + this.getAppProperty("CarrierDeviceId");

        SubscriptionCanvas.url = (url);
		canvas.width = 240;
		canvas.height = 320;
        SubscriptionCanvas.exitKey = -7;
    }

    public void quitApp(){
		try{
			super.launch();   
		}catch(Exception e){}	
    }

    public void terminate(){
		super.notifyDestroyed();
	}

    public void startApp() {
		if(notStarted){
			String url = getAppProperty("Subscription-URL");
			if(url == null || url.length() < 1){
				quitApp();
			} else {
				instance = this;
				try{
					canvas = new SubscriptionCanvas();
					canvas.setFullScreenMode(true);
					buildSubscriptionUrl();
					canvas.start();
				} catch(Exception e) {}
				Display.getDisplay(this).setCurrent(canvas);
			}
			// Cleared on both branches, so the quit path also runs only once.
			notStarted = false;
		}
    }
}
