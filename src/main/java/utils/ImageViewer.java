/*
 * Shows a station's photo full size: the file named by the extra "pic", titled with the extra
 * "title_name".
 */
package utils;

import lorrerel.android.autovisio.R;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

public class ImageViewer extends Activity {
	ImageView im;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		
		setTitle(getIntent().getStringExtra("title_name"));
		
		im = (ImageView) findViewById(R.id.im);
		im.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("pic")));
	}
}
