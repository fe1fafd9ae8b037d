/*
 * Host set-up for Robolectric, not app code. Robolectric's own shadows of TabActivity, ActivityGroup,
 * TabHost and TabSpec never start a tab's child activity; these empty shadows replace them so the
 * framework's real code runs, as on a device. The sandbox-activity check needs a system context that
 * Robolectric doesn't have; on a phone it answers false for an app's own activities.
 */
package host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class HostShadows {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSandboxActivities {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
