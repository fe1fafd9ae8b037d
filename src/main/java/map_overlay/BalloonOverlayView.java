package map_overlay;

import lorrerel.android.autovisio.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

/**
 * The balloon shown over a marker: the item's title and snippet, lifted by the bottom offset.
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
	private TextView title, snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) 
	{
		this(context, balloonBottomOffset, R.layout.balloon_overlay);
	}

	protected BalloonOverlayView(Context context, int balloonBottomOffset, int layout) 
	{
		super(context);
		setPadding(0, 0, 0, balloonBottomOffset);
		LayoutInflater.from(context).inflate(layout, this);
		title = (TextView) findViewById(R.id.balloon_item_title);
		snippet = (TextView) findViewById(R.id.balloon_item_snippet);
	}

	public void setData(Item item) 
	{
		title.setText(item.getTitle());
		snippet.setText(item.getSnippet());
	}

	/**
	 * The part of the balloon whose tap goes to onBalloonTap.
	 */
	public View getClickRegion() 
	{
		return findViewById(R.id.balloon_inner_layout);
	}
}
