/*
 * Sends GET, multipart POST and JSON POST requests with Apache HttpClient and returns the response
 * body as a string. Each method builds a new default client, runs the request, reads the body in its
 * declared charset or else UTF-8, consumes the entity, then closes the response and the client in a
 * finally block. Any exception while running the request or reading the body is printed and makes
 * the method return null instead of throwing.
 */
package spaceport.communications.http

import groovy.json.JsonBuilder
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils
import org.apache.http.HttpEntity
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.entity.mime.MultipartEntity
import org.apache.http.entity.mime.content.StringBody
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils
import org.eclipse.jetty.util.URIUtil

/**
 * Used for creating client requests as plain objects
 *
 */
@Deprecated
class HttpRequestCreator {

    static String get(String url, Map options = null) {

        // The path is encoded only when the 'encode' option is exactly true; other truthy values
        // leave the URL as given.
        if (options?.get('encode') == true) {
            url = URIUtil.encodePath(url)
        }

        CloseableHttpClient httpClient = HttpClients.createDefault()
        HttpGet httpGet = new HttpGet(url)
        if (options?.get('cookie') != null) {
            // The 'cookie' option holds the value only; it is sent as the AuthSession cookie.
            httpGet.setHeader("Cookie", "AuthSession=" + options?.get('cookie'))
        }

        CloseableHttpResponse response = null
        def returned = ''
        try {

            response = httpClient.execute(httpGet)

            HttpEntity en = response.getEntity()
            returned = IOUtils.toString(en.getContent(), ContentType.getLenient(en)?.charset ?: StandardCharsets.UTF_8)
            EntityUtils.consume(en)

        } catch (Exception e) {

            e.printStackTrace()
            return null

        } finally {
            // This runs on success and on the early null return; if close fails, the error is only
            // printed and the result already chosen is still returned.
            if (response != null) try {
                response.close()
            } catch (IOException e) {
                e.printStackTrace()
            }
            try { httpClient.close() } catch (IOException e) { e.printStackTrace() }
        }

        return returned

    }


    static String post(String url, String body, Map params) {

        // Unlike get, the path is always encoded here; a query string after '?' is kept as given.
        url = url.replaceFirst(~/^[^?]*/) { String path -> URIUtil.encodePath(path) }

        CloseableHttpClient httpClient = HttpClients.createDefault()
        HttpPost httpPost = new HttpPost(url)

        CloseableHttpResponse response = null

        MultipartEntity req_entity = new MultipartEntity()

        // params must not be null; each entry becomes one form part named by its key.
        for (entry in params.entrySet()) {
            req_entity.addPart(entry.key, new StringBody(entry.value, ContentType.create('text/plain', 'UTF-8')))
        }

        httpPost.setEntity(req_entity)

        def returned = ''
        try {

            response = httpClient.execute(httpPost)

            HttpEntity en = response.getEntity()
            returned = IOUtils.toString(en.getContent(), ContentType.getLenient(en)?.charset ?: StandardCharsets.UTF_8)
            EntityUtils.consume(en)

            // The status code is only logged, so a non-2xx response body is still returned as a
            // normal result.
            println "POST [${response.getStatusLine().statusCode}] -> ${url}"

        } catch (Exception e) {
            e.printStackTrace()
            return null

        } finally {
            if (response != null) try {
                response.close()
            } catch (IOException e) {
                e.printStackTrace()
            }
            try { httpClient.close() } catch (IOException e) { e.printStackTrace() }
        }

        return returned

    }


    static String postJSON(String url, Map params) {

        url = url.replaceFirst(~/^[^?]*/) { String path -> URIUtil.encodePath(path) }

        CloseableHttpClient httpClient = HttpClients.createDefault()
        HttpPost httpPost = new HttpPost(url)

        CloseableHttpResponse response = null

        // The map is sent as pretty-printed JSON, and the header below marks the body as JSON.
        httpPost.setEntity(new StringEntity(new JsonBuilder(params).toPrettyString()))
        httpPost.setHeader('Content-Type', 'application/json')

        def returned = ''
        try {

            response = httpClient.execute(httpPost)

            HttpEntity en = response.getEntity()
            returned = IOUtils.toString(en.getContent(), ContentType.getLenient(en)?.charset ?: StandardCharsets.UTF_8)
            EntityUtils.consume(en)

            println "POST JSON [${response.getStatusLine().statusCode}] -> ${url}"

        } catch (Exception e) {
            e.printStackTrace()
            return null

        } finally {
            if (response != null) try {
                response.close()
            } catch (IOException e) {
                e.printStackTrace()
            }
            try { httpClient.close() } catch (IOException e) { e.printStackTrace() }
        }

        return returned

    }


}
