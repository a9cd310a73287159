/*
 * Drives the account screens of a freshly started MoChe_2 through Emu. Each test fills form
 * fields, fires commands with commandAction, joins the server call kept in m.thread and then polls
 * for the expected screen. Accounts made beforehand go through Emu.call, which posts to the same
 * server.
 */
package MoChe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Jobs 5, 6, 7 and 12: login, registration, forgot password, log out. Each starts a fresh MIDlet, so its first server call is the one it tests. */
public class AccountTest {
	@Test
	public void registrationReachesTheGameMenuAndLogOutTheStartMenu() throws Exception {
		MoChe_2 m = Emu.start();
		Emu.register(m, "rita");
		// await gives up after five seconds and returns whatever is shown, so assertSame is what
		// fails if the menu never appears.
		assertSame(m.newGameMenu, Emu.await(m, m.newGameMenu));
		assertEquals("rita", m.currentuser);
		// The form's password "p w&1" comes back intact: %20 and %26 decode to the space and
		// ampersand, and the server answers LOG:1 only on an exact match.
		assertEquals("LOG:1", Emu.call("action=login&username=rita&password=p%20w%261"));
		Emu.select(m, m.newGameMenu, 3);
		assertSame(m.startMenu, Emu.await(m, m.startMenu));
		// The name is taken now, so the server answers REG:0 and the MIDlet shows its failure
		// alert.
		Emu.register(m, "rita");
		assertEquals("Registration failed!", Emu.shown(m, Alert.class).getString());
	}

	@Test
	public void badRegistrationFormSendsNothing() throws Exception {
		MoChe_2 m = Emu.start();
		Emu.select(m, m.startMenu, 1);
		m.regmail.setString("nobody.example");
		m.regcountry.setString("HU");
		m.regdevice.setString("phone");
		m.commandAction(m.com_ok, m.reg_form);
		assertSame(m.regalert, Emu.await(m, m.regalert));
		// There is one line per failed check, in this order, each ending in a newline.
		assertEquals("Username is empty!\nPassword is empty!\nProbably wrong e-mail address !\n", m.regalert.getString());
		// m.thread is still null on this fresh MIDlet, so no server call was started.
		assertNull(m.thread);
		m.commandAction(Alert.DISMISS_COMMAND, m.regalert);
		assertSame(m.reg_form, Emu.await(m, m.reg_form));
	}

	@Test
	public void loginRemembersThePairAndRefusesAWrongPassword() throws Exception {
		Emu.call("action=register&username=lili&password=se%20cr%26t&email=lili@mail.example");
		MoChe_2 m = Emu.start();
		Emu.select(m, m.startMenu, 0);
		assertEquals("ar", m.username.getString());
		assertEquals("111", m.password.getString());
		m.username.setString("lili");
		m.password.setString("se cr&t");
		m.commandAction(m.com_ok, m.log_form);
		// The login runs on m.thread, and joining it makes sure its reply was handled before the
		// menu is checked.
		m.thread.join();
		assertSame(m.newGameMenu, Emu.await(m, m.newGameMenu));
		// Logging out and reopening the login form should show the last pair used.
		Emu.select(m, m.newGameMenu, 3);
		Emu.select(m, m.startMenu, 0);
		assertEquals("lili", m.username.getString());
		assertEquals("se cr&t", m.password.getString());
		m.password.setString("wrong");
		m.commandAction(m.com_ok, m.log_form);
		m.thread.join();
		assertEquals("Login failed!", Emu.shown(m, Alert.class).getString());
	}

	@Test
	public void forgotPasswordAnswersTheRegisteredMail() throws Exception {
		Emu.call("action=register&username=fred&password=pw&email=fred@mail.example");
		MoChe_2 m = Emu.start();
		Emu.select(m, m.startMenu, 2);
		m.passname.setString("fred");
		m.commandAction(m.com_ok, m.sendpass_form);
		Alert sent = Emu.shown(m, Alert.class);
		assertEquals("Sending mail", sent.getTitle());
		// The server answers sendpass with the stored address, which the alert shows after a
		// colon.
		assertTrue(sent.getString().endsWith(": fred@mail.example"));
		m.display.setCurrent(m.sendpass_form);
		Emu.await(m, m.sendpass_form);
		m.passname.setString("nobody");
		m.commandAction(m.com_ok, m.sendpass_form);
		assertTrue(Emu.shown(m, Alert.class).getString().contains("not recognized"));
	}
}
