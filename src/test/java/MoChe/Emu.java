package MoChe;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.MoCheServ;

/** Runs MoChe in MicroEmulator, headless, against the stand-in server on a free port, and drives it as its keys would. */
class Emu {
	static final String SITE;
	static {
		try {
			// A single MoCheServ on a port the system picks serves the whole run, so its users and
			// games carry over from test to test.
			SITE = "http://localhost:" + MoCheServ.start(0).getAddress().getPort() + "/game/servlet/MoCheServ";
		} catch (IOException e) {
			// A static initializer cannot throw the checked IOException, so it is wrapped.
			throw new ExceptionInInitializerError(e);
		}
	}

	/** A freshly started MIDlet, past its splash on the start menu, pointed at the stand-in. */
	static MoChe_2 start() throws InterruptedException {
		// The MIDlet left by an earlier test is remembered so that the loop waits for a new
		// instance.
		Object old = MIDletBridge.getCurrentMIDlet();
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MoChe.MoChe_2"})).start();
		// The loop tries 100 times, 100 ms apart, which is about ten seconds.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet instanceof MoChe_2 && midlet != old) {
				MoChe_2 m = (MoChe_2) midlet;
				await(m, m.startMenu);
				m.MOCHESITE = SITE;
				return m;
			}
		}
		throw new AssertionError("MoChe did not start");
	}

	/** What the display shows once it shows the expected screen, or after five seconds. */
	static Displayable await(MoChe_2 m, Displayable expected) throws InterruptedException {
		// On a timeout this returns whatever is shown, so callers compare the result with
		// assertSame.
		for (int i = 0; i < 50 && m.display.getCurrent() != expected; i++) Thread.sleep(100);
		return m.display.getCurrent();
	}

	/** What the display shows once it shows a screen of that type. */
	static <T> T shown(MoChe_2 m, Class<T> type) throws InterruptedException {
		for (int i = 0; i < 50 && !type.isInstance(m.display.getCurrent()); i++) Thread.sleep(100);
		return type.cast(m.display.getCurrent());
	}

	/** Picks an entry and presses Select, then waits for the server call it starts. */
	static void select(MoChe_2 m, List list, int index) throws InterruptedException {
		list.setSelectedIndex(index, true);
		m.commandAction(m.com_select, list);
		// The thread is null when no server call was ever started. A thread left by an earlier
		// call is already finished, so join returns at once.
		if (m.thread != null) m.thread.join();
	}

	/** Fills the registration form well and presses OK. */
	static void register(MoChe_2 m, String name) throws InterruptedException {
		select(m, m.startMenu, 1);
		m.regname.setString(name);
		m.regpass.setString("p w&1");
		m.regmail.setString(name + "@mail.example");
		m.regcountry.setString("HU");
		m.regdevice.setString("phone");
		m.commandAction(m.com_ok, m.reg_form);
		m.thread.join();
	}

	/** Presses a command on the screen shown, as its soft key would. */
	static void press(MoChe_2 m, Command c) {
		// Unlike the direct commandAction calls, this goes through the emulator's display, as a
		// key press would.
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(c, m.display.getCurrent());
	}

	/** A call to the stand-in from outside the MIDlet, as another player's phone makes it. */
	static String call(String query) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(SITE + "?" + query).openConnection();
		con.setRequestMethod("POST");
		try (InputStream in = con.getInputStream()) {
			// "\\A" makes the whole body one token. An empty body makes next() throw
			// NoSuchElementException.
			return new Scanner(in).useDelimiter("\\A").next();
		}
	}
}
