package cn.prisator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the host's part and no more. Launches the application and the manifest's
 * launcher activity (twice: the first launch shows the guide, a later one the splash), lets the
 * guide or the splash run, follows each activity that is started (HomeActivity, then the current
 * tab's HtmlActivity from the tab's intent, as the TabHost would) and prints what each screen
 * shows. Run by: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity the manifest declares for MAIN/LAUNCHER is taken, as a home screen
		// would start it.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// Two launches: the first shows the guide, a later one the splash.
		for (int run = 1; run <= 2; run++) {
			System.out.println("== launch " + run);
			Activity welcome = Robolectric.buildActivity(launcherClass, launch).setup().get();
			ViewPager guide = welcome.findViewById(R.id.view_pager_start);
			if (guide != null) {
				print(welcome, "guide, " + guide.getAdapter().getCount() + " pages; turning them to the last and on");
				// At most 10 swipes, stopping as soon as the guide finishes after its last page.
				for (int swipe = 0; swipe < 10 && !welcome.isFinishing(); swipe++) {
					TestSupport.swipeLeft(guide);
				}
			} else {
				print(welcome, "splash; waiting 3 s");
				// Advances looper time so the splash's delayed start runs.
				TestSupport.idleFor(3000);
			}
			// Guide and splash must both have started something by now; if nothing was started,
			// the test fails.
			Intent next = shadowOf(welcome).getNextStartedActivity();
			if (next == null) {
				throw new AssertionError(welcome.getClass().getSimpleName() + " started nothing");
			}
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
			TabHost tabs = home.getTabHost();
			print(home, "current tab " + tabs.getCurrentTabTag());
			// The current tab's intent, not a fixed URL, decides what HtmlActivity loads.
			Intent tab = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			print(Robolectric.buildActivity(HtmlActivity.class, tab).setup().get(), "");
		}
	}

	private static void print(Activity activity, String more) {
		StringBuilder line = new StringBuilder(activity.getClass().getSimpleName());
		// Screens without a title bar or WebView just leave that part out.
		TextView title = activity.findViewById(R.id.bar_title_center_text);
		if (title != null) {
			line.append(": title \"").append(title.getText()).append('"');
		}
		WebView page = activity.findViewById(R.id.webview);
		if (page != null) {
			line.append(", URL loaded ").append(shadowOf(page).getLastLoadedUrl());
		}
		System.out.println(line.append(more.isEmpty() ? "" : ": " + more));
	}
}
