/*
 * Refreshes the local database from the server, table by table, while showing a progress dialog. A
 * separate thread first copies the live database to a backup. At the same time an AsyncTask walks
 * the seven table URLs in order. Before each table, CheckHash and CompareHashes compare a server
 * hash with the one kept per language in shared preferences; only a changed hash lets that table
 * be downloaded to a zip, unzipped, parsed and put into the database. When the task ends, the
 * backup is deleted on success or copied back over the database on error, and the cache files are
 * removed.
 */
package baze;

import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.SplashScreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tabs.Info;

public class DownloadBaze{
	/**
	 * Order matters: the index of each entry is the table index passed to DBPutter and picks the
	 * progress message, and index 0 (images) is unzipped but never parsed.
	 */
	private final String[] DB_ARRAY = {"brands_get_images","gas_get","regions_get","cities_get","brands_get",
			"ratings_get_regional","ratings_get_national"};
	private String file_name = "/db.zip";
	private String baze_name = "/data.txt";
	protected Context context;
	protected Handler mhandler;
	/**
	 * Static, so every instance shares one dialog and the newest constructor replaces it.
	 */
	protected static ProgressDialog mProgressDialog;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor editor;
	private File file_path;
	/**
	 * Accumulates across all tables of a run: about 2 for the download, 4 after unzipping and 4
	 * after putting per table, so seven tables reach roughly 71 of the maximum 100.
	 */
	private int progress = 1;
	/**
	 * Read by onPostExecute to choose between keeping the new data and restoring the backup.
	 */
	private boolean error = false;
	/**
	 * Set by CheckHash so doInBackground can tell a failed check (true) from an unchanged table
	 * (false).
	 */
	private boolean timeout = false;
	long total = 0L;
	int count;
	
	public DownloadBaze(Context context){
		this.context=context;
		mhandler = new Handler();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(context.getResources().getString(R.string.dbl_azs_list));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Both db.zip and the extracted data.txt live here.
		file_path = context.getCacheDir();
		file_path.mkdirs();
		if (!file_path.exists()){
			file_path.mkdirs();
		}
	}
	
	/**
	 * The backup thread and the download task start together. The lang value is added as a query
	 * parameter to every table URL.
	 */
	public void DoDownload(String command,String lang){
		Thread t = new Thread(new Runnable() {	
			public void run() {
				CloneDataBase();
			}
		});
		t.start();
		DownloadFile downloadFile = new DownloadFile();
		final String server = context.getResources().getString(R.string.server);
		downloadFile.execute(server+DB_ARRAY[0]+"?lang="+lang,
				// Images
		server+DB_ARRAY[1]+"?lang="+lang,	//Azs
		server+DB_ARRAY[2]+"?lang="+lang,	//Regions
		server+DB_ARRAY[3]+"?lang="+lang,	//Cities
		server+DB_ARRAY[4]+"?lang="+lang,	//Brands
		server+DB_ARRAY[5]+"?lang="+lang,		//Ratings
		server+DB_ARRAY[6]+"?lang="+lang);		//Ratings
	}
	
	/**
	 * Returns true to stop the run, either because the check failed (timeout set) or because the
	 * hash is unchanged. Returns false when the table must be fetched.
	 */
	private boolean CheckHash(String command){
		String resultString="";
		// A non-empty value stored under the bare command name skips the network and counts as
		// unchanged, with no timeout.
		if(mPrefs.getString(command, "").equals(""))
		{
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 7000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// Every "get" in the command becomes "check", so brands_get_images asks
			// brands_check_images.
			String URL="http://api.autovisio.example/" + command.replace("get", "check");
			HttpGet httpget = new HttpGet(URL);
			// Выполнение запроса
			try {
				HttpResponse response = httpclient.execute(httpget);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK){
					HttpEntity entity = response.getEntity();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					entity.writeTo(out);
					out.close();
					resultString = out.toString();
					JSONObject js = new JSONObject(resultString);
						return CompareHashes(js,command);
				} 
			} catch (ClientProtocolException e) { e.printStackTrace(); timeout = true; return true;}
			   catch (IOException e) { e.printStackTrace(); timeout = true; return true; }
			   catch (JSONException e) { e.printStackTrace(); timeout = true; return true; }
		}
		else{
			timeout = false;
			return true;
		}
		// a status other than OK is a failed check, not an unchanged database
		timeout = true;
		return true;
	}

	/**
	 * Both key and value carry the language suffix. With lang "ru" and server hash "abc", the key
	 * "gas_getru" is compared with "abcru". On a mismatch the new value is stored and false is
	 * returned, so the table is downloaded. A missing "hash" field also returns false.
	 */
	private boolean CompareHashes(JSONObject js, String command) {
		try {
			if(mPrefs.getString(command + mPrefs.getString("lang", "ru"),"").equals(js.getString("hash")+mPrefs.getString("lang", "ru")))
			{
				return true;
			}
			else{
				editor = mPrefs.edit();
				editor.putString(command+mPrefs.getString("lang", "ru"), js.getString("hash")+mPrefs.getString("lang", "ru"));
				editor.commit();
				return false;
			}
		} catch (JSONException e) {e.printStackTrace();}
		return false;
	}
	
	private void DeleteBackup(){
	final String currentDBPath = context.getDatabasePath("backup_" + Constants.current_db).getPath();
		File backupDB = new File(currentDBPath);
		backupDB.delete();
	}
	
	/**
	 * backupDB here holds the live database path and currentDB holds the backup path, so the copy
	 * goes from the backup over the live database, and only if a backup exists.
	 */
	private void RestoreDataBase(){ 
    	try {
	        final String currentDBPath = context.getDatabasePath(Constants.current_db).getPath(); 
	        final String backupDBPath  = context.getDatabasePath("backup_" + Constants.current_db).getPath(); 
	        File backupDB = new File(currentDBPath); 
	        File currentDB = new File(backupDBPath); 
	 
	        if (currentDB.exists()) { 
	            FileChannel src = new FileInputStream(currentDB).getChannel(); 
	            FileChannel dst = new FileOutputStream(backupDB).getChannel(); 
	            dst.transferFrom(src, 0, src.size()); 
	            src.close(); 
	            dst.close(); 
	        } 
    	} 
    	catch (IOException e) { 
    		Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
    	} 
    }
	
	/**
	 * Copies the whole live database file into the backup_ file through a channel transfer.
	 * Nothing happens if there is no live database yet.
	 */
	private void CloneDataBase(){ 
    	try { 
	        final String currentDBPath = context.getDatabasePath(Constants.current_db).getPath(); 
	        final String backupDBPath  = context.getDatabasePath("backup_" + Constants.current_db).getPath(); 
	        final File currentDB = new File(currentDBPath); 
	        final File backupDB = new File(backupDBPath); 
	 
	        if (currentDB.exists()) { 
	            FileChannel src = new FileInputStream(currentDB).getChannel(); 
	            FileChannel dst = new FileOutputStream(backupDB).getChannel(); 
	            dst.transferFrom(src, 0, src.size()); 
	            src.close(); 
	            dst.close(); 
	        }
    	} 
    	catch (IOException e) { 
    		Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
    	} 
    }
	
	/**
	 * Downloads each table on a worker thread. The dialog, the error flag and the preferences are
	 * shared with the enclosing object.
	 */
	protected class DownloadFile extends AsyncTask<String, Integer, String>{
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			mProgressDialog.show();
	    }
		
		@Override
	    protected void onProgressUpdate(Integer... progress){
	    	super.onProgressUpdate(progress);
	        mProgressDialog.setProgress(progress[0]);
	    }
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			try{mProgressDialog.dismiss();}
			catch (IllegalArgumentException e) {e.printStackTrace();}
			// On success the update day, the update date and the station count are refreshed, and
			// the backup is no longer needed.
			if(!error)
			{
				
				SplashScreen.SaveLastUpdateDay(mPrefs);
				new Info.GetAzsCount().execute("");
				SetlastUpdateDate();
				DeleteBackup();
			}
			else{
				// On error the backup replaces whatever tables were already written.
				RestoreDataBase(); 
				DeleteBackup();
				new Info.GetAzsCount().execute("");
			}
			// Removes the downloaded zip and the extracted text whether the run succeeded or not.
			File t_txt = new File(context.getCacheDir().getPath()+"//"+"data.txt");
			t_txt.delete();
			File t_db = new File(context.getCacheDir().getPath()+"//"+"db.zip");
			t_db.delete();
		}

		/**
		 * Processes the URLs in order and stops at the first table whose check reports unchanged
		 * or failed. A later table is never fetched after an earlier one stops the run.
		 */
		@Override
	    protected String doInBackground(String... sUrl) {
			try {
				for(int i=0;i<sUrl.length;i++)
				{
					ChangeMessagetitle(context.getResources().getString(R.string.dbl_hash_check));
					// command name sits between the server prefix and the query string
					if(CheckHash(sUrl[i].substring(28,sUrl[i].indexOf('?'))))
					{
						// The toast, the error flag and the hash reset run later on the main
						// thread, because they are posted rather than executed here.
						if(timeout){ 
						mhandler.post(new Runnable(){
						    public void run()
						    {
						         Toast.makeText(context, context.getString(R.string.db_loading_error), 300).show();
						         error=true;
						         // Clearing the stored hashes makes the next CompareHashes see a
						         // change, so a later run downloads every table again.
						         ClearHashes();
						    }});}
						else mhandler.post(new Runnable(){
						    public void run()
						    {
						         Toast.makeText(context, context.getString(R.string.good_db), 300).show();
						    }});
						// Tables already put in stay: only an unchanged first table ends as a failure, whose
						// backup holds the same data.
						if(i == 0) error=true;
						mProgressDialog.dismiss();
						return null;
					}
					publishProgress(progress);
					switch(i){
						case 0: ChangeMessagetitle(context.getResources().getString(R.string.dbl_images)); break;
						case 1: ChangeMessagetitle(context.getResources().getString(R.string.dbl_azs_list)); break;
						case 2: ChangeMessagetitle(context.getResources().getString(R.string.dbl_regions_get)); break;
						case 3: ChangeMessagetitle(context.getResources().getString(R.string.dbl_cities_get)); break;
						case 4: ChangeMessagetitle(context.getResources().getString(R.string.dbl_brands_get)); break;
						case 5: ChangeMessagetitle(context.getResources().getString(R.string.dbl_ratings_get)); break;
						case 6: ChangeMessagetitle(context.getResources().getString(R.string.dbl_ratings_get)); break;		
					}
					URL url = new URL(sUrl[i]);
					URLConnection conection = url.openConnection();
					conection.setConnectTimeout(7000);
					conection.connect();
					// This is -1 when the server sends no length, which the loop and the step
					// below handle.
					long fileLength = conection.getContentLength();
					InputStream input = new BufferedInputStream(conection.getInputStream());
					OutputStream output = new FileOutputStream(file_path.getPath()+file_name);
					  
					byte data[] = new byte[512];
					total = 0L;
					int start = progress;
					try {
					while ((count = input.read(data)) != -1) {
						total += count;
						if (fileLength > 0) {
							// Example: start 11, fileLength 1000 and total 500 give 11 + 1 = 12;
							// at 1000 bytes this gives 13.
							progress = start + (int) (total * 2 / fileLength);
							publishProgress(progress);
						}
                        output.write(data, 0, count);
                    }
					// With an unknown length no per-chunk progress is published, so a fixed step
					// of 4 stands in for it.
					if(fileLength < 0){
						progress = progress + 4;
						publishProgress(progress);
					}
                    output.flush();
					} finally {
                    output.close();
                    input.close();
					}
                    ChangeMessagetitle(context.getResources().getString(R.string.dbl_extract));
                    // Table 0 holds images, which only need extracting into the cache directory.
                    // The other tables are unzipped so that data.txt can be parsed.
                    if(i != 0) new Decompress(file_path+file_name, file_path.getPath()+"/").unzip();
                    else new Decompress(file_path+file_name, context.getCacheDir().getAbsolutePath()+"/").unzip();
                    progress = progress + 4;
                    publishProgress(progress);
                    if(i != 0){
                    	ChangeMessagetitle(context.getResources().getString(R.string.dbl_puting));
	                    Log.d("Create","Create "+file_path+baze_name);
	                    File f = new File(file_path+baze_name);
	                    // The parsed array and the table index i decide what DBPutter writes. The
	                    // array is null if data.txt was not valid JSON.
	                    new DBPutter(new ParseFile(f).getData(),i,context);
                    }
                    progress = progress + 4;
                    publishProgress(progress);
				}
			} catch (Exception e) { 
				e.printStackTrace();
				mhandler.post(new Runnable(){
				    public void run()
				    {
				         Toast.makeText(context, context.getString(R.string.db_loading_error), 300).show();
				         error=true;
				         ClearHashes();
				    }});
				mProgressDialog.dismiss();
			}
			return null;
	    }
		
		/**
		 * Blanks the stored hash of every table for the current language, with one commit for each
		 * table.
		 */
		private void ClearHashes() {
			for(int i=0;i<DB_ARRAY.length;i++)
			{
				editor = mPrefs.edit();
				editor.putString(DB_ARRAY[i]+mPrefs.getString("lang", "ru"),"");
				editor.commit();
			}
		}

		/**
		 * Posted through the handler so the dialog message is changed on the main thread, even
		 * when the call comes from doInBackground.
		 */
		private void ChangeMessagetitle(final String title){
			mhandler.post(new Runnable(){
			    public void run()
			    {
			    	mProgressDialog.setMessage(title);
			    }});
        }
		
		private void SetlastUpdateDate(){
			// Stored per language as day.month.year hour:minute.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	        String currentDateandTime = sdf.format(new Date());
			editor = mPrefs.edit();
	        editor.putString("last_update_date_"+mPrefs.getString("lang", "ru"), currentDateandTime);
			editor.commit();
		}
	}
}
