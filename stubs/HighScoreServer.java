/*
 * Stand-in for the game's high-score server, for runs and tests on this machine: it keeps the
 * scores in memory and speaks the protocol of unity/GameServer and unity/HighScoreClient.
 * Run: java stubs/HighScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class HighScoreServer {

	record Score(int amount, String user, String order) {
	}

	/** Best first; an equal score ranks after the ones already held. */
	static final List<Score> scores = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", HighScoreServer::handle);
		server.start();
		System.out.println("high-score stand-in on port " + port);
	}

	static void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		try {
			// Request header: version, user, device, game, language, 0, request type.
			in.readInt();
			in.readUTF();
			in.readInt();
			in.readInt();
			in.readUTF();
			in.readInt();
			in.readInt();
			String command = in.readUTF();
			// Response header: server time, then three fields that the client skips.
			out.writeLong(System.currentTimeMillis());
			out.writeInt(0);
			out.writeUTF("");
			out.writeInt(0);
			synchronized (scores) {
				switch (command) {
				case "addHighScore" -> add(new Score(in.readInt(), in.readUTF(), in.readUTF()), out);
				case "getHighScore" -> list(in.readInt(), out);
				case "LookupUserProp" -> lookup(in.readUTF(), out);
				default -> throw new IOException("unknown command " + command);
				}
			}
		} catch (IOException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.size());
		exchange.getResponseBody().write(body.toByteArray());
		exchange.close();
	}

	static void add(Score score, DataOutputStream out) throws IOException {
		int rank = 0;
		while (rank < scores.size() && scores.get(rank).amount() >= score.amount()) {
			rank++;
		}
		scores.add(rank, score);
		out.writeInt(rank + 1);
		out.writeUTF(score.amount() + " is number " + (rank + 1));
	}

	static void list(int items, DataOutputStream out) throws IOException {
		int count = Math.max(0, Math.min(items, scores.size()));
		out.writeInt(count);
		out.writeUTF("highscores");
		out.writeInt(1);
		out.writeInt(scores.size());
		out.writeInt(0);
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			Score score = scores.get(i);
			out.writeInt(i + 1);
			out.writeUTF(score.user());
			out.writeInt(score.amount());
			out.writeUTF(score.order());
		}
	}

	static void lookup(String user, DataOutputStream out) throws IOException {
		for (int i = 0; i < scores.size(); i++) {
			if (scores.get(i).user().equals(user)) {
				out.writeInt(scores.get(i).amount());
				out.writeUTF(String.valueOf(i + 1));
				return;
			}
		}
		out.writeInt(-1);
		out.writeUTF("");
	}

}
