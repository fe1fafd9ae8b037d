/*
 * Reads a whole text file once, when the object is built, and parses it as a JSON array that
 * getData then returns.
 */
package baze;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class ParseFile {
	private File db_file;
	private JSONArray data;
	
	public ParseFile(File f) {
		db_file = f;
		ReadFile();
	}
	
	private void ReadFile() {
		BufferedReader br;
		try {
			br = new BufferedReader( new FileReader(db_file));
			String s_line;
			String s_all = "";
			while(true) {
				s_line = br.readLine();
				if (s_line == null)	break;			
				// The newline after each line keeps the line breaks, and JSON parsing ignores the
				// extra whitespace.
				s_all += s_line;
				s_all += '\n';
			}
			br.close();
			data = new JSONArray(s_all);
		} catch (IOException e) {
		e.printStackTrace();
		} catch (JSONException e) {
			// An IO failure also leaves data null, because the field is never assigned on that
			// path.
			data = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the file could not be read or parsed.
	 */
	public JSONArray getData() {
		return data;	
	}
}
