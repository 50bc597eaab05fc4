/*
 * Callback that receives the request and a CriteriaQueryHelper. Its default body does nothing.
 */
package bralabex.web.controllers;

import javax.servlet.http.HttpServletRequest;

import bralabex.data.jpa.support.CriteriaQueryHelper;

public interface ControllerQueryListener {

	public default void preQuery(HttpServletRequest request, CriteriaQueryHelper<?, ?> queryHelper) {
	}
}
