/*
 * Checks the sign-in screen of LoginActivity under Robolectric when no account is stored. Both
 * sign-in buttons carry their labels, and pressing one only shows the authorization error toast.
 */
package cn.prisator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import cn.prisator.app.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-in without a stored account; with one, it goes on to the app server (user.AppServerRoundTripTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void withoutAStoredAccountAuthorizingFailsAndTheScreenStays() {
		// A uid of 0 is how the test marks that no account is stored. The last assertion checks it
		// is still 0 after the attempt.
		User.setUserUid(0);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("微信登录", ((Button) login.findViewById(R.id.btnLoginWeixin)).getText().toString());
		assertEquals("QQ登录", ((Button) login.findViewById(R.id.btnLoginQQ)).getText().toString());
		login.findViewById(R.id.btnLoginWeixin).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
		// The failed attempt neither closes the screen nor starts another one.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(0, User.getUserUid());
	}
}
