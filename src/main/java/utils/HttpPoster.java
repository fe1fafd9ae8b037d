/*
 * Sends form-encoded POST requests and parses each response body as one JSON object. All calls
 * share one static HTTP client, and the request, response and last parsed answer are also static
 * fields, so every call overwrites them; a call that fails answers null. The singleton holder only
 * creates an instance; doPost itself is static and does not need it.
 */
package utils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpPoster {
	
	private static HttpPost httppost;
	private static DefaultHttpClient httpclient = new DefaultHttpClient();
	private static HttpResponse response=null;
	static JSONObject AnswerObject=null;
	
	public static class SingletonHolder {
		public static final HttpPoster HOLDER_INSTANCE = new HttpPoster();
	}
	 
	public static HttpPoster getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}
		
    public static JSONObject doPost (String ServerURL, List<NameValuePair> nameValuePairs) throws ClientProtocolException, IOException {
    	
    	try{
    		
        	httppost = new HttpPost(ServerURL);
        	
        	// Turns off the Expect: 100-continue handshake, so the body is sent together with the
        	// headers.
        	httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        	
			response = httpclient.execute(httppost);
			// If any step throws, the trace is printed and null is returned.
			AnswerObject= new JSONObject(EntityUtils.toString(response.getEntity()));
			
    	}catch(Exception ex){
    		ex.printStackTrace();
    		AnswerObject = null;
    	}
        return  AnswerObject;
        
    }
	
    
}
