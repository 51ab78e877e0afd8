/*
 * Handles each Jetty HTTP request by setting cache and CORS headers, then handing the request to
 * Spaceport alert handlers. OPTIONS and HEAD are answered at once when auto processing is on, and
 * methods outside the whitelist get 405. Otherwise the handler gathers headers, cookies and body
 * or query data, and finds or creates a Client from the spaceport-uuid cookie. It then fires the
 * "on <target> hit" and "on <target> <METHOD>" alerts, falling back to 404. Settings are read from
 * Spaceport.config once, when the handler is built.
 */
package spaceport.communications.http

import groovy.json.JsonSlurper
import javax.servlet.MultipartConfigElement
import javax.servlet.ServletException
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.servlet.http.Part
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.handler.AbstractHandler
import spaceport.Spaceport
import spaceport.bridge.Command
import spaceport.computer.Alerts
import spaceport.computer.alerts.results.HttpResult
import spaceport.personnel.Client

public class HttpRequestHandler extends AbstractHandler {
	/**
	 * A "*" entry lets any method through the check in handle.
	 */
	def methodWhitelist = (Spaceport.config.http?.methods?.allow as List) ?: ['GET', 'POST', 'PUT', 'PATCH', 'DELETE', 'OPTIONS']
	/**
	 * The null check keeps an explicit false from config; an Elvis default would turn false into
	 * true.
	 */
	def autoProcessOptions = Spaceport.config.http?.'auto process options' != null ? Spaceport.config.http.'auto process options' as Boolean : true
	def defaultCacheSettings = (Spaceport.config.http?.'cache control' as String) ?: 'no-cache, no-store, must-revalidate'
	def defaultPragmaSettings = (Spaceport.config.http?.pragma as String) ?: 'no-cache'
	/**
	 * Milliseconds added to the current time; 0 or unset sends an Expires of epoch 0, so the page
	 * is already stale.
	 */
	def defaultExpiresSettings = (Spaceport.config.http?.expires as Long) ?: 0L
	/**
	 * Same null check as autoProcessOptions, so a configured false is kept.
	 */
	def defaultAllowCredentials = Spaceport.config.http?.'allow credentials' != null ? Spaceport.config.http.'allow credentials' as Boolean : true
	// Origins whose pages may read answers to credentialed requests
	def allowOrigins = (Spaceport.config.http?.'allow origins' as List) ?: []
	def defaultAllowHeaders = (Spaceport.config.http?.'allow headers' as String) ?: 'Content-Type'
	/**
	 * Seconds, used as the cookie Max-Age; the default 86400 * 60 = 5,184,000 is sixty days.
	 */
	def spaceportCookieExpiration = (Spaceport.config.http?.'spaceport cookie expiration' as Integer) ?: 86400 * 60

	/**
	 * Builds the Set-Cookie value, e.g. ("abc", 3600, true) gives "spaceport-uuid=abc; Path=/;
	 * Max-Age=3600; HttpOnly; SameSite=Lax; Secure".
	 */
	public static String buildSessionCookieHeader(String uuid, int maxAge, boolean secure) {
		def attrs = [
			"spaceport-uuid=" + uuid,
			"Path=/",
			"Max-Age=" + maxAge,
			"HttpOnly",
			"SameSite=Lax"
		]
		if (secure) {
			attrs.add("Secure")
		}
		return attrs.join("; ")
	}

	// Stores a value under key, collecting repeated keys into a list
	private static void accumulateParam(Map data, String key, def value) {
		// Example: "a"=1 then "a"=2 stores [1, 2], and a third value is appended to that list; a
		// first value that is already a List also gets later values appended.
		if (data.containsKey(key)) {
			def existing = data.get(key)
			if (existing instanceof List) {
				existing.add(value)
			} else {
				data.put(key, [existing, value])
			}
		} else {
			data.put(key, value)
		}
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Marked handled first, so Jetty treats the request as answered even when a later step
		// returns early or throws.
		baseRequest.setHandled(true)
		// Identity hash gives each live request its own id, which pairs startOperation with the
		// endOperation in finally.
		def operationId = request.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(request))
		// Starts as an empty map so the catch block can still pass something to "on page hit" if a
		// failure happens before HttpContext is built.
		def context = [:]

		try {
			//Prep page with generic things, cache control for instance

			//Cache Control
			response.setHeader("Cache-Control", defaultCacheSettings)
			response.setHeader("Pragma", defaultPragmaSettings)
			response.setDateHeader("Expires", (defaultExpiresSettings > 0 ? System.currentTimeMillis() + defaultExpiresSettings : 0 ))

			response.addHeader("Access-Control-Allow-Origin", request.getHeader("Origin"))
			// Sends "true" only when credentials are enabled and the request's Origin is listed in
			// allowOrigins; a missing Origin gives "false".
			response.addHeader("Access-Control-Allow-Credentials", (defaultAllowCredentials && allowOrigins.contains(request.getHeader("Origin")) ? "true" : "false"))
			response.addHeader("Access-Control-Allow-Methods", methodWhitelist.join(", "))
			response.addHeader("Access-Control-Allow-Headers", defaultAllowHeaders)

			// HEAD is answered here too, before the whitelist check, with headers only.
			if (autoProcessOptions && (request.getMethod() == "OPTIONS" || request.getMethod() == "HEAD")) {
				response.setStatus(200) // Respond OK to the preflight request
				return
			}

			if (!methodWhitelist.contains(request.getMethod()) && !methodWhitelist.contains("*")) {
				response.setStatus(405) //Method Not Allowed
				Command.println "Blocked ${request.getMethod()} request to ${target}: Method not allowed."
				return
			}

			// Label such as "GET /index"; the finally block closes it.
			Command.startOperation(operationId, request.method + " " + target, "GRAY")

			//Other generic things
			response.setHeader("Content-Type", "text/html;charset=UTF-8")
			
			//Get some variables and data bits out of Jetty and tuck it in a package
			
			//Get headers
			Map requestHeaders = [:]
			request.getHeaderNames().each{
				requestHeaders[it] = request.getHeader(it)
			}
			//Get cookies
			Map cookies = [:]
			request.getCookies().each{
				cookies[it.getName()] = it.getValue()
			}

			//Get data
			def data = [:]
			if (request.method == "POST" || request.method == "PUT" || request.method == "PATCH") {
				// Body lines are joined with no separator, and the parsed JSON can be a map or a
				// list.
				if (request.contentType?.startsWith("application/json")) {
					def reader = request.getReader()
					def buffer = new StringBuffer()
					def line = null
					while ((line = reader.readLine()) != null) {
						buffer.append(line)
					}
					data = (new JsonSlurper()).parseText(buffer.toString())
				} else if (request.contentType?.startsWith("multipart/form-data")) {
					// These attributes must be set before request.parts is first read; they cap
					// files and requests at 50 MB and spool parts under /tmp.
					request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement("/tmp", 50 * 1024 * 1024, 50 * 1024 * 1024, 0))
					request.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 50 * 1024 * 1024)
					request.parts.each { Part part ->
						if (part.size > 0) {
							// A part with a content type is kept as a file map of name and bytes;
							// other parts are read as text, and empty parts are dropped.
							if (part.getContentType()) {
								def fileContent = part.inputStream.bytes
								accumulateParam(data, part.name, [name: part.submittedFileName, data: fileContent])
							} else {
								part.inputStream.withReader { reader ->
									accumulateParam(data, part.name, reader.text)
								}
							}
						}
					}
				} else {
					// For other bodies, one value becomes a string, several become a list, and
					// none becomes "".
					def parameterMap = request.getParameterMap()
					parameterMap.each { String key, String... values ->
						if (values != null && values.length > 0) {
							data.put(key, (values.length == 1 ? values[0] : values.toList()))
						} else {
							data.put(key, "")
						}
					}
				}
			} else if (request.method == "GET" || request.method == "DELETE") {
				// Query parameters follow the same single, list or empty-string rule.
				def parameterMap = request.getParameterMap()
				parameterMap.each { String key, String... values ->
					if (values != null && values.length > 0) {
						data.put(key, (values.length == 1 ? values[0] : values.toList()))
					} else {
						data.put(key, "")
					}
				}
			}

			//Get or create the client
			def spaceport_uuid = request.getCookies()?.find{it.name == 'spaceport-uuid'}?.getValue()
			def client = null
			boolean issuedCookie = false
			// A missing cookie gets a new random uuid and a Set-Cookie header, marked Secure
			// unless Spaceport is in debug mode.
			if (!spaceport_uuid) {
				spaceport_uuid = UUID.randomUUID().toString()
				issuedCookie = true
				def newCookie = HttpRequestHandler.buildSessionCookieHeader(spaceport_uuid, spaceportCookieExpiration, !Spaceport.inDebugMode)
				response.addHeader("Set-Cookie", newCookie)
			} else {
				// An unknown cookie value yields no client, so a new one is made under that same
				// uuid below.
				client = Client.getClientByCookie(spaceport_uuid)
			}

			if (!client) {
				client = Client.getNewClient(spaceport_uuid)
				// A client behind a freshly issued cookie is only provisional
				if (issuedCookie) {
					// Only a cookie issued on this request marks the client provisional; an
					// unknown cookie sent back by the browser does not.
					client.markProvisional()
				}
			}

			// Expose the resolved spaceport-uuid to alert handlers via the standard cookies map
			if (!cookies.containsKey('spaceport-uuid')) {
				// This lets handlers see a newly issued uuid on the first request, before the
				// browser returns the cookie.
				cookies.put('spaceport-uuid', spaceport_uuid)
			}

			//Something to queue on
			context = new HttpContext(
				request: request,
				method: request.method,
				response: response,
				target: target,
				time: System.currentTimeMillis(),
				cookies: cookies,
				client: client,
				dock: client?.getDock(spaceport_uuid),
				data: data,
				
				contentType: "text/html;charset=utf-8",
				headers: requestHeaders,
				resultType: HttpResult
			)

			//Handle the request
			def called = Alerts.invokeAll(["on " + target + " hit", "on " + target + " " + request.method], context).called
			// Both alert names are tried, e.g. "on /home hit" and "on /home GET"; if neither has a
			// handler, the status becomes 404.
			if (!called)
				{
				Command.debug "No handlers. Setting to 404."
				response.setStatus(404)
			}
			
			// Runs on every request that gets here, 404s included.
			Alerts.invoke("on page hit", context)
			Command.println "Hit! " + target + ", sent " + response.getHeader('Content-Type') + "(${response.getStatus()}) in " + (System.currentTimeMillis() - context.time) + "ms"
		}
		catch (Exception e) {
			e.printStackTrace()
			// Failures become 500, then "on page hit" gets whatever context exists; its own errors
			// are swallowed so the log line still prints.
			response.setStatus(500)
			Command.debug "Trying ' on page hit' Alert for additional support."
			try{
				Alerts.invoke("on page hit", context)
			}catch(Exception err){
			}

			Command.println "Exception handled! " + target + ", sent " + response.getHeader('Content-Type') + "(${response.getStatus()})"
		}
		finally {
			if (operationId != null) {
				// Also runs after the early OPTIONS and 405 returns, which never started an
				// operation.
				Command.endOperation(operationId)
			}
		}
	}
}
