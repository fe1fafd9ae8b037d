/*
 * A marker tap hides every balloon on the map, then fills a single balloon view kept by this
 * overlay and pins it by its bottom centre to the tapped item's point. That view is built on the
 * first tap and reused, so the default balloon reads the bottom offset only then. onTap returns
 * true, marking the tap as handled.
 */
package map_overlay;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Markers that open a balloon over the tapped item's point; a tap on the balloon goes to
 * onBalloonTap. Subclasses give their own balloon through createBalloonOverlayView.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private int balloonBottomOffset;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) 
	{
		super(defaultMarker);
		this.mapView = mapView;
	}

	public void setBalloonBottomOffset(int pixels) 
	{
		balloonBottomOffset = pixels;
	}

	public int getBalloonBottomOffset() 
	{
		return balloonBottomOffset;
	}

	public MapView getMapView() 
	{
		return mapView;
	}

	protected boolean onBalloonTap(int index, Item item) 
	{
		return false;
	}

	protected BalloonOverlayView<Item> createBalloonOverlayView() 
	{
		return new BalloonOverlayView<Item>(getMapView().getContext(), getBalloonBottomOffset());
	}

	@Override
	protected boolean onTap(final int index) 
	{
		hideAllBalloons();
		final Item item = getItem(index);
		if (balloonView == null)
			balloonView = createBalloonOverlayView();
		balloonView.setData(item);
		// The listener is replaced on every tap, so a balloon tap reports the item now shown
		// rather than an earlier one.
		balloonView.getClickRegion().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});
		// Detaching first lets the same view be added again with the new point; on the first tap
		// nothing is attached yet.
		mapView.removeView(balloonView);
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		// Undoes the GONE set by hideAllBalloons at the start of this tap.
		balloonView.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Hides every balloon shown on this overlay's map, whichever overlay opened it.
	 */
	public void hideAllBalloons() 
	{
		for (int i = 0; i < mapView.getChildCount(); i++)
			if (mapView.getChildAt(i) instanceof BalloonOverlayView)
				mapView.getChildAt(i).setVisibility(View.GONE);
	}
}
