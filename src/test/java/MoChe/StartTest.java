/*
 * Checks the start-up screens of a freshly started MoChe_2: the start menu's title and entries,
 * the loaded art, the About alert, the two server choices in settings, and Quit, which must end
 * the MIDlet.
 */
package MoChe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 4: start, about, settings, quit. */
public class StartTest {
	@Test
	public void startShowsTheSplashArtThenTheStartMenu() throws Exception {
		MoChe_2 m = Emu.start();
		assertEquals("MObile CHEss", m.startMenu.getTitle());
		String[] entries = {"Registered player", "New player", "Forgot password", "Settings", "Quit"};
		assertEquals(entries.length, m.startMenu.size());
		for (int i = 0; i < entries.length; i++) assertEquals(entries[i], m.startMenu.getString(i));
		assertNotNull(m.image);
		// Frames 0 to 6 of the hourglass must all be loaded.
		for (int i = 0; i < 7; i++) assertNotNull("hourglass frame " + (i + 1), m.hourGlassSprite[i]);
	}

	@Test
	public void aboutShowsTheCredits() throws Exception {
		MoChe_2 m = Emu.start();
		m.commandAction(m.com_about, m.startMenu);
		Alert about = Emu.shown(m, Alert.class);
		assertEquals("About MoChe", about.getTitle());
		assertTrue(about.getString().startsWith("Mobile Chess 0.9 beta"));
		assertNotNull(about.getImage());
	}

	@Test
	public void settingsPicksEitherServer() throws Exception {
		MoChe_2 m = Emu.start();
		Emu.select(m, m.startMenu, 3);
		assertSame(m.settings, Emu.await(m, m.settings));
		// Entry 1 picks the local server, replacing the site Emu set, and returns to the start
		// menu.
		Emu.select(m, m.settings, 1);
		assertEquals("http://localhost:8080/game/servlet/MoCheServ", m.MOCHESITE);
		assertSame(m.startMenu, Emu.await(m, m.startMenu));
		Emu.select(m, m.startMenu, 3);
		Emu.select(m, m.settings, 0);
		assertEquals("http://www.mobile-games.example:8080/game/servlet/MoCheServ", m.MOCHESITE);
	}

	@Test
	public void quitEndsTheMIDlet() throws Exception {
		MoChe_2 m = Emu.start();
		Emu.select(m, m.startMenu, 4);
		// Polls for up to five seconds until the bridge no longer reports this MIDlet as current.
		for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == m; i++) Thread.sleep(100);
		assertNotSame(m, MIDletBridge.getCurrentMIDlet());
	}
}
