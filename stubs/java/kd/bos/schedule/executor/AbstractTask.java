/*
 * Stand-in for the platform's scheduled-task base: the scheduler (here the example or a test)
 * calls execute with the request context and the task's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

	public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
