package spaceport

import groovy.json.JsonSlurper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.WebSocketAdapter
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest
import org.eclipse.jetty.websocket.client.WebSocketClient
import org.junit.BeforeClass
import org.junit.Test
import spaceport.communications.http.HttpRequestHandler
import spaceport.personnel.Client

import static spaceport.TestServer.*

class ServerTest {

	@BeforeClass
	static void startServer() { start() }

	@Test
	void mainServesModuleHandlersAndMakesUserViews() {
		def hello = call('GET', '/hello')
		assert hello.responseCode == 200
		assert text(hello) == 'hello'
		assert hello.getHeaderField('Page-Hit') == '/hello'
		// Fetches the design document from CouchDB directly, checking that the authenticate view
		// was stored.
		def views = new JsonSlurper().parseText(new URL('http://127.0.0.1:5984/test-users/_design/user-views').text)
		assert views.views.authenticate.map.contains('emit(doc._id')
	}

	@Test
	void routingGives404And500AndStillRunsPageHit() {
		def missing = call('GET', '/nowhere')
		assert missing.responseCode == 404
		// Page-Hit is set for unrouted and failing requests as well.
		assert missing.getHeaderField('Page-Hit') == '/nowhere'
		def boom = call('GET', '/boom')
		assert boom.responseCode == 500
		assert boom.getHeaderField('Page-Hit') == '/boom'
	}

	@Test
	void headersAndMethods() {
		['OPTIONS', 'HEAD'].each { method ->
			def answer = call(method, '/nowhere', [Origin: 'http://example.test'])
			// OPTIONS and HEAD get 200 even on an unrouted path, with the CORS and no-cache
			// headers and no Page-Hit.
			assert answer.responseCode == 200
			assert answer.getHeaderField('Access-Control-Allow-Origin') == 'http://example.test'
			assert answer.getHeaderField('Access-Control-Allow-Credentials') == 'true'
			assert answer.getHeaderField('Access-Control-Allow-Methods') == 'GET, POST, PUT, PATCH, DELETE, OPTIONS'
			assert answer.getHeaderField('Cache-Control') == 'no-cache, no-store, must-revalidate'
			assert answer.getHeaderField('Page-Hit') == null
		}
		assert call('GET', '/hello', [Origin: 'http://other.test']).getHeaderField('Access-Control-Allow-Credentials') == 'false'
		assert call('TRACE', '/hello').responseCode == 405
		def http = Spaceport.config.http
		Spaceport.config.http = ['allow credentials': false]
		// The handler reads 'allow credentials' when it is made, so a new one is built. The old
		// config is put back in finally.
		try { assert new HttpRequestHandler().defaultAllowCredentials == false } finally { Spaceport.config.http = http }
	}

	@Test
	void requestDataFromQueryFormJsonAndMultipart() {
		def json = new JsonSlurper()
		// The query's tag comes before the form's tags in the echoed list.
		assert json.parseText(text(call('POST', '/echo?tag=q', ['Content-Type': 'application/x-www-form-urlencoded'],
				'name=Ann&tag=a&tag=b'.bytes))) == [name: 'Ann', tags: ['q', 'a', 'b'], file: null]
		assert json.parseText(text(call('POST', '/echo', ['Content-Type': 'application/json'],
				'{"name": "Bo", "tag": "x"}'.bytes))) == [name: 'Bo', tags: ['x'], file: null]
		assert json.parseText(text(call('POST', '/echo', ['Content-Type': 'application/json; charset=UTF-8'],
				'{"name": "Zoë"}'.getBytes('UTF-8')))) == [name: 'Zoë', tags: [], file: null]
		// Builds one multipart part with CRLF line ends under boundary 'b'. The file part comes
		// back as 'name:content'.
		def part = { String head, String value -> "--b\r\nContent-Disposition: form-data; $head\r\n\r\n$value\r\n" }
		def multipart = part('name="name"', 'Cy') + part('name="tag"', 'm') + part('name="tag"', 'n') +
				part('name="file"; filename="f.txt"\r\nContent-Type: text/plain', 'data') + '--b--\r\n'
		assert json.parseText(text(call('POST', '/echo', ['Content-Type': 'multipart/form-data; boundary=b'], multipart.bytes))) ==
				[name: 'Cy', tags: ['m', 'n'], file: 'f.txt:data']
	}

	@Test
	void sessionCookieFindsClientAndDock() {
		def first = call('GET', '/dock')
		String cookie = cookieOf(first)
		// Secure is left off while debug mode is on. Turning debug off below adds it.
		assert cookie && !first.getHeaderField('Set-Cookie').contains('Secure')
		assert text(first) == '1'
		assert Client.getClientByCookie(cookie).provisional == false
		def second = call('GET', '/dock', [Cookie: "spaceport-uuid=$cookie"])
		// A request with a known cookie gets no new cookie and the same dock, so the count reaches
		// 2.
		assert second.getHeaderField('Set-Cookie') == null
		assert text(second) == '2'
		// Without a cookie a new client and dock start again at 1.
		assert text(call('GET', '/dock')) == '1'

		Spaceport.inDebugMode = false
		try {
			assert call('GET', '/hello').getHeaderField('Set-Cookie').endsWith('; Secure')
		} finally {
			Spaceport.inDebugMode = true
		}
	}

	@Test
	void websocketKeepsItsClientActiveUntilClosed() {
		String cookie = cookieOf(call('GET', '/hello'))
		Client client = Client.getClientByCookie(cookie)
		def socketClient = new WebSocketClient()
		socketClient.start()
		try {
			// Counts down once for each of the two sockets' close events.
			def closed = new CountDownLatch(2)
			[0, 1].each {
				def request = new ClientUpgradeRequest()
				request.setHeader('Cookie', "spaceport-uuid=$cookie")
				socketClient.connect(new WebSocketAdapter() {
					void onWebSocketClose(int status, String reason) { closed.countDown() }
				}, new URI(base.replace('http', 'ws') + '/'), request).get(5, TimeUnit.SECONDS)
			}
			assert waitFor { client.active }
			// Reads the sockets field directly. get() is spread over its entries, and find() takes
			// the first non-null handler.
			def handler = client.@sockets*.get().find()
			assert Client.getClientByHandler(handler).is(client)

			Session own = handler.session
			// Closing one session detaches only that handler. The other socket keeps the client
			// active.
			own.close()
			assert waitFor { Client.getClientByHandler(handler) == null }
			assert client.active

			client.closeSockets()
			// closeSockets closes the remaining socket, and both closes reach the latch.
			assert closed.await(5, TimeUnit.SECONDS)
			assert !client.active
		} finally {
			socketClient.stop()
		}
	}

	// Polls every 20 ms for up to 5 s and gives false on timeout, since the socket events arrive
	// on other threads.
	private static boolean waitFor(Closure condition) {
		long deadline = System.currentTimeMillis() + 5000
		while (!condition()) {
			if (System.currentTimeMillis() > deadline) return false
			sleep 20
		}
		return true
	}
}
