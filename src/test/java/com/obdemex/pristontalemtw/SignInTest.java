/*
 * Tests Facebook sign-in driven by MainActivity's static client calls and answered the way Android
 * returns an activity result. signIn() asks with sign type 21 and checks that a login screen
 * started under LoginManager's request code. It then feeds the given result back through the
 * shadow activity, and token() builds that result intent. start() signs out and clears the log, so
 * each test begins signed out.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.game.common.GCFacebook;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Job 21: Facebook sign-in, its result through the activity, auto-login check and sign out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
	private MainActivity activity;

	@Before
	public void start()
	{
		activity = Engine.launch().get();
		MainActivity.clientSignOut();
		Engine.clearLog(activity);
	}

	/** The engine asks to sign in; the login screen answers as Android hands its result back. */
	private void signIn(int resultCode, Intent data)
	{
		MainActivity.clientSignIn(21);
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginManager.LOGIN_REQUEST_CODE, login.requestCode);
		shadowOf(activity).receiveResult(login.intent, resultCode, data);
	}

	private static Intent token(String token, long expiresAt)
	{
		return new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token)
				.putExtra(LoginManager.EXTRA_USER_ID, "1001").putExtra(LoginManager.EXTRA_EXPIRES_AT, expiresAt);
	}

	@Test
	public void signInCheckAndSignOut()
	{
		// Long.MAX_VALUE never expires; after sign out the check answers type 0, an empty token
		// and false.
		signIn(Activity.RESULT_OK, token("tok-1", Long.MAX_VALUE));
		MainActivity.clientSignAutoLoginCheck(21);
		MainActivity.clientSignOut();
		MainActivity.clientSignAutoLoginCheck(21);
		assertEquals(List.of(
				"clientSignInReceive 21 tok-1 true 0",
				"clientSignAutoLoginCheck 21 tok-1 true",
				"clientSignAutoLoginCheck 0  false"), Engine.log(activity));
	}

	@Test
	public void cancelledAndFailedLogins()
	{
		// A cancel answers 0 with no token. An OK result without extras also fails, with a code
		// the test leaves open.
		signIn(Activity.RESULT_CANCELED, null);
		signIn(Activity.RESULT_OK, new Intent());
		List<String> log = Engine.log(activity);
		assertEquals("clientSignInReceive 0  false 0", log.get(0));
		assertTrue(log.get(1).matches("clientSignInReceive 0  false -?\\d+"));
	}

	@Test
	public void expiredTokenAndOtherSignTypesAreNotSignedIn()
	{
		// Expiry 1 is long past, so sign-in still reports the token but the check refuses it. Type
		// 7 answers type 0 and false both times.
		signIn(Activity.RESULT_OK, token("tok-old", 1));
		MainActivity.clientSignAutoLoginCheck(21);
		MainActivity.clientSignIn(7);
		MainActivity.clientSignAutoLoginCheck(7);
		assertEquals(List.of(
				"clientSignInReceive 21 tok-old true 0",
				"clientSignAutoLoginCheck 0  false",
				"clientSignInReceive 0  false 0",
				"clientSignAutoLoginCheck 0  false"), Engine.log(activity));
	}

	@Test
	public void profileRequestLogsTheAnswer()
	{
		// requestMe logs the profile answer under the tag ContentValues, or null for an expired
		// token.
		new GCFacebook().requestMe(new AccessToken("tok-2", "1001", Long.MAX_VALUE));
		Engine.idle();
		assertTrue(ShadowLog.getLogsForTag("ContentValues").stream().anyMatch(l -> l.msg.equals("DDBugFacebook - {\"id\":\"1001\"}")));

		new GCFacebook().requestMe(new AccessToken("tok-old", "1001", 1));
		Engine.idle();
		assertTrue(ShadowLog.getLogsForTag("ContentValues").stream().anyMatch(l -> l.msg.equals("DDBugFacebook - null")));
	}
}
