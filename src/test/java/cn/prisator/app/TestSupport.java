package cn.prisator.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What several tests need: the main looper, the work of background threads, what was started. */
public class TestSupport {

	public static void idleFor(long millis) {
		// The paused main looper's clock moves on by the given time, running what falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (background threads post to it), 10 s at most. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit. Each round lets background work post to the
		// main looper, then runs it.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not met in 10 s");
		}
	}

	/** The class name of the next activity that the given one started, or null. */
	public static String started(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null both when nothing was started and when the intent names no component.
		return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
	}

	/** A finger drawn from right to left across the view, as a user turns a page. */
	public static void swipeLeft(View view) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// Starts at 90% of the width. Eight moves of 10% each, 10 ms apart, end at 10%, fast
		// enough for the pager to turn.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
		for (int step = 1; step <= 8; step++) {
			float x = view.getWidth() * (0.9f - step * 0.1f);
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
		// The second lets the page settle and any start it posts run.
		idleFor(1000);
	}

	public static int imageRes(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Sets the default time zone so that the local hour now is the given one; returns the old zone. */
	public static TimeZone clockAt(int hour) {
		TimeZone old = TimeZone.getDefault();
		// Shift (hour - UTC hour) into -12..+11. The +36 keeps the remainder positive. Example:
		// hour 8 at 20 UTC gives (8-20+36)%24-12 = -12, and 20-12 = 8. If the UTC hour turns
		// during the call, the result is an hour off.
		int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
		return old;
	}

	public static int backgroundRes(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** How many dark night overlays lie on the windows of the activity's WindowManager. */
	public static int nightOverlays(Activity activity) {
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(WindowManager.class));
		int count = 0;
		for (View view : wm.getViews()) {
			// Only this exact colour counts. An overlay of another shade or alpha is not seen.
			if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == 0x99000000) {
				count++;
			}
		}
		return count;
	}
}
