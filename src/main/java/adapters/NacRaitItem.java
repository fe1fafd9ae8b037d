/*
 * Holds one rating entry: an icon number, its label and a rating kept as display text.
 */
package adapters;

public class NacRaitItem {
	public int icon;
	public String text;
	public String raiting;
	
	public NacRaitItem(){
		super();
	}
	public NacRaitItem(int icon, String text, String raiting){ 
		super();
		this.icon = icon;
		this.text = text;
		this.raiting = raiting;
	}
	
}
