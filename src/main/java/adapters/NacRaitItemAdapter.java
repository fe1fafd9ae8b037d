/*
 * Shows NacRaitItem entries as a label, a rating text and a cached icon. Rows are reused through a
 * view holder stored in the row tag. The icon number names a PNG in the app cache directory, and
 * when that file is absent the bundled no-brand image is shown, with no special case for -1.
 */
package adapters;

import lorrerel.android.autovisio.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class NacRaitItemAdapter extends ArrayAdapter<NacRaitItem> {

	Context context;
	int layoutResourceId;
	ArrayList<NacRaitItem> data = null;
	
	public NacRaitItemAdapter(Context context, int layoutResourceId, ArrayList<NacRaitItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	static class NacRaitItemHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtRaiting;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NacRaitItemHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new NacRaitItemHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.logo);
			holder.txtTitle = (TextView) row.findViewById(R.id.list_content);
			// rait_count shows the rating string as it is stored.
			holder.txtRaiting = (TextView) row.findViewById(R.id.rait_count);
			
			row.setTag(holder);
		} 
		else {
			holder = (NacRaitItemHolder) row.getTag();
		}
		
		NacRaitItem imageItem = data.get(position);
		holder.txtTitle.setText(imageItem.text);
		holder.txtRaiting.setText(imageItem.raiting);
		// Icon 7, for example, looks for 7.png in the cache directory.
		File f = new File(context.getCacheDir() + File.separator + imageItem.icon+".png");
		if(f.exists()){
			BitmapDrawable b = new BitmapDrawable(f.getPath());
			holder.imgIcon.setImageDrawable(b);
			holder.imgIcon.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.imgIcon.setImageResource(R.drawable.nobrandlarge);
			holder.imgIcon.setVisibility(View.VISIBLE);
		}
		return row;
	}
}
