/*
 * Keeps the @Alert handlers of registered classes and fires alerts by name. Each firing makes one
 * result of the context's resultType (else Result) and hands it to every handler of each name in
 * turn; exceptions from handlers reach the caller.
 */
package spaceport.computer

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import spaceport.computer.alerts.Alert
import spaceport.computer.alerts.results.Result

class Alerts {

	private static final Map<String, List<Method>> handlers = new ConcurrentHashMap<>()

	static void register(Class type) {
		type.declaredMethods.each { Method method ->
			def alert = method.getAnnotation(Alert)
			if (alert && Modifier.isStatic(method.modifiers))
				handlers.computeIfAbsent(alert.value()) { new CopyOnWriteArrayList<Method>() }.addIfAbsent(method)
		}
	}

	static Result invoke(String name, def context) {
		return invokeAll([name], context)
	}

	static Result invokeAll(List names, def context) {
		Class type = (context instanceof Map ? context.resultType : context?.hasProperty('resultType') ? context.resultType : null) ?: Result
		Result result = type.newInstance() as Result
		result.context = context
		names.each { name ->
			handlers.get(name as String)?.each { Method method ->
				result.called = true
				try {
					method.invoke(null, result)
				} catch (InvocationTargetException e) {
					throw e.cause
				}
			}
		}
		return result
	}
}
