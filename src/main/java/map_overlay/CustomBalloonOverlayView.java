/*
 * Swaps in a layout with an extra image view; setData lets the base class fill title and snippet
 * first, then shows the cached logo file when it exists and the bundled nobrandlarge drawable
 * otherwise, so a view reused for another item never keeps an earlier logo.
 */
package map_overlay;

import lorrerel.android.autovisio.R;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

/**
 * Balloon that also shows the station's brand logo, "<brand id>.png" from the cache folder.
 */
public class CustomBalloonOverlayView<Item extends CustomOverlayItem> extends BalloonOverlayView<Item> {
	private ImageView image;

	public CustomBalloonOverlayView(Context context, int balloonBottomOffset) 
	{
		super(context, balloonBottomOffset, R.layout.balloon_overlay_example2);
		image = (ImageView) findViewById(R.id.balloon_item_image);
	}

	@Override
	public void setData(Item item) 
	{
		super.setData(item);
		File f = new File(getContext().getCacheDir() + File.separator + item.getBrandId() + ".png");
		if (f.exists())
			image.setImageDrawable(new BitmapDrawable(getResources(), f.getPath()));
		else
			image.setImageResource(R.drawable.nobrandlarge);
	}
}
