/*
 * Gives ControllerLifecycleListener a do-nothing implementation of each callback shown, so a
 * listener can extend it and override only the hooks it needs. The void hooks have empty bodies,
 * resetStateOnReload answers false, and preDeleteEntitiesOnQuery answers null. Nothing in the
 * adapter keeps state, so each callback can be called in any order and any number of times.
 */
package bralabex.web.controllers.support;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapper;
import org.springframework.web.bind.WebDataBinder;

import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.web.controllers.AbstractCtrller;
import bralabex.web.controllers.AbstractEntityViewCtrller;
import bralabex.web.controllers.AbstractFormCtrller;
import bralabex.web.controllers.ActionResult;
import bralabex.web.controllers.BatchActionHandler;
import bralabex.web.controllers.ControllerLifecycleListener;
import bralabex.web.controllers.DeletionResult;
import bralabex.web.controllers.QueryResult;
import bralabex.web.controllers.ServletRequestQuery;

public abstract class ControllerLifecycleAdapter implements ControllerLifecycleListener {

	@Override
	public boolean resetStateOnReload(AbstractCtrller instance) {
		// Returns false, so the default listener does not ask for state to be reset on reload.
		return false;
	}
	
	@Override
	public void registerCustomEditors(AbstractCtrller instance, WebDataBinder binder) {
		// EMPTY IMPL
	}

	@Override
	public void registerCustomEditors(AbstractCtrller instance, OneToManyInfo relInfo, BeanWrapper bw) {
		// EMPTY IMPL
	}

	@Override
	public void preShowView(AbstractCtrller instance, HttpServletRequest request) {
		// EMPTY IMPL
	}

	@Override
	public <T extends UuidEntity> void preListQuery(AbstractEntityViewCtrller<T> instance, ServletRequestQuery requestQuery) {
		// EMPTY IMPL
	}

	@Override
	public <T extends UuidEntity> void postListQuery(AbstractEntityViewCtrller<T> instance,
			HttpServletRequest request, QueryResult result) {
		// EMPTY IMPL
	}

	@Override
	public DeletionResult preDeleteEntitiesOnQuery(AbstractCtrller instance, HttpServletRequest request, 
			List<?> entitiesToDelete) {
		// Returns null rather than a DeletionResult; a subclass must override this to supply one.
		return null;
	}

	@Override
	public void preDoBatchAction(AbstractCtrller instance, HttpServletRequest request, Class<?> entityClass, 
			String ids, BatchActionHandler batchActionHandler) {
		// EMPTY IMPL
	}
	
	@Override
	public <T extends UuidEntity> void postValidateRootEntityForSave(AbstractFormCtrller<T> instance, 
			HttpServletRequest request, UuidEntity rootEntity, ActionResult actionResult) {
		// EMPTY IMPL
	}
}
