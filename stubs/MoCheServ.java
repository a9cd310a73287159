/*
 * Stand-in for MoChe's game server, which cannot be had here: a plain HTTP server on this machine
 * that answers the MIDlet's calls (register, login, sendpass, the game calls and the moves) from
 * users and games held in memory. It plays black in every game.
 * Start: java stubs/MoCheServ.java [port]   (8080 unless a port is named)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MoCheServ {
	static final String START = "bhfvkfhbgggggggg................................GGGGGGGGBHFVKFHB";
	/** Row and column steps: 0-3 straight, 4-7 diagonal, 8-15 the knight's jumps. */
	static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
		{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};

	static class Game {
		String id, white, black, table = START;
		StringBuilder moves = new StringBuilder();
	}

	final Map<String, String[]> users = new HashMap<>(); // name -> password, e-mail
	final Set<String> online = new LinkedHashSet<>();
	final Map<String, Game> games = new LinkedHashMap<>();
	int sessions;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/game/servlet/MoCheServ", new MoCheServ()::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("MoChe stand-in server at http://localhost:" + server.getAddress().getPort() + "/game/servlet/MoCheServ");
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		byte[] body = answer(q).getBytes("ISO-8859-1");
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + (++sessions) + "; Path=/");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	String answer(Map<String, String> q) {
		String user = q.getOrDefault("username", "");
		String[] account = users.get(user);
		switch (q.getOrDefault("action", "")) {
		case "register":
			if (user.isEmpty() || account != null) return "REG:0";
			users.put(user, new String[] {q.get("password"), q.get("email")});
			online.add(user);
			return "REG:1";
		case "login":
			if (account == null || !account[0].equals(q.get("password"))) return "LOG:0";
			online.add(user);
			return "LOG:1";
		case "sendpass":
			return account == null ? "error" : account[1];
		case "getonlinelist":
			StringBuilder list = new StringBuilder("ONL:1");
			for (String name : online) if (!name.equals(user)) list.append(pad(name, 15));
			return list.toString();
		case "newmochegame":
			Game game = new Game();
			game.id = String.valueOf(games.size() + 1);
			game.white = user;
			game.black = q.getOrDefault("opponent", "DEFAULT");
			games.put(game.id, game);
			return "NMG:1" + game.id;
		case "gamelist":
			StringBuilder rows = new StringBuilder("GLI:1");
			for (Game g : games.values()) {
				if (!g.white.equals(user) && !g.black.equals(user)) continue;
				int count = g.moves.length() / 4;
				rows.append(pad(g.white, 20)).append(pad(g.black, 20)).append(pad("" + count, 6))
					.append(count % 2 == 0 ? 'W' : 'B').append(pad(g.id, 6));
			}
			return rows.length() > 5 ? rows.toString() : "GLI:0";
		case "getgame":
			Game found = games.get(q.get("gameid"));
			if (found == null) return "GGM:0";
			return "GGM:1" + found.table + pad(found.id, 14) + (found.white.equals(user) ? 'W' : 'B') + found.moves;
		case "":
			return move(games.get(q.get("gameid")), q.get("table"), q.get("move"));
		default:
			return "ERR";
		}
	}

	/** Stores white's move and table, then plays the first black piece, in board order, that has a step. */
	String move(Game game, String table, String move) {
		if (game == null || table == null || table.length() != 64 || move == null || move.length() < 4) return "FAIL";
		game.table = table;
		game.moves.append(move, 0, 4);
		char[] t = table.toCharArray();
		for (int from = 0; from < 64; from++) {
			int to = Character.isLowerCase(t[from]) ? target(t, from) : -1;
			if (to < 0) continue;
			t[to] = t[from] == 'g' && to / 8 == 7 ? 'v' : t[from];
			t[from] = '.';
			game.table = new String(t);
			game.moves.append(square(from)).append(square(to));
			return "MOVE" + from / 8 + from % 8 + to / 8 + to % 8;
		}
		return "MATE";
	}

	/** The first square a black piece can step to by its own moves, or -1. */
	static int target(char[] t, int from) {
		char piece = t[from];
		int first = piece == 'h' ? 8 : piece == 'f' ? 4 : 0;
		int last = piece == 'h' ? 16 : piece == 'b' ? 4 : 8;
		for (int i = first; i < last; i++) {
			int row = from / 8 + STEPS[i][0], col = from % 8 + STEPS[i][1];
			if (row < 0 || row > 7 || col < 0 || col > 7) continue;
			char there = t[row * 8 + col];
			boolean free = there == '.', white = Character.isUpperCase(there);
			if (piece == 'g' ? (i == 0 && free) || ((i == 4 || i == 5) && white) : free || white) return row * 8 + col;
		}
		return -1;
	}

	static String square(int index) {
		return "" + (char) ('a' + index % 8) + (char) ('8' - index / 8);
	}

	static String pad(String s, int width) {
		return String.format("%-" + width + "s", s);
	}
}
