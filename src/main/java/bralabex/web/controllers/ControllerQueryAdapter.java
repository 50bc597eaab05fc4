/*
 * Abstract base with an empty preQuery, so subclasses override only what they need.
 */
package bralabex.web.controllers;

import javax.servlet.http.HttpServletRequest;

import bralabex.data.jpa.support.CriteriaQueryHelper;

public abstract class ControllerQueryAdapter implements ControllerQueryListener {

	@Override
	public void preQuery(HttpServletRequest request, CriteriaQueryHelper<?, ?> queryHelper) {
	}
}
