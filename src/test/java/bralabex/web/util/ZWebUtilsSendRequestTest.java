/*
 * Starts a JDK HttpServer on a free loopback port before each test and stops it afterwards. For
 * each request to /x it records the method, the raw query and the body as one string. Comparing
 * those strings shows where sendRequest puts the parameters for a GET and for a POST.
 * appendUrlParameters is checked without the server.
 */
package bralabex.web.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.bind.annotation.RequestMethod;

import com.sun.net.httpserver.HttpServer;

/**
 * sendRequest against a small HTTP server on this machine: a GET stays a GET. Parameters appended
 * to a url.
 */
class ZWebUtilsSendRequestTest {

	HttpServer server;

	final List<String> seen = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back through getAddress.
		// A backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/x", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			// A request with no query records "null", and an empty body leaves a trailing space;
			// the expected strings rely on both.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body.toString(StandardCharsets.UTF_8));
			// The length 2 matches the two bytes of "ok" written below.
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("ok".getBytes());
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void getCarriesItsParametersInTheQueryString() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
		HttpURLConnection get = ZWebUtils.sendRequest(RequestMethod.GET, url, new String[] { "a", "1", "b", "x y" });
		// getResponseCode waits for the exchange to finish, so seen is filled before the final
		// assertion.
		assertThat(get.getResponseCode()).isEqualTo(200);
		HttpURLConnection post = ZWebUtils.sendRequest(RequestMethod.POST, url, new String[] { "a", "1" });
		assertThat(post.getResponseCode()).isEqualTo(200);
		// The array holds name and value pairs. The GET sends them in the query, with "x y"
		// encoded as x+y, and an empty body. The POST sends a=1 as its body and has no query.
		assertThat(seen).containsExactly("GET a=1&b=x+y ", "POST null a=1");
	}

	@Test
	void appendedParametersFollowAnExistingQuery() {
		// A url that already has a query gets the new pair after "&"; one without a query gets it
		// after "?".
		assertThat(ZWebUtils.appendUrlParameters("/x?a=1", Collections.singletonMap("b", "2"))).isEqualTo("/x?a=1&b=2");
		assertThat(ZWebUtils.appendUrlParameters("/x", Collections.singletonMap("b", "2"))).isEqualTo("/x?b=2");
	}
}
