/*
 * Plain pair of an icon number and a label for one list entry.
 */
package adapters;

public class ImageItem {
	public int icon;
	public String text;
	
	public ImageItem(){
		super();
	}
	public ImageItem(int icon, String text){
		super();
		this.icon = icon;
		this.text = text;
	}
	
}
