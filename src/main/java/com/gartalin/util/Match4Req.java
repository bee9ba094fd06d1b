/*
 * WorkThread calls matches on the queued or running request, passing the new one.
 */
package com.gartalin.util;

/**
 * A request that can tell whether another request asks for the same work, so that WorkThread does
 * not queue it twice.
 */
public interface Match4Req {

	boolean matches(WorkReq req);
}
