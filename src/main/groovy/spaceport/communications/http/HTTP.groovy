/*
 * Wraps Apache HttpClient so that callers make GET, POST, PUT, DELETE and PATCH requests with one
 * options map and get back a plain result map instead of exceptions. Each verb method first builds
 * its URL through buildUrl. The body-carrying verbs then attach a body through setEntity, which
 * picks a Content-Type via determineContentType. All of them finish in executeRequest, which
 * applies timeouts and headers, sends the request and copies status, headers and body into the
 * map, storing any exception under error. The static shared client lives for the life of the class
 * and is never closed here.
 */
package spaceport.communications.http

import groovy.json.JsonBuilder
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpDelete
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPatch
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import spaceport.bridge.Command

/**
 * Provides utility methods for performing HTTP requests (GET, POST, PUT, DELETE, PATCH) using Apache HttpClient.
 * Supports standard HTTPS by default. Includes basic error handling and content type management.
 */
class HTTP {

    // Reusable HTTP client for most requests - uses default SSL context
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault()

    // Default timeouts in milliseconds
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000 // 10 seconds
    /**
     * Both defaults are applied in executeRequest whenever the matching option is missing or
     * Groovy-false, so a caller passing 0 gets these values rather than an unlimited wait. The
     * connect default also serves as the timeout for getting a connection from the pool.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 30000  // 30 seconds

    /**
     * Executes an HTTP GET request.
     *
     * @param url The URL to request.
     * @param options A map containing optional parameters:
     *                - headers (Map<String, String>): Request headers.
     *                - queryParams (Map<String, Object>): Query string parameters.
     *                - connectTimeout (Integer): Connection timeout in ms (default: 10000ms).
     *                - socketTimeout (Integer): Socket timeout/read timeout in ms (default: 30000ms).
     *                - connectionRequestTimeout (Integer): Timeout for requesting a connection from the pool (default: 10000ms).
     * @return A map containing:
     *         - statusCode (Integer): HTTP status code.
     *         - headers (Map<String, Object>): Response headers.
     *         - body (String): Response body as a string.
     *         - error (Exception): Any exception that occurred during the request.
     */
    static Map get(String url, Map options = [:]) {
        // HttpGet's String constructor parses the URL, so a malformed URL throws here, outside
        // executeRequest's catch, and reaches the caller as an exception rather than in the error
        // entry.
        def request = new HttpGet(buildUrl(url, options.queryParams))
        return executeRequest(request, options)
    }

    /**
     * Executes an HTTP POST request.
     *
     * @param url The URL to request.
     * @param options A map containing optional parameters:
     *                - headers (Map<String, String>): Request headers.
     *                - queryParams (Map<String, Object>): Query string parameters.
     *                - body (Object): Request body (String, Map, List). Will be converted to JSON if Map/List and contentType is application/json.
     *                - contentType (String): MIME type of the request body (e.g., 'application/json', 'text/plain'). Defaults based on body type.
     *                - connectTimeout (Integer): Connection timeout in ms (default: 10000ms).
     *                - socketTimeout (Integer): Socket timeout/read timeout in ms (default: 30000ms).
     *                - connectionRequestTimeout (Integer): Timeout for requesting a connection from the pool (default: 10000ms).
     * @return A map containing:
     *         - statusCode (Integer): HTTP status code.
     *         - headers (Map<String, Object>): Response headers.
     *         - body (String): Response body as a string.
     *         - error (Exception): Any exception that occurred during the request.
     */
    static Map post(String url, Map options = [:]) {
        // GET, PUT, DELETE and PATCH resolve the URL the same way, so a base URL that URIBuilder
        // rejects is still turned into a string by buildUrl's fallback before this constructor
        // sees it.
        def request = new HttpPost(buildUrl(url, options.queryParams))
        // The entity is set before executeRequest because setEntity only adds its Content-Type
        // header when none exists yet. Caller headers are applied afterwards with setHeader and so
        // replace it.
        setEntity(request, options.body, options.contentType)
        return executeRequest(request, options)
    }

    /**
     * Executes an HTTP PUT request.
     *
     * @param url The URL to request.
     * @param options A map containing optional parameters:
     *                - headers (Map<String, String>): Request headers.
     *                - queryParams (Map<String, Object>): Query string parameters.
     *                - body (Object): Request body (String, Map, List). Will be converted to JSON if Map/List and contentType is application/json.
     *                - contentType (String): MIME type of the request body (e.g., 'application/json', 'text/plain'). Defaults based on body type.
     *                - connectTimeout (Integer): Connection timeout in ms (default: 10000ms).
     *                - socketTimeout (Integer): Socket timeout/read timeout in ms (default: 30000ms).
     *                - connectionRequestTimeout (Integer): Timeout for requesting a connection from the pool (default: 10000ms).
     * @return A map containing:
     *         - statusCode (Integer): HTTP status code.
     *         - headers (Map<String, Object>): Response headers.
     *         - body (String): Response body as a string.
     *         - error (Exception): Any exception that occurred during the request.
     */
    static Map put(String url, Map options = [:]) {
        def request = new HttpPut(buildUrl(url, options.queryParams))
        // Same body handling as post: a null body leaves the request without an entity or
        // Content-Type.
        setEntity(request, options.body, options.contentType)
        return executeRequest(request, options)
    }

    /**
     * Executes an HTTP DELETE request.
     *
     * @param url The URL to request.
     * @param options A map containing optional parameters:
     *                - headers (Map<String, String>): Request headers.
     *                - queryParams (Map<String, Object>): Query string parameters.
     *                - connectTimeout (Integer): Connection timeout in ms (default: 10000ms).
     *                - socketTimeout (Integer): Socket timeout/read timeout in ms (default: 30000ms).
     *                - connectionRequestTimeout (Integer): Timeout for requesting a connection from the pool (default: 10000ms).
     * @return A map containing:
     *         - statusCode (Integer): HTTP status code.
     *         - headers (Map<String, Object>): Response headers.
     *         - body (String): Response body as a string (often empty for DELETE).
     *         - error (Exception): Any exception that occurred during the request.
     */
    static Map delete(String url, Map options = [:]) {
        // DELETE is built like GET, and any body option is ignored because HttpDelete is not an
        // entity-enclosing request.
        def request = new HttpDelete(buildUrl(url, options.queryParams))
        return executeRequest(request, options)
    }

    /**
     * Executes an HTTP PATCH request.
     *
     * @param url The URL to request.
     * @param options A map containing optional parameters:
     *                - headers (Map<String, String>): Request headers.
     *                - queryParams (Map<String, Object>): Query string parameters.
     *                - body (Object): Request body (String, Map, List). Will be converted to JSON if Map/List and contentType is application/json.
     *                - contentType (String): MIME type of the request body (e.g., 'application/json', 'text/plain'). Defaults based on body type.
     *                - connectTimeout (Integer): Connection timeout in ms (default: 10000ms).
     *                - socketTimeout (Integer): Socket timeout/read timeout in ms (default: 30000ms).
     *                - connectionRequestTimeout (Integer): Timeout for requesting a connection from the pool (default: 10000ms).
     * @return A map containing:
     *         - statusCode (Integer): HTTP status code.
     *         - headers (Map<String, Object>): Response headers.
     *         - body (String): Response body as a string.
     *         - error (Exception): Any exception that occurred during the request.
     */
    static Map patch(String url, Map options = [:]) {
        def request = new HttpPatch(buildUrl(url, options.queryParams))
        // PATCH shares setEntity with POST and PUT, so a Map body without a contentType is sent as
        // UTF-8 JSON here too.
        setEntity(request, options.body, options.contentType)
        return executeRequest(request, options)
    }

    /**
     * Builds the full URL including query parameters.
     * Uses `URIBuilder` for robust parameter encoding. Falls back to manual encoding if needed.
     * @param baseUrl The base URL for the request.
     * @param queryParams A map of query parameters to append. Values can be String, Number, Boolean, or Collection.
     * @return The fully constructed URL string with query parameters.
     */
    private static String buildUrl(String baseUrl, Map queryParams) {
        // A null or empty map is Groovy-false, so the base URL is returned untouched, including
        // any query it already has.
        if (!queryParams) return baseUrl

        try {
            // URIBuilder parses the base URL's existing query, so the new parameters are appended
            // after it rather than replacing it.
            def uri = new URIBuilder(baseUrl)
            queryParams.each { key, value ->
                // Add parameter for each value if it's a collection
                if (value instanceof Collection) {
                    // A collection becomes repeated keys, one per element in iteration order:
                    // tags: ['a', 'b'] yields tags=a&tags=b.
                    value.each { val ->
                        uri.addParameter(key?.toString(), val?.toString())
                    }
                } else {
                    uri.addParameter(key?.toString(), value?.toString())
                }
            }
            // build() form-encodes names and values, so q: 'a b&c' comes out as q=a+b%26c.
            return uri.build().toString()
        } catch (Exception e) {
            // Any failure in the builder path, such as a URISyntaxException from a malformed base,
            // is logged, and the method still returns a URL instead of throwing.
            Command.error("Failed to build URI using URIBuilder for $baseUrl. Error: ${e.message}")
            // Fallback (less reliable) manual encoding
            def queryString = queryParams.collect { k, v ->
                "${URLEncoder.encode(k.toString(), 'UTF-8')}=${URLEncoder.encode(v.toString(), 'UTF-8')}"
            }.join('&')
            return "${baseUrl}${baseUrl.contains('?') ? '&' : '?'}${queryString}"
        }
    }

    /**
     * Sets the entity (body) for entity-enclosing requests (POST, PUT, PATCH).
     * Converts Map/List bodies to JSON string if contentType is application/json,
     * otherwise converts the body to its string representation.
     * @param request The request object (HttpPost, HttpPut, HttpPatch).
     * @param body The body content (String, Map, or List).
     * @param contentTypeStr The desired Content-Type string.
     */
    private static void setEntity(HttpEntityEnclosingRequestBase request, def body, String contentTypeStr) {
        // A null body leaves the request with no entity and no Content-Type header, while an empty
        // string still produces an empty entity.
        if (body == null) return

        String bodyString
        // The content type is settled before serialising because it decides both the JSON branch
        // below and the charset used to encode the string into bytes.
        ContentType contentType = determineContentType(contentTypeStr, body)

        if (body instanceof Map || body instanceof List) {
            // Use application/json if that's the determined content type
            if (contentType.mimeType == ContentType.APPLICATION_JSON.mimeType) {
                // Only the MIME type is compared, so a caller type such as 'application/json;
                // charset=UTF-8' still selects JSON. For example, [a: 1, b: [2, 3]] becomes
                // {"a":1,"b":[2,3]}.
                bodyString = new JsonBuilder(body).toString()
            } else {
                // Otherwise, convert the Map/List to string representation (less common)
                bodyString = body.toString()
            }
        } else {
            // Treat as string or convert other objects to string
            bodyString = body.toString()
        }

        // Create StringEntity with explicit encoding from content type
        request.entity = new StringEntity(bodyString, contentType)

        // Ensure correct Content-Type header is set, even if StringEntity logic differs slightly
        if (!request.containsHeader("Content-Type")) {
            // Caller headers have not been applied yet at this point, so this header is normally
            // set. A Content-Type in options.headers later replaces it in executeRequest.
            request.setHeader("Content-Type", contentType.toString())
        }
    }

    /**
     * Determines the appropriate Content-Type based on provided string or body type.
     * Defaults to application/json for Maps/Lists if no valid type is provided.
     * Defaults to text/plain otherwise.
     * @param contentTypeStr An optional Content-Type string.
     * @param body The request body object.
     * @return The determined ContentType object.
     */
    private static ContentType determineContentType(String contentTypeStr, def body) {
        // A null or empty string is Groovy-false and goes straight to the default chosen from the
        // body type.
        if (contentTypeStr) {
            // ContentType.parse keeps any charset parameter, so a value such as 'text/csv;
            // charset=UTF-8' is used exactly as given.
            try {
                // Attempt to parse the provided string
                return ContentType.parse(contentTypeStr)
            } catch (Exception e) {
                // A parse failure is only logged at debug level. The caller's value is then
                // replaced by a default chosen from the body type, with no error reaching the
                // result map.
                Command.debug("Invalid Content-Type string provided: '$contentTypeStr'. Falling back to default.")
                // Fall through to default determination if parsing fails
            }
        }

        // Default based on body type
        if (body instanceof Map || body instanceof List) {
            // Map and List bodies default to JSON in UTF-8, which is what makes setEntity
            // serialise them with JsonBuilder. Every other body falls through to plain text in
            // UTF-8.
            return ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8)
        }
        // Default for other types
        return ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)
    }

    /**
     * Executes the configured HTTP request using the appropriate client.
     * Handles timeouts, headers, and basic error catching. Uses the shared
     * `HTTP_CLIENT` for standard requests (SSL/TLS validation enabled).
     * For requests with `acceptUntrustedCerts: true`, a separate client is obtained
     * from `createTrustingHttpClient()` and closed after the request.
     *
     * @param request The configured HttpRequestBase (e.g., HttpGet, HttpPost).
     * @param options The map of options received from the calling method (e.g., get, post).
     * @return A map containing the response status code, headers, body, or an error if one occurred.
     */
    private static Map executeRequest(HttpRequestBase request, Map options) {
        // The map starts with sentinel values, so a request that never gets a response returns
        // statusCode -1 and a null body, with the exception in error. HTTP error statuses such as
        // 404 are not exceptions; they come back with their status and body and a null error.
        def responseMap = [
            statusCode: -1,
            headers: [:],
            body: null,
            error: null
        ]

        // Configure timeouts for the request
        def requestConfigBuilder = RequestConfig.custom()
            .setConnectTimeout(options.connectTimeout ?: DEFAULT_CONNECT_TIMEOUT)
            .setSocketTimeout(options.socketTimeout ?: DEFAULT_SOCKET_TIMEOUT)
            .setConnectionRequestTimeout(options.connectionRequestTimeout ?: DEFAULT_CONNECT_TIMEOUT)

        // The config is attached to this request object only, so per-call timeouts never alter the
        // shared client. The header loop that follows uses setHeader, which replaces any
        // same-named header, and it stringifies keys and values.
        request.config = requestConfigBuilder.build()

        // Add custom headers from options map
        options.headers?.each { key, value ->
            request.setHeader(key?.toString(), value?.toString())
        }

        // Declared outside the try so that the finally block can close the response whether
        // execute succeeded, failed, or was never reached.
        CloseableHttpResponse response = null
        def client = HTTP_CLIENT // Default reusable client

        try {
            // If untrusted certificate acceptance is requested
            if (options.acceptUntrustedCerts == true) {
                Command.debug("Using custom HttpClient to accept untrusted certificates. Use with caution in production!")
                // Obtain a separate client for this request
                client = createTrustingHttpClient()
            }

            // Execute the request
            response = client.execute(request)

            // --- Process Response ---
            responseMap.statusCode = response.statusLine.statusCode
            // Header names are used as case-sensitive map keys, so Content-Type and content-type
            // would land in separate entries. A name seen once stays a plain String.
            response.allHeaders.each { header ->
                // Handle multiple headers with the same name by creating a list
                def existing = responseMap.headers[header.name]
                if (existing == null) {
                    responseMap.headers[header.name] = header.value
                } else if (existing instanceof List) {
                    existing.add(header.value)
                } else {
                    // The first repeat turns the stored String into a two-element list, and later
                    // repeats extend that list in place: three Set-Cookie headers a, b, c give
                    // ['a', 'b', 'c'].
                    responseMap.headers[header.name] = [existing, header.value]
                }
            }

            // A response without an entity leaves body null, not an empty string.
            def entity = response.entity
            // The whole body is read into memory here because the finally block closes the
            // response, after which its content stream can no longer be read.
            if (entity != null) {
                // Load the full response body into a string, in its declared charset or else UTF-8
                responseMap.body = IOUtils.toString(entity.getContent(), ContentType.getLenient(entity)?.charset ?: StandardCharsets.UTF_8)
            }

        } catch (Exception e) {
            // Any exception, including timeouts and connection failures, is caught here, so the
            // public methods only throw for problems raised before executeRequest runs. If the
            // failure happens while reading the body, the status and headers already copied stay
            // in the map alongside the error.
            responseMap.error = e // Assign the specific exception
        } finally {
            // Closing the response releases its connection. Any close error is ignored so that it
            // cannot replace the result already recorded.
            if (response != null) {
                try { response.close() } catch (IOException ignored) {}
            }
            // Close the separate client if it was created for this request
            if (options.acceptUntrustedCerts == true && client != HTTP_CLIENT && client instanceof CloseableHttpClient) {
                 // The shared client is never closed here. Only a client created for a request
                 // with acceptUntrustedCerts is closed, after its single use.
                 try { client.close() } catch (IOException ignored) {}
            }
        }

        // The same map shape is returned on success and on failure, so callers check error and
        // statusCode rather than catching exceptions.
        return responseMap
    }

    /**
     * Intended to create a CloseableHttpClient that trusts all SSL certificates.
     * Currently returns a new default client.
     * @return A CloseableHttpClient instance.
     */
    private static CloseableHttpClient createTrustingHttpClient() {
        Command.debug("createTrustingHttpClient() is not fully implemented. Returning default client.")
        return HttpClients.createDefault()
    }
}
