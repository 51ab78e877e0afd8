/*
 * Holds one HTTP exchange: the servlet request and response, plus the parsed method, target, time,
 * cookies, headers, data, dock and client, and reads data entries as lists.
 */
package spaceport.communications.http

import spaceport.computer.memory.virtual.Cargo
import spaceport.personnel.Client
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

/**
 * Special object for storing and carrying HTTP session - 
 * data about it and user who made request
 *
 */
class HttpContext {


	/**
	 * Standard Java Servlet's Request and Response
	 *
	 */
	HttpServletRequest request
	HttpServletResponse response
	
	/**
	 * Useful properties
	 * 
	 */
	String method
	String target	
	Long time
	Map cookies, headers, data
	Cargo dock
	Client client	
	
	String contentType
	Class resultType
	
	/**
	 * Gets list from key with given name
	 * *.data
	 * 
	 * If value was single it adds it to list with single item
	 * 
	 */
	List list(String name) {
		
		def value = data?.get(name)
		if (value==null) return []		
		
		// A single value such as data 'tag' = 'x' comes back as ['x']; a missing key or a null
		// data map gives an empty list.
		if (!(value instanceof List)) return [value]
				
		return value		
	}	
		
	
}
