/*
 * Tests the entry screens and account calls against the test server: sign-in, registration,
 * binding a device by token, unbinding, social sign-in and log-out. Each test either fills a form
 * or calls Facade directly. It then checks which activity was started next, the field errors or
 * toasts shown, the current user kept by Facade, and the users and devices the server stored.
 */
package com.jaltalio.timingrufus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.logic.PropertyManager;
import com.jaltalio.timingrufus.model.LoginProviderEnum;
import com.jaltalio.timingrufus.model.ProfileInfo;
import com.jaltalio.timingrufus.model.User;
import com.jaltalio.timingrufus.ui.BindActivity;
import com.jaltalio.timingrufus.ui.LoginActivity;
import com.jaltalio.timingrufus.ui.SelectEventTypeActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Start, sign in, register, bind and unbind a device, social sign-in, log out. */
public class StartAndSignInTest extends TimingRufusTestBase {

	private static JsonNode serverDevices() {
		// The server's data holds bound devices as a JSON array under "devices".
		return server.getData().get("devices");
	}

	private static LoginActivity fillLogin(String email, String password) {
		// start() lays the form out and runs any pending background work before the fields are
		// filled.
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		return login;
	}

	private static String error(LoginActivity login, int id) {
		CharSequence error = ((EditText) login.findViewById(id)).getError();
		// getError() is null when the field shows no error; null is passed through rather than
		// turned into text.
		return error == null ? null : error.toString();
	}

	@Test
	public void startShowsTheSignInFormThenTheMenuOnceAUserIsStored() {
		LoginActivity login = start(LoginActivity.class);
		assertTrue(shown(login, R.id.email));
		// With no stored user, the sign-in form stays open and nothing else is started.
		assertNull(shadowOf(login).getNextStartedActivity());

		signIn();
		// Once a user is stored, opening LoginActivity goes straight on to the menu.
		follow(start(LoginActivity.class), SelectEventTypeActivity.class);
	}

	@Test
	public void signInStoresTheUserAndOpensTheMenu() {
		LoginActivity login = fillLogin(EMAIL, PASSWORD);
		click(login, R.id.sign_in_button);

		follow(login, SelectEventTypeActivity.class);
		assertEquals(EMAIL, Facade.getCurrentUserId());
		assertEquals(LoginProviderEnum.MACSHA, Facade.getCurrentUserType());
	}

	@Test
	public void signInShowsTheRefusalOrARequiredFieldAndStoresNobody() {
		LoginActivity login = fillLogin(EMAIL, "wrong");
		click(login, R.id.sign_in_button);
		// The server's refusal reason is shown as the password field's error.
		assertEquals("Unauthorized", error(login, R.id.password));

		login = fillLogin("", PASSWORD);
		click(login, R.id.sign_in_button);
		// An empty field is caught on the form, with the required-field message on that field.
		assertEquals(login.getString(R.string.error_field_required), error(login, R.id.email));

		login = fillLogin(EMAIL, "");
		click(login, R.id.sign_in_button);
		assertEquals(login.getString(R.string.error_field_required), error(login, R.id.password));
		// None of the three attempts opened a screen or stored a user.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(Facade.getCurrentUserId());
	}

	@Test
	public void registerAcceptsANewEmailAndShowsTheRefusalOfATakenOne() {
		LoginActivity login = fillLogin("new@example.com", "pw1234");
		click(login, R.id.register_button);
		assertEquals(login.getString(R.string.msg_register_ok), ShadowToast.getTextOfLatestToast());
		// The new email is searched for as a quoted JSON string in the server's users array.
		assertTrue(server.getData().get("users").toString().contains("\"new@example.com\""));

		login = fillLogin(EMAIL, "other");
		click(login, R.id.register_button);
		// A taken email gives the register-error message with the server's reason filled in.
		assertEquals(login.getString(R.string.msg_register_error, "Conflict"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bindStoresTheDeviceAsTheCurrentUserAndOpensTheMenu() {
		BindActivity bind = start(BindActivity.class);
		((EditText) bind.findViewById(R.id.bind_token)).setText("BIND-7731");
		// A known token binds the device; the new server device's uuid becomes the current user
		// id, and its password is stored as the _current_user_password property.
		click(bind, R.id.bind_button);

		follow(bind, SelectEventTypeActivity.class);
		JsonNode device = serverDevices().get(0);
		assertEquals(device.get("uuid").asText(), Facade.getCurrentUserId());
		assertEquals(device.get("password").asText(), PropertyManager.getProperty("_current_user_password").getValue());
		assertEquals(LoginProviderEnum.MACSHA, Facade.getCurrentUserType());
	}

	@Test
	public void bindShowsFieldErrorsForShortEmptyAndUnknownTokens() throws Exception {
		BindActivity bind = start(BindActivity.class);
		EditText token = (EditText) bind.findViewById(R.id.bind_token);
		token.setText("BIN");
		// Three characters are rejected as an invalid token.
		click(bind, R.id.bind_button);
		assertEquals(bind.getString(R.string.error_invalid_token), token.getError().toString());

		token.setText("");
		click(bind, R.id.bind_button);
		assertEquals(bind.getString(R.string.error_field_required), token.getError().toString());

		token.setText("NOPE-0000");
		// A well-formed token the server does not know shows the server's reason on the field.
		click(bind, R.id.bind_button);
		assertEquals("Unknown or used registration token", token.getError().toString());
		assertNull(shadowOf(bind).getNextStartedActivity());
		assertNull(Facade.getCurrentUserId());

		// a 201 whose body is no JSON stores nothing and opens nothing
		int port = server.getPort();
		withServerDown(() -> {
			try {
				// Bound to loopback on the same port, this server answers every path with status
				// 201 and an 8-byte body that is not JSON.
				HttpServer garbled = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				garbled.createContext("/", exchange -> {
					exchange.sendResponseHeaders(201, 8);
					exchange.getResponseBody().write("not json".getBytes());
					exchange.close();
				});
				garbled.start();
				token.setText("BIND-7731");
				click(bind, R.id.bind_button);
				// Stopped inside the lambda, so that withServerDown can serve on the port again.
				garbled.stop(0);
			} catch (IOException e) {
				// create() throws the checked IOException, which a Runnable cannot declare, so it
				// is rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		});
		// Some error is shown on the field, though its text is not checked.
		assertNotNull(token.getError());
		assertNull(shadowOf(bind).getNextStartedActivity());
		assertNull(Facade.getCurrentUserId());
	}

	@Test
	public void unbindForgetsTheDeviceOnlyWithItsPassword() {
		// Binds through Facade without the screen; the uuid and password stored by that call are
		// what unbind must send.
		assertTrue(Facade.bindToken("BIND-8842").isOK());
		String uuid = Facade.getCurrentUserId();
		String password = PropertyManager.getProperty("_current_user_password").getValue();

		// A wrong password leaves the server's single device in place.
		assertFalse(Facade.unbind(uuid, "wrong"));
		assertEquals(1, serverDevices().size());
		assertTrue(Facade.unbind(uuid, password));
		assertEquals(0, serverDevices().size());
	}

	@Test
	public void socialSignInTellsTheServerAndStoresTheProvider() {
		// No password is involved: the provider and the user's profile are sent, and the email
		// becomes the current user id.
		ProfileInfo profile = Facade.notifyLogin(LoginProviderEnum.GOOGLE, new User("leo@example.com", "Leo", "Paz"));

		assertTrue(profile.isOK());
		assertEquals("Leo", profile.getFirstName());
		assertEquals("leo@example.com", Facade.getCurrentUserId());
		assertEquals(LoginProviderEnum.GOOGLE, Facade.getCurrentUserType());
		JsonNode users = server.getData().get("users");
		// The newest server user is the last in the array and records its provider by the enum's
		// name.
		assertEquals("GOOGLE", users.get(users.size() - 1).get("provider").asText());
	}

	@Test
	public void logOutForgetsTheUserAndShowsTheSignInForm() {
		signIn();
		SelectEventTypeActivity menu = start(SelectEventTypeActivity.class);
		// Logging out clears both the current user id and type, then opens the sign-in form.
		click(menu, R.id.btn_logout);

		LoginActivity login = follow(menu, LoginActivity.class);
		assertTrue(shown(login, R.id.email));
		assertNull(Facade.getCurrentUserId());
		assertNull(Facade.getCurrentUserType());
	}
}
