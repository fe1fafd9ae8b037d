/*
 * Reports whether the context's active network is available.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnectionManager {
    private  Context co;
    public InternetConnectionManager(Context co) {
        this.co = co;
    }
 
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) co.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This returns null when no network is active, so the call on info below throws, which is
        // caught and turned into false.
        NetworkInfo info = cm.getActiveNetworkInfo();
 
        boolean ConnectionFinded = false;
		try {
			ConnectionFinded = info.isAvailable();
		} catch (NullPointerException e) {
			// no active network
			ConnectionFinded = false;
		}
        
        return ConnectionFinded;
    }
 
}
