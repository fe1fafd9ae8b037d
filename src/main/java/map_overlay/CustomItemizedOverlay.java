/*
 * Holds the fuel-station markers shown on a MapView, with balloon pop-ups provided by
 * BalloonItemizedOverlay. Items go into m_overlays through addOverlay, and the base overlay reads
 * them back through size and createItem. Tapping a balloon looks up the brand title in Map.db and
 * opens GasDetail with the item's fields as extras.
 */
package map_overlay;

import lorrerel.android.autovisio.GasDetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

import tabs.Map;

public class CustomItemizedOverlay<Item extends OverlayItem> extends  BalloonItemizedOverlay<CustomOverlayItem> {
	private ArrayList<CustomOverlayItem> m_overlays = new ArrayList<CustomOverlayItem>();
	private Context c;
	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) 
	{
		  // boundCenter sets the marker's bounds so the image is centred on the item's point.
		  super(boundCenter(defaultMarker), mapView);
		  // The map's context is kept so that onBalloonTap can start the detail activity.
		  c = mapView.getContext();

	}

	public void addOverlay(CustomOverlayItem overlay) 
	{
	    m_overlays.add(overlay);
	    // populate must follow each add; the base overlay then calls createItem for each index
	    // from 0 to size() - 1.
	    populate();
	}

	@Override
	protected CustomOverlayItem createItem(int i) 
	{
		return m_overlays.get(i);
	}

	public void clear() 
	{
		// Only the backing list is emptied; populate is not called here.
		m_overlays.clear();
	}

	@Override
	public int size() 
	{
	    return m_overlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index, CustomOverlayItem item)
	{
		Intent i = new Intent(c, GasDetail.class);
	     i.putExtra("title_name", item.getTitle());
         // The brand id is concatenated into the SQL string, and the title is read from column 0
         // of the first row, using the static cursor shared with Map, which is closed right after.
         Map.cursorTemp = Map.db.rawQuery("SELECT title FROM brands WHERE _id = "+item.getBrandId(), null);
         Map.cursorTemp.moveToFirst();
         i.putExtra("title_azs", Map.cursorTemp.getString(0));
         Map.cursorTemp.close();
	     i.putExtra("quality", item.getmQualiti());
	     i.putExtra("im_big", item.getmImageURLBig());
	     i.putExtra("address", item.getmAddress());
	     i.putExtra("city", item.getmCityId());
	     i.putExtra("region", item.getmRegId());
	     i.putExtra("brand", item.getBrandId());
	     i.putExtra("id", item.getmId());
	     // Microdegrees are converted back to degrees as text, e.g. 55755826 becomes "55.755826".
	     i.putExtra("dlat", String.valueOf(item.getPoint().getLatitudeE6() / 1E6));
	     i.putExtra("dlon", String.valueOf(item.getPoint().getLongitudeE6() / 1E6));
		
	     c.startActivity(i);
		// Returning true marks the tap as handled.
		return true;
	}

	@Override
	protected BalloonOverlayView<CustomOverlayItem> createBalloonOverlayView() {
		return new CustomBalloonOverlayView<CustomOverlayItem>(getMapView().getContext(), getBalloonBottomOffset());
	}

	
	@Override 
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
	    // false is passed for both the shadow and the non-shadow pass, so no marker shadow is
	    // drawn.
	    super.draw(canvas, mapView, false);
	}

	
}
