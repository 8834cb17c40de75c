/*
 * Stand-in for the host platform's scheduled task base (not part of this module): the scheduler
 * calls execute with the request context and the task's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException;
}
