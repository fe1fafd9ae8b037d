/*
 * Drives the main tabbed activity through TestApp: each test starts from fresh databases with the
 * network cut, starts the activity one or more times, and checks the tab chosen from the launch
 * extras, the restart on a second tap of the fuel or rating tab, and when the rating request
 * dialog appears and what its three buttons do. rateDialogShown is the one probe for that dialog;
 * it also forgets the latest dialog, so each call sees only dialogs shown since the previous call.
 */
package lorrerel.android.autovisio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AutovisioActivityTest {
	Context app = TestApp.app();

	@Before
	public void databases() {
		TestApp.installDatabases();
		// the info tab would start an update on "update": keep it from the network
		TestApp.noNetwork();
	}

	private Intent main() {
		return new Intent(app, AutovisioActivity.class);
	}

	private boolean rateDialogShown() {
		TestApp.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		boolean shown = d != null && d.isShowing()
				&& shadowOf(d).getMessage().toString().equals(app.getString(R.string.dialog_text));
		ShadowDialog.reset();
		return shown;
	}

	@Test
	public void fiveTabsInOrderAndTheExtrasChooseOne() {
		AutovisioActivity a = TestApp.startMain(main().putExtra("tab", 2));
		TabWidget tabs = a.getTabWidget();
		int[] titles = {R.string.map, R.string.choose_list, R.string.favorites, R.string.raiting_azs, R.string.info};
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < 5; i++) {
			// Each tab indicator is a RelativeLayout whose second child holds the title.
			TextView title = (TextView) ((RelativeLayout) tabs.getChildAt(i)).getChildAt(1);
			assertEquals(a.getString(titles[i]), title.getText().toString());
		}
		assertEquals(2, a.getTabHost().getCurrentTab());
		// The activity's strings come out in Russian.
		assertEquals("Избранное", a.getString(R.string.favorites));
		// The "update" and "lang" extras open tab 4, while an explicit "tab" extra wins over
		// "lang"; no extras opens tab 0.
		assertEquals(4, TestApp.startMain(main().putExtra("update", true)).getTabHost().getCurrentTab());
		assertEquals(4, TestApp.startMain(main().putExtra("lang", true)).getTabHost().getCurrentTab());
		assertEquals(3, TestApp.startMain(main().putExtra("lang", true).putExtra("tab", 3)).getTabHost().getCurrentTab());
		assertEquals(0, TestApp.startMain(main()).getTabHost().getCurrentTab());
	}

	@Test
	public void repeatTapOnFuelOrRatingRestartsOnThatTab() {
		AutovisioActivity a = TestApp.startMain(main().putExtra("tab", 0));
		a.getTabWidget().getChildAt(1).performClick();
		assertEquals(1, a.getTabHost().getCurrentTab());
		// Switching to a tab starts nothing; only a tap on the tab already shown restarts the
		// activity.
		assertNull(shadowOf((android.app.Activity) a).getNextStartedActivity());
		a.getTabWidget().getChildAt(1).performClick();
		Intent again = shadowOf((android.app.Activity) a).getNextStartedActivity();
		assertEquals(AutovisioActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra("tab", -1));
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		a.getTabWidget().getChildAt(3).performClick();
		assertEquals(3, a.getTabHost().getCurrentTab());
		a.getTabWidget().getChildAt(3).performClick();
		assertEquals(3, shadowOf((android.app.Activity) a).getNextStartedActivity().getIntExtra("tab", -1));
	}

	@Test
	public void rateDialogOnFifthPlainLaunchThenLaterAndRate() {
		for (int i = 1; i <= 4; i++) {
			TestApp.startMain(main());
			assertFalse("launch " + i, rateDialogShown());
		}
		// A launch with a tab extra shows no dialog, so the next plain launch is the one that
		// asks.
		TestApp.startMain(main().putExtra("tab", 1));
		assertFalse(rateDialogShown());
		TestApp.startMain(main());
		// The dialog is taken before rateDialogShown, which forgets it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rateDialogShown());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();

		AutovisioActivity a = TestApp.startMain(main());
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("later asks on the next launch", rateDialogShown());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		// The positive button opens the store link, after which six more launches show no dialog.
		Intent store = shadowOf((android.app.Activity) a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Constants.Links.store_link_for_rait_app, store.getDataString());
		for (int i = 0; i < 6; i++) {
			TestApp.startMain(main());
			assertFalse(rateDialogShown());
		}
	}

	@Test
	public void noThanksWaitsTenLaunches() {
		// Seeding starts_count with 1 makes the very next launch ask.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("starts_count", 1).commit();
		TestApp.startMain(main());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(rateDialogShown());
		// After the neutral button, nine launches pass without the dialog and the tenth shows it.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestApp.idle();
		for (int i = 1; i <= 9; i++) {
			TestApp.startMain(main());
			assertFalse("launch " + i, rateDialogShown());
		}
		TestApp.startMain(main());
		assertTrue(rateDialogShown());
	}
}
