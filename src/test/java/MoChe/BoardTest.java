package MoChe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The board's rules and its handling of the server's replies, on boards set up by hand; a small handler of the test's own answers the moves. */
public class BoardTest {
	/**
	 * One MIDlet and one handler serve every test in this class, and board() resets reply and
	 * calls, so these tests cannot run in parallel.
	 */
	static MoChe_2 m;
	static String site, reply;
	static int calls;

	@BeforeClass
	public static void startUp() throws Exception {
		m = Emu.start();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			calls++;
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=1; Path=/");
			// reply.length() equals the byte count only because ISO-8859-1 writes one byte per
			// character.
			exchange.sendResponseHeaders(200, reply.length());
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(reply.getBytes("ISO-8859-1"));
			}
		});
		server.start();
		site = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** A new board in the start position, shown, that the test's handler answers with the given reply. */
	static MoCheCan board(String answer) throws InterruptedException {
		// The cookie matches the one the handler sends back.
		MoCheCan board = new MoCheCan(m.display, site, 1, "JSESSIONID=1");
		board.start();
		Emu.await(m, board);
		reply = answer;
		calls = 0;
		return board;
	}

	static void put(MoCheCan board, int square, int piece, int color) {
		board.pieces[square] = piece;
		board.colors[square] = color;
	}

	/** Taps the squares at these indexes, one after another. */
	static void tap(MoCheCan board, int... squares) {
		// Index 0 is A8 and 63 is H1, and the extra pixel lands inside the cell. For example, 53
		// is column 5, row 6, which is F2.
		for (int square : squares) board.pointerPressed(square % 8 * board.cellSize + 1, square / 8 * board.cellSize + 1);
	}

	@Test
	public void aMoveThatLeavesTheKingAttackedIsRefusedAndSendsNothing() throws Exception {
		MoCheCan board = board("MOVE1020");
		// Piece 5 is a bishop, and colour 2 is black while 1 is white. Piece 1 with colour 1 is a
		// white pawn, and 0 with 0 is an empty square.
		put(board, 39, 5, 2); // black bishop on H4 pins the pawn on F2
		tap(board, 53, 45);
		assertEquals(0, calls);
		assertEquals("", board.moveList.toString());
		assertEquals(1, board.pieces[53]);
		tap(board, 53); // put the pawn down again
		tap(board, 48, 40);
		assertEquals(1, calls);
		// "MOVE1020" gives the answer's from-row, from-column, to-row and to-column: row 1, column
		// 0 to row 2, column 0, which is A7-A6.
		assertEquals("A2-A3\nA7-A6\n", board.moveList.toString());
	}

	@Test
	public void aTapBelowTheBoardLeavesTheCursorOnIt() throws Exception {
		MoCheCan board = board("MOVE1020");
		tap(board, 52);
		board.pointerPressed(4 * board.cellSize + 1, 8 * board.cellSize + 1);
		// FIRE acts on the cursor, which the tap below row 7 left on E2.
		board.keyPressed(board.getKeyCode(Canvas.FIRE)); // FIRE on E2 puts the pawn down again
		assertEquals(-1, board.sel1X);
	}

	@Test
	public void castlingMovesTheRookAndOnlyTheKingCastles() throws Exception {
		MoCheCan board = board("MOVE1020");
		put(board, 61, 0, 0);
		put(board, 62, 0, 0);
		put(board, 44, 5, 1); // a white bishop on E3
		tap(board, 60, 60); // the king picked up and put down again
		tap(board, 44, 30); // E3-G5, a long move to the G file, is no castle
		// The last 64 characters hold row 1. B is the rook, H the knight, F the bishop, V the
		// queen and K the king, so the king and the H1 rook have not moved.
		assertEquals("BHFVK..B", board.makeTableString().substring(56));
		tap(board, 60, 62);
		assertEquals("BHFV.BK.", board.makeTableString().substring(56));
	}

	@Test
	public void aPawnOnTheTopRowBecomesAQueen() throws Exception {
		MoCheCan board = board("MOVE1121");
		put(board, 0, 0, 0);
		put(board, 8, 1, 1);
		tap(board, 8, 0);
		assertEquals('V', board.makeTableString().charAt(0));
	}

	@Test
	public void theServersRepliesEndAsTheCodeSays() throws Exception {
		MoCheCan board = board("MATE");
		tap(board, 48, 40);
		// After MATE the board sends nothing more and leaves the B2 pawn where it was.
		assertEquals("Chessmate!", board.infoLine1.toString());
		assertEquals("A2-A3\nMATE!\n", board.moveList.toString());
		tap(board, 49, 41);
		assertEquals(1, calls);
		assertEquals(1, board.pieces[49]);

		board = board("FAIL");
		tap(board, 48, 40);
		assertEquals("Server error! Retrying...", board.infoLine1.toString());

		// Text after the four coordinates is shown as the mate line with a "!" added.
		board = board("MOVE1020Black mates");
		tap(board, 48, 40);
		assertEquals("Black mates!", board.infoLine1.toString());
		assertEquals("A2-A3\nA7-A6\nMATE!\n", board.moveList.toString());

		// Unreadable coordinates count as a network error, not as a server error like "FAIL".
		board = board("MOVExx");
		tap(board, 48, 40);
		assertEquals("Network error! Retrying...", board.infoLine1.toString());

		board = board("");
		// Nothing is expected to listen on port 1, so the connection itself fails.
		board.MOCHESITE = "http://localhost:1/";
		tap(board, 48, 40);
		assertEquals("Network error! Retrying...", board.infoLine1.toString());
		assertEquals("Error!", Emu.shown(m, Form.class).getTitle());
		Emu.press(m, new Command("Back", Command.SCREEN, 1));
		assertSame(board, Emu.await(m, board));
	}

	@Test
	public void aRefusedGameReturnsToTheGameMenu() throws Exception {
		// This points the shared MIDlet at the handler for the rest of this class.
		reply = "NMG:0";
		m.MOCHESITE = site;
		Emu.select(m, m.newGameMenu, 0);
		assertEquals("Starting new game failed!", Emu.shown(m, Alert.class).getString());
		Emu.press(m, Alert.DISMISS_COMMAND);
		assertSame(m.newGameMenu, Emu.await(m, m.newGameMenu));
	}
}
