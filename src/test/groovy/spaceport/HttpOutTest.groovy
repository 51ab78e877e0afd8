/*
 * Tests the outgoing HTTP helper and the deprecated HttpRequestCreator against an in-process Jetty
 * echo server. The echo server sends back the method, path, query, content type, X-Test and Cookie
 * headers, and the body as JSON. This lets each test check what was actually sent. It also checks
 * that error statuses and refused connections come back in HTTP's result map rather than as thrown
 * exceptions, and that HttpRequestCreator gives null instead.
 */
package spaceport

import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.AbstractHandler
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import spaceport.communications.http.HTTP
import spaceport.communications.http.HttpRequestCreator

class HttpOutTest {

	static Server server
	static String base

	/** Answers with what it was sent, 404 on /missing, and Latin-1 text on /latin. */
	@BeforeClass
	static void startEchoServer() {
		// Port 0 lets the system pick a free port. base is read from the connector only after
		// start().
		server = new Server(new InetSocketAddress('127.0.0.1', 0))
		server.handler = new AbstractHandler() {
			void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
				// Marking the request handled tells Jetty that this handler has answered it.
				baseRequest.handled = true
				if (target == '/latin') {
					response.contentType = 'text/plain; charset=ISO-8859-1'
					// The Latin-1 charset checks that callers decode by the declared charset and
					// still read 'café'.
					response.writer.write('café')
					return
				}
				response.status = target == '/missing' ? 404 : 200
				// Two values of one header are expected back as the list ['a', 'b'].
				response.addHeader('X-Twice', 'a')
				response.addHeader('X-Twice', 'b')
				response.writer.write(new JsonBuilder([method: request.method, path: target, query: request.queryString,
					type: request.contentType, header: request.getHeader('X-Test'), cookie: request.getHeader('Cookie'),
					body: request.inputStream.getText('UTF-8')]).toString())
			}
		}
		server.start()
		base = "http://127.0.0.1:${server.connectors[0].localPort}"
	}

	@AfterClass
	static void stopEchoServer() { server.stop() }

	static Map echo(String body) { new JsonSlurper().parseText(body) as Map }

	@Test
	void eachVerbSendsQueryHeadersAndBody() {
		def got = HTTP.get(base + '/get', [queryParams: [tag: ['a', 'b'], q: 'x y'], headers: ['X-Test': 'yes'], socketTimeout: 2000])
		assert got.statusCode == 200 && got.error == null && got.headers.'X-Twice' == ['a', 'b']
		// A list parameter repeats its key, and a space is encoded as '+', giving
		// 'tag=a&tag=b&q=x+y'.
		assert echo(got.body).subMap('method', 'query', 'header') == [method: 'GET', query: 'tag=a&tag=b&q=x+y', header: 'yes']

		def posted = echo(HTTP.post(base + '/post', [body: [a: 1, b: [2, 3]]]).body)
		// A map body is sent as JSON with a UTF-8 content type.
		assert posted.type == 'application/json; charset=UTF-8' && echo(posted.body) == [a: 1, b: [2, 3]]
		def put = echo(HTTP.put(base + '/put', [body: 'a,b', contentType: 'text/csv']).body)
		assert put.subMap('method', 'type', 'body') == [method: 'PUT', type: 'text/csv', body: 'a,b']
		def patched = echo(HTTP.patch(base + '/patch', [body: 'text']).body)
		// A string body with no contentType is sent as UTF-8 plain text.
		assert patched.subMap('method', 'type', 'body') == [method: 'PATCH', type: 'text/plain; charset=UTF-8', body: 'text']
		assert echo(HTTP.delete(base + '/delete').body).method == 'DELETE'
		assert HTTP.get(base + '/latin').body == 'café'
	}

	@Test
	void errorStatusesAndRefusedConnectionsComeBackInTheMap() {
		def missing = HTTP.get(base + '/missing')
		// A 404 is no error, and its body is still read.
		assert missing.statusCode == 404 && missing.error == null && echo(missing.body).path == '/missing'

		// Binds a free port and closes it at once, so connecting there is expected to be refused.
		int closedPort = new ServerSocket(0).withCloseable { it.localPort }
		def refused = HTTP.get("http://127.0.0.1:$closedPort/", [connectTimeout: 1000])
		// A failed connection gives statusCode -1, no body, and the exception in error.
		assert refused.statusCode == -1 && refused.body == null && refused.error instanceof ConnectException
	}

	@Test
	void deprecatedCreatorGetsAndPosts() {
		// The cookie is sent as AuthSession=c1, and the path with a space is expected to arrive as
		// '/a b'.
		def got = echo(HttpRequestCreator.get(base + '/a b', [encode: true, cookie: 'c1']))
		assert got.subMap('path', 'cookie') == [path: '/a b', cookie: 'AuthSession=c1']
		// A form map is sent as multipart/form-data, including non-ASCII values such as 'Zoë'.
		def form = echo(HttpRequestCreator.post(base + '/form', null, [field: 'value', name: 'Zoë']))
		assert form.type.startsWith('multipart/form-data') && form.body.contains('name="field"') && form.body.contains('value')
		assert form.body.contains('Zoë')
		def json = echo(HttpRequestCreator.postJSON(base + '/json', [a: 1]))
		assert json.type == 'application/json' && echo(json.body) == [a: 1]
		assert HttpRequestCreator.get(base + '/latin') == 'café'

		int closedPort = new ServerSocket(0).withCloseable { it.localPort }
		// On a refused connection the creator's methods return null.
		assert HttpRequestCreator.get("http://127.0.0.1:$closedPort/") == null
		assert HttpRequestCreator.postJSON("http://127.0.0.1:$closedPort/", [a: 1]) == null
	}
}
