/*
 * Marks a static method as a handler of the named alert; the method takes the alert's Result.
 */
package spaceport.computer.alerts

import java.lang.annotation.ElementType
import java.lang.annotation.Retention
import java.lang.annotation.RetentionPolicy
import java.lang.annotation.Target

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@interface Alert {
	String value()
}
