/*
 * A map OverlayItem that also carries a fuel station's brand, region, city and record ids, its
 * quality, its large-image URL and its address, all as strings; CustomItemizedOverlay reads these
 * fields when a balloon is tapped, to fill the GasDetail extras.
 */
package map_overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class CustomOverlayItem extends OverlayItem {
protected GeoPoint myGeoLocation;
protected String mBrandId, mRegId, mImageURLBig, mCityId, mQualiti, mAddress,mId;

public String getmId() {
	return mId;
}

public void setmId(String mId) {
	this.mId = mId;
}

public String getmAddress() {
	return mAddress;
}

public void setmAddress(String mAddress) {
	this.mAddress = mAddress;
}

/**
 * The address is passed to OverlayItem as the snippet and is also stored in mAddress; setmAddress
 * later changes only mAddress, not the snippet.
 */
public CustomOverlayItem(GeoPoint point, String title, String address,
	  String brandId, String imageURLBig, String regId, String cityId, String quality, String id) {
	super(point, title, address);
	this.mBrandId = brandId;
	this.mRegId = regId;
	this.mImageURLBig = imageURLBig;
	this.mCityId = cityId;
	this.mQualiti = quality;
	this.mAddress = address;
	this.mId = id;

}


/**
 * All the accessors only read or replace their own field; changing an id does not move the marker
 * or refresh the overlay.
 */
public String getBrandId() {
	return mBrandId;
}

public void setBrandId(String brandId) {
	this.mBrandId = brandId;
}

public String getmRegId() {
	return mRegId;
}

public void setmRegId(String mRegId) {
	this.mRegId = mRegId;
}

public String getmQualiti() {
	return mQualiti;
}

public void setmQualiti(String mQualiti) {
	this.mQualiti = mQualiti;
}

public String getmImageURLBig() {
	return mImageURLBig;
}

public void setmImageURLBig(String mImageURLBig) {
	this.mImageURLBig = mImageURLBig;
}

public String getmCityId() {
	return mCityId;
}

public void setmCityId(String mCityId) {
	this.mCityId = mCityId;
}
}
