/*
 * Holds app-wide static settings and state shared between screens: database names and the one in
 * use, language codes, flags, the tab indexes the main activity keeps current, and fixed web
 * links.
 */
package lorrerel.android.autovisio;

import java.util.ArrayList;

public class Constants {

	public static final int days_to_update = 3;
	public final static String db_name_ru = "autovisio.db";
	public final static String db_name_en = "en_autovisio.db";
	public static String lang = "ru";
	public static String shurtcut_lang = "ru";
	public static boolean refreshFlag = true;
	public static boolean make_update = false;
	/**
	 * AutovisioActivity.onCreate replaces this with the Russian or English name according to the
	 * locale.
	 */
	public static String current_db = "autovisio.db";
	public static boolean show_om_map = false;
	public static int current_tab = 0;
	/**
	 * The tab listener sets this to the tab that was left when the map tab (index 0) opens, and to
	 * 0 otherwise.
	 */
	public static  int previous_tab = 0;
	public static ArrayList<String> idList = new ArrayList<String>();
	public static class Links {
		public final static String site = "http://fuelguide.example/";
		public final static String moreInfoLink = site+"gas_afs/";
		public final static String brand_about = site+"brand_about/";
		public static final String store_link_for_rait_app = "https://play.google.com/store/apps/details?id=lorrerel.android.autovisio";
		public final static String toplivo_rating ="http://fuelguide.example/toplivo_rating/index.html";
	}
}
