/*
 * Plays through the game screens of a freshly started MoChe_2 against the server Emu starts, which
 * answers each white move with a black one. Tests register, open a board, move by keys or taps,
 * leave with com_exit and read the game list.
 */
package MoChe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 8 to 11 and 13: new game, play, multiplayer, game status, leaving the board. */
public class GameTest {
	/**
	 * Index 0 is A8 and 63 is H1, row by row; lower case marks black pieces and upper case white
	 * ones, as makeTableString gives them.
	 */
	static final String START = "bhfvkfhbgggggggg................................GGGGGGGGBHFVKFHB";

	static void keys(MoCheCan board, int... actions) {
		for (int action : actions) board.keyPressed(board.getKeyCode(action));
	}

	@Test
	public void newGamePlaysAMoveAgainstTheServerAndExits() throws Exception {
		MoChe_2 m = Emu.start();
		Emu.register(m, "nina");
		Emu.select(m, m.newGameMenu, 0);
		MoCheCan board = m.canvas;
		assertSame(board, Emu.await(m, board));
		assertEquals(START, board.makeTableString());
		// the cursor starts on A1: to E2, FIRE, to E4, FIRE
		keys(board, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT, Canvas.UP, Canvas.FIRE, Canvas.UP, Canvas.UP, Canvas.FIRE);
		// The server moves the first black piece, in board order, that has a free or capturing
		// step. The A8 rook is blocked, the B8 knight's first jump lands on D7 (its own pawn), and
		// its second lands on the empty C6.
		assertEquals("E2-E4\nB8-C6\n", board.moveList.toString());
		assertEquals("b.fvkfhbgggggggg..h.................G...........GGGG.GGGBHFVKFHB", board.makeTableString());
		assertEquals("Your move: ", board.infoLine1.toString());
		m.commandAction(m.com_exit, board);
		assertSame(m.newGameMenu, Emu.await(m, m.newGameMenu));
	}

	@Test
	public void gameStatusListsTheGameAndLoadsItsBoard() throws Exception {
		MoChe_2 m = Emu.start();
		Emu.register(m, "gabi");
		Emu.select(m, m.newGameMenu, 2);
		assertEquals("You have no pending games.\nBegin new game.", Emu.shown(m, Alert.class).getString());
		m.display.setCurrent(m.newGameMenu);
		Emu.select(m, m.newGameMenu, 0);
		MoCheCan played = m.canvas;
		// A tap one pixel inside a cell's top-left corner, on E2 and then E4, plays the same move
		// as the keys.
		played.pointerPressed(4 * played.cellSize + 1, 6 * played.cellSize + 1);
		played.pointerPressed(4 * played.cellSize + 1, 4 * played.cellSize + 1);
		m.commandAction(m.com_exit, played);
		Emu.select(m, m.newGameMenu, 2);
		assertSame(m.gameList, Emu.await(m, m.gameList));
		// Each move is four characters in the server's record, so E2-E4 and B8-C6 count as two
		// moves; an even count means white's turn, and this player is white.
		assertEquals("You vs. MoChe\n2 moves, You turn!\n", m.gameList.getString(0));
		assertSame(m.youTurn, m.gameList.getImage(0));
		Emu.select(m, m.gameList, 0);
		MoCheCan loaded = m.canvas;
		assertNotSame(played, loaded);
		assertSame(loaded, Emu.await(m, loaded));
		assertEquals(played.makeTableString(), loaded.makeTableString());
		assertEquals("E2-E4\nB8-C6\n", loaded.moveList.toString());
	}

	@Test
	public void multiplayerStartsAGameAgainstTheChosenPlayer() throws Exception {
		Emu.call("action=register&username=olga&password=pw&email=olga@mail.example");
		MoChe_2 m = Emu.start();
		Emu.register(m, "pete");
		Emu.select(m, m.newGameMenu, 1);
		assertSame(m.onlineList, Emu.await(m, m.onlineList));
		// Online names pile up over the test run, so the row is found by name; the server leaves
		// out the caller.
		int olga = 0;
		while (!m.onlineList.getString(olga).equals("olga")) olga++;
		m.commandAction(m.com_back, m.onlineList);
		assertSame(m.newGameMenu, Emu.await(m, m.newGameMenu));
		Emu.select(m, m.newGameMenu, 1);
		Emu.select(m, m.onlineList, olga);
		assertSame(m.canvas, Emu.await(m, m.canvas));
		m.commandAction(m.com_exit, m.canvas);
		Emu.select(m, m.newGameMenu, 2);
		assertTrue(m.gameList.getString(0).startsWith("You vs. olga\n0 moves"));
	}
}
