/*
 * Hosts the app's five-tab screen. onCreate applies the language saved under the "locale"
 * preference, picks the Russian or English database from the resulting locale, builds the tabs and
 * may count a launch toward the rating prompt. The intent extras "update", "lang" and "tab" choose
 * the opening tab, and a tab-change listener records the current and previous tab in Constants.
 * The static fields co and mPrefs are set in onCreate, and the static helpers and dialog buttons
 * rely on them, so these work only after an instance has been created.
 */
package lorrerel.android.autovisio;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.Locale;

import tabs.Favorites;
import tabs.Fuel;
import tabs.Info;
import tabs.Map;
import tabs.Raiting;

import utils.MySensorManager;

public class AutovisioActivity extends TabActivity {
    /**
     * Static references to the tab host and to the spec built last; InitTabs fills both.
     */
    public static TabHost tabHost;
    public static TabHost.TabSpec spec;

    /**
     * Id passed to showDialog and matched again in onCreateDialog.
     */
    private final int MOTIVATION_DIALOG = 0;
    private SharedPreferences.Editor editPrefs;
    /**
     * Default shared preferences, assigned in onCreate; the keys used here are "locale",
     * "show_motivation_message" and "starts_count".
     */
    public static SharedPreferences mPrefs;

    /**
     * The running instance, set in onCreate, so the static helpers can reach an activity; they
     * must not run before onCreate.
     */
    static Context co;
    static Resources resources;

    private final String TAG = "MOTIVATION_DIALOG";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sensor through MySensorManager when the screen is destroyed.
        MySensorManager.StopSensor();
    }

    private Locale locale = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Without a stored locale the default language from Constants is applied instead
        try {
            newConfig.locale = locale;
            Locale.setDefault(locale);
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        catch (NullPointerException e) {
            newConfig.locale = new Locale(Constants.lang);
            Locale.setDefault(new Locale(Constants.lang));
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
        super.onChildTitleChanged(childActivity, title);
        // The window title follows the title a tab's own activity sets.
        setTitle(title);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration config = getBaseContext().getResources().getConfiguration();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Language code saved in preferences, or "ru" when none is saved.
        String languageToLoad = mPrefs.getString("locale", "ru");
        // The resources are updated before setContentView so that the layout and every string
        // loaded afterward use that language.
        if (!config.locale.getLanguage().equals(languageToLoad)){
            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        setContentView(R.layout.main);
        co = this;
        // The database follows the language actually in effect: "ru" selects the Russian file, and
        // any other language selects the English one.
        if (getResources().getConfiguration().locale.getLanguage().equals("ru")) {
            Constants.current_db = Constants.db_name_ru;
        }
        else {
            Constants.current_db = Constants.db_name_en;
        }
        InitTabs();
        // Counting toward the prompt stops once the user has chosen to rate, because the rate
        // button clears this flag.
        if (mPrefs.getBoolean("show_motivation_message", true)) {
            motivationdialog();
        }

    }

    private void motivationdialog() {
        // Only plain launches count. Relaunches that carry a "tab" extra or a true "lang" extra,
        // such as those the tab re-clicks below send, are skipped.
        if (getIntent().getIntExtra("tab", -1) == -1 && !getIntent().getBooleanExtra("lang", false)) {
            // A negative count is reset to 1 so the decrement below brings it to 0 and the dialog
            // shows; for example, -1 becomes 1, then 0.
            if (mPrefs.getInt("starts_count", 5) < 0) {
                editPrefs = mPrefs.edit();
                editPrefs.putInt("starts_count", 1);
                editPrefs.commit();
            }
            editPrefs = mPrefs.edit();
            // The default of 5 means a fresh install stores 4 on its first plain launch and
            // reaches 0, showing the dialog, on the fifth.
            editPrefs.putInt("starts_count", mPrefs.getInt("starts_count", 5) - 1);
            editPrefs.commit();
            if (mPrefs.getInt("starts_count", 5) == 0
                    && mPrefs.getBoolean("show_motivation_message", true))
                showDialog(MOTIVATION_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialog_id) {
        switch (dialog_id) {
            // Three outcomes: rate turns the prompt off and opens the store page, later sets the
            // count to 1 so the next plain launch shows it again, and no thanks sets 10 so it
            // returns after ten more plain launches.
            case MOTIVATION_DIALOG:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(getString(R.string.dialog_text))
                        .setTitle(getString(R.string.app_name))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.rait),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        editPrefs = mPrefs.edit();
                                        editPrefs.putBoolean(
                                                "show_motivation_message",
                                                false);
                                        editPrefs.commit();
                                        dialog.cancel();
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        // NEW_TASK lets the store page open as its own task,
                                        // outside this activity's stack.
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.setData(Uri.parse(Constants.Links.store_link_for_rait_app));
                                        startActivity(i);
                                    }
                                })
                        .setNegativeButton(getString(R.string.later),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        editPrefs = mPrefs.edit();
                                        editPrefs.putInt("starts_count", 1);
                                        editPrefs.commit();
                                        dialog.cancel();
                                    }
                                })
                        .setNeutralButton(getString(R.string.no_thanks),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int id) {
                                        editPrefs = mPrefs.edit();
                                        editPrefs.putInt("starts_count", 10);
                                        editPrefs.commit();
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert1 = builder1.create();
                alert1.show();
        }
        return super.onCreateDialog(dialog_id);
    }

    /**
     * Swaps in the Fuel screen under the id "map" through replaceContentView, so co must already
     * be set.
     */
    public static void ReplaceTab() {
        Intent intent = new Intent(co, Fuel.class);
        replaceContentView("map", intent);
    }

    public static void replaceContentView(String id, Intent newIntent) {
        // The group is co's parent, and co takes the view; co with no parent (this tab activity,
        // which onCreate stores) is the group itself, and the tab shown in it takes the view. A
        // parent that is not an ActivityGroup throws. CLEAR_TOP makes the local manager restart
        // the activity under this id.
        Activity parent = ((Activity) co).getParent();
        Activity shown = parent != null ? (Activity) co : ((ActivityGroup) co).getCurrentActivity();
        View view = ((ActivityGroup) (parent != null ? parent : co)).getLocalActivityManager()
                .startActivity(id, newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                .getDecorView();
        shown.setContentView(view);
    }

    private void InitTabs() {
        resources = getResources();

        // The layout must contain a TabHost with the platform id tabhost, as TabActivity requires.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // Tabs are added in a fixed order, and their indexes are used by the extras and listeners
        // below: 0 map, 1 azs (Fuel), 2 fav, 3 rait, 4 info.
        spec = tabHost
                .newTabSpec("map")
                .setIndicator(getResources().getString(R.string.map),
                        resources.getDrawable(R.drawable.tab_map_sel))
                .setContent(new Intent().setClass(this, Map.class));
        tabHost.addTab(spec);

        spec = tabHost
                .newTabSpec("azs")
                .setIndicator(getResources().getString(R.string.choose_list),
                        resources.getDrawable(R.drawable.tab_fuel_sel))
                .setContent(new Intent().setClass(this, Fuel.class));
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("fav")
                .setIndicator(getResources().getString(R.string.favorites),
                        resources.getDrawable(R.drawable.tab_fav_sel))
                .setContent(new Intent().setClass(this, Favorites.class));
        tabHost.addTab(spec);
        spec = tabHost
                .newTabSpec("rait")
                .setIndicator(getResources().getString(R.string.raiting_azs),
                        resources.getDrawable(R.drawable.tab_rait_sel))
                .setContent(new Intent().setClass(this, Raiting.class));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("info")
                .setIndicator(getResources().getString(R.string.info),
                        resources.getDrawable(R.drawable.tab_info_sel))
                .setContent(new Intent().setClass(this, Info.class));
        tabHost.addTab(spec);
        TabWidget vTabs = getTabWidget();
        // Shrinks each tab's label to size 10. The count of five matches the tabs added above, and
        // each indicator is cast to a RelativeLayout whose child at index 1 is the label TextView.
        for (int i = 0; i < 5; i++) {
            RelativeLayout rLayout = (RelativeLayout) vTabs.getChildAt(i);
            ((TextView) rLayout.getChildAt(1)).setTextSize(10);
        }


        // The opening tab is chosen in order, with later checks winning: "update" opens the info
        // tab and sets make_update, a true "lang" also opens info, and a "tab" extra other than -1
        // overrides both.
        if (getIntent().getBooleanExtra("update", false)) {
            Constants.make_update = true;
            tabHost.setCurrentTab(4);
        }
        else {
            tabHost.setCurrentTab(0);
        }

        if (getIntent().getBooleanExtra("lang", false))
        {
            tabHost.setCurrentTab(4);
        }

        if (getIntent().getIntExtra("tab", -1) != -1) {
            tabHost.setCurrentTab(getIntent().getIntExtra("tab", 0));
        }

        // Seeds the tab tracking that the change listener keeps up to date.
        Constants.current_tab = tabHost.getCurrentTab();
        Constants.previous_tab = 0;
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String tabId) {
                // The map tab keeps the tab the user came from, for its back key.
                Constants.previous_tab = tabHost.getCurrentTab() == 0 ? Constants.current_tab : 0;
                Constants.current_tab = tabHost.getCurrentTab();
                // Each tab change clears focus and hides the soft keyboard so it does not stay
                // open over the next tab.
                tabHost.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
            }
        });

        // Setting a click listener on the indicator replaces its normal switching, so the else
        // branch must switch tabs itself. Tapping the Fuel tab while it is already shown restarts
        // this activity with CLEAR_TOP and tab 1, which rebuilds the tabs. The "tab" extra also
        // keeps that relaunch out of the launch count.
        getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (getTabHost().getCurrentTab() == 1) {
                    Intent intent1 = new Intent(AutovisioActivity.this, AutovisioActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent1.putExtra("tab", 1);
                    startActivity(intent1);
                }
                else {
                    tabHost.setCurrentTab(1);
                }
            }
        });

        // The rating tab, index 3, gets the same handling: reselecting it restarts the activity on
        // that tab.
        getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (getTabHost().getCurrentTab() == 3) {
                    Intent intent3 = new Intent(AutovisioActivity.this, AutovisioActivity.class);
                    intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent3.putExtra("tab", 3);
                    startActivity(intent3);
                }

                else {
                    tabHost.setCurrentTab(3);
                }
            }
        });

    }
}
