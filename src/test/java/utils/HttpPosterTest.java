/*
 * Checks HttpPoster.doPost against a local JDK HTTP server. The handler sends back the request's
 * method, Content-Type and raw body as JSON, so the test reads back exactly what doPost sent. The
 * /bad path answers with HTML instead, and doPost must return null for that reply.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpPosterTest {
	@Test
	public void postsFormAndAnswersNullWhenAnswerIsNotJson() throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = exchange.getRequestURI().getPath().equals("/bad") ? "<html>no</html>"
					: "{\"method\":\"" + exchange.getRequestMethod() + "\",\"type\":\""
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\",\"body\":\"" + body + "\"}";
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			JSONObject answer = HttpPoster.doPost(url + "/rate", Arrays.<NameValuePair>asList(
					new BasicNameValuePair("id", "17"), new BasicNameValuePair("comment", "Хорошо да")));
			assertEquals("POST", answer.getString("method"));
			assertEquals("application/x-www-form-urlencoded; charset=UTF-8", answer.getString("type"));
			// The body is the pairs in the order given, joined with "&"; the Cyrillic text is
			// percent-encoded as UTF-8 bytes and the space becomes "+".
			assertEquals("id=17&comment=%D0%A5%D0%BE%D1%80%D0%BE%D1%88%D0%BE+%D0%B4%D0%B0", answer.getString("body"));
			assertNull(HttpPoster.doPost(url + "/bad", Arrays.<NameValuePair>asList(new BasicNameValuePair("id", "1"))));
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server running.
			server.stop(0);
		}
	}
}
