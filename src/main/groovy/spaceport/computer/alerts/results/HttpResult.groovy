/*
 * The Result of an HTTP request's alerts; its context is the request's HttpContext.
 */
package spaceport.computer.alerts.results

class HttpResult extends Result {
}
