/*
 * Runs the Spaceport server in this JVM for tests and sends HTTP requests to it. start() launches
 * main on a daemon thread, waits up to 30 seconds for the server to report started, and caches the
 * base URL. call() uses start() for every request. text() and cookieOf() read the body and the
 * spaceport-uuid cookie from the returned connection.
 */
package spaceport

/** Starts the server once, as main, with the test settings, and sends requests to it. */
class TestServer {

	static String base

	static { System.setProperty('sun.net.http.allowRestrictedHeaders', 'true') }

	/**
	 * Being synchronized, with the cached base, means concurrent callers share one launch, and
	 * later calls return at once.
	 */
	static synchronized String start() {
		if (base) return base
		Thread.startDaemon { Spaceport.main(['src/test/resources/test-config.yml'] as String[]) }
		long deadline = System.currentTimeMillis() + 30000
		// Polls every 100 ms; the safe navigation covers the time before main has assigned
		// Spaceport.server.
		while (!Spaceport.server?.started) {
			assert System.currentTimeMillis() < deadline, 'server did not start'
			sleep 100
		}
		// This assignment is also the method's return value.
		base = "http://127.0.0.1:${Spaceport.server.connectors[0].localPort}"
	}

	/** The answered connection; its body is read with text(). */
	static HttpURLConnection call(String method, String path, Map headers = [:], byte[] body = null) {
		def connection = new URL(start() + path).openConnection() as HttpURLConnection
		connection.requestMethod = method
		headers.each { key, value -> connection.setRequestProperty(key as String, value as String) }
		if (body != null) {
			connection.doOutput = true
			connection.outputStream.withStream { it.write(body) }
		}
		// Reading responseCode sends the request and waits for the answer, so callers get a
		// connection that has already responded.
		connection.responseCode
		return connection
	}

	static String text(HttpURLConnection connection) {
		(connection.responseCode < 400 ? connection.inputStream : connection.errorStream)?.text ?: ''
	}

	static String cookieOf(HttpURLConnection connection) {
		connection.getHeaderField('Set-Cookie')?.find(/spaceport-uuid=([^;]+)/) { all, uuid -> uuid }
	}
}
