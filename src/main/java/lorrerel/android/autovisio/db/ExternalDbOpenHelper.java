package lorrerel.android.autovisio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts the database shipped in the assets under the same name in place as the app's database,
 * over whatever file is there.
 */
public class ExternalDbOpenHelper {
	private Context context;
	private String name;

	public ExternalDbOpenHelper(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public void createDataBase() {
		File db_file = context.getDatabasePath(name);
		db_file.getParentFile().mkdirs();
		try {
			InputStream myInput = context.getAssets().open(name);
			OutputStream myOutput = new FileOutputStream(db_file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.close();
			myInput.close();
		} catch (IOException e) {
			throw new SQLiteDiskIOException(e.toString());
		}
	}
}
