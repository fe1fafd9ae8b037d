/*
 * Plain holder for one station entry with public fields. The constructor takes the id before the
 * last argument, and that last argument fills distance.
 */
package adapters;

public class DetailItem {
	public int icon;
	public String title;
	public String address;
	public String region;
	public String quality;
	public String distance;
	public String id;
	
	public DetailItem(){
		super();
	}
	public DetailItem(int icon, String title, String address, String region, String quality, String id, String dis) {
		super();
		this.id = id;
		this.icon = icon;
		this.title = title;
		this.address = address;
		this.region = region;
		this.quality = quality;
		this.distance = dis;
	}
	
}
