/*
 * Drives the login and register screens as a user would, typing into their fields and clicking,
 * against the StubServer that AppHarness starts. It checks the toasts, the saved AccountRecord and
 * the screen that opens next. It covers a duplicate registration, format checks that reject input
 * before any request, a login that stores account, password, UID and SID, failures on a wrong
 * password or a stopped server, prefilled credentials, and the skip link.
 */
package com.brinotix.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotix.ipcmera.network.util.AccountRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppHarness {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Resolves the string resource, then polls the main looper until the latest toast shows that
	 * text, failing after waitFor's ten seconds.
	 */
	private void waitForToast(Activity activity, int text) throws Exception {
		String expected = activity.getString(text);
		waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private LoginActivity login(String account, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.edtx_login_account, account);
		type(login, R.id.edtx_login_pwd, password);
		// Ticks the user-agreement box before clicking login, so every login in these tests goes
		// through it.
		login.findViewById(R.id.chbx_user_agreement).performClick();
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	private RegisterActivity register(String account, String password) {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		type(register, R.id.edtx_register_phone, account);
		type(register, R.id.edtx_register_pwd, password);
		register.findViewById(R.id.btn_register).performClick();
		return register;
	}

	@Test
	public void registersANewAccountOnce() throws Exception {
		RegisterActivity register = register("new@example.com", "pass1234");
		waitForToast(register, R.string.register_ok);
		assertTrue(register.isFinishing());

		// A second registration of the same account must be refused and must leave the register
		// screen open. Logging in afterwards with the first password still succeeds, so the
		// refused attempt changed nothing.
		RegisterActivity again = register("new@example.com", "other123");
		waitForToast(again, R.string.register_error_account_exist);
		assertFalse(again.isFinishing());
		login("new@example.com", "pass1234");
		// Toasts are global, so passing the again activity here only serves to resolve the
		// login_ok string.
		waitForToast(again, R.string.login_ok);
	}

	@Test
	public void refusesABadAccountOrPasswordBeforeAnyRequest() throws Exception {
		// With the server stopped, any request would end in its own toast. "12345" is rejected as
		// an account and "abc" as a password, and only those two toasts may appear.
		stopServer();
		RegisterActivity register = register("12345", "pass1234");
		assertEquals(register.getString(R.string.account_error), ShadowToast.getTextOfLatestToast());
		LoginActivity login = login(ACCOUNT, "abc");
		assertEquals(login.getString(R.string.pwd_format_error), ShadowToast.getTextOfLatestToast());
		// Gives any stray background request time to fail and post a toast before the count is
		// checked.
		Thread.sleep(300);
		idle();
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void loginSavesTheAccountAndOpensTheMainScreen() throws Exception {
		LoginActivity login = login(ACCOUNT, PASSWORD);
		waitForToast(login, R.string.login_ok);
		AccountRecord record = new AccountRecord(app);
		assertEquals(ACCOUNT, record.getAccount());
		assertEquals(PASSWORD, record.getPassword());
		assertEquals("10001", record.getUID());
		// The UID is the third field of the accounts file that AppHarness writes; the SID is
		// checked only for its 32-character length.
		assertEquals(32, record.getSID().length());
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginFailsOnAWrongPasswordOrNoServer() throws Exception {
		LoginActivity wrong = login(ACCOUNT, "wrong123");
		waitForToast(wrong, R.string.login_error);
		stopServer();
		LoginActivity offline = login(ACCOUNT, PASSWORD);
		waitForToast(offline, R.string.time_out);
		assertNull(shadowOf(offline).getNextStartedActivity());
		// An empty saved account shows that neither the wrong-password login nor the offline login
		// stored anything.
		assertEquals("", new AccountRecord(app).getAccount());
	}

	@Test
	public void fillsInTheSavedAccount() {
		AccountRecord record = new AccountRecord(app);
		record.saveAccount(ACCOUNT);
		record.savePassword(PASSWORD);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(ACCOUNT, ((EditText) login.findViewById(R.id.edtx_login_account)).getText().toString());
		assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.edtx_login_pwd)).getText().toString());
	}

	@Test
	public void skipOpensTheMainScreenWithoutAutoLogin() throws Exception {
		AccountRecord record = new AccountRecord(app);
		record.saveAccount(ACCOUNT);
		record.savePassword(PASSWORD);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.txtv_break_pwd).performClick();
		Intent skip = shadowOf(login).getNextStartedActivity();
		assertTrue(skip.getBooleanExtra("break", false));
		// One main screen is built from the skip intent and one through a normal start. Only the
		// normal one fills the menu name with the saved account; the skipped one leaves it empty.
		MainActivity skipped = Robolectric.buildActivity(MainActivity.class, skip).setup().get();
		MainActivity signedIn = startMain();
		TextView name = signedIn.findViewById(R.id.menu_name);
		waitFor("the right menu to sign in", () -> ACCOUNT.equals(name.getText().toString()));
		assertEquals("", ((TextView) skipped.findViewById(R.id.menu_name)).getText().toString());
	}
}
