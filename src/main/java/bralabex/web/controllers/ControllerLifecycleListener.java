/*
 * Callback interface through which controllers let an application hook into their steps. The hooks
 * cover resetting state on reload, registering property editors for form binding and for
 * one-to-many inline-editing wrappers, adding widget data before a view is shown, adjusting list
 * queries and their results, handling deletion and batch actions, and adding checks after default
 * validation but before saving.
 */
package bralabex.web.controllers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapper;
import org.springframework.web.bind.WebDataBinder;

import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;

/**
 * OneToManyInlineEditingUpdater calls the BeanWrapper overload of registerCustomEditors before it
 * registers the controller's MPropertyEditorTuple editors for the same one-to-many property. Both
 * sets of editors end up on the same wrapper.
 */
public interface ControllerLifecycleListener {

	/**
	 * Check if all rules including mandatory rules, uiOnly == true rules, block rules should be
	 * reset on reload(GET request) or not.
	 * 
	 * @param ctrller
	 * @return
	 */
	boolean resetStateOnReload(AbstractCtrller ctrller);
	
	/**
	 * @param ctrller
	 * @param binder
	 */
	void registerCustomEditors(AbstractCtrller ctrller, WebDataBinder binder);

	/**
	 * 
	 * @param ctrller
	 * @param oneToManyInfo
	 * @param beanWrapper
	 */
	void registerCustomEditors(AbstractCtrller ctrller, OneToManyInfo oneToManyInfo, BeanWrapper beanWrapper);
	
	/**
	 * Put some widget data in request context
	 * @param ctrller
	 * @param request
	 */
	void preShowView(AbstractCtrller ctrller, HttpServletRequest request);

	/**
	 * 
	 * @param ctrller
	 * @param query
	 */
	<T extends UuidEntity> void preListQuery(AbstractEntityViewCtrller<T> ctrller, ServletRequestQuery query);
	
	/**
	 * 
	 * @param ctrller
	 * @param request
	 * @param queryResult
	 */
	<T extends UuidEntity> void postListQuery(AbstractEntityViewCtrller<T> ctrller, HttpServletRequest request, QueryResult queryResult);
	
	/**
	 * 
	 * @param ctrller
	 * @param request
	 * @param entities
	 * @return null to delete, not null to do soft delete
	 */
	DeletionResult preDeleteEntitiesOnQuery(AbstractCtrller ctrller, HttpServletRequest request, List<?> entities);
	
	/**
	 * 
	 * @param ctrller
	 * @param request
	 * @param entityClass
	 * @param actionName
	 * @param defaultHandler
	 */
	void preDoBatchAction(AbstractCtrller ctrller, HttpServletRequest request, Class<?> entityClass, String actionName,
			BatchActionHandler defaultHandler);	

	/**
	 * Invoked after the default validation and before onSave. Could do some pre-save-validation for all 
	 * entities in rootEntity for change action and root entity in saveRootEntity mode. Of course, the rootEntity should
	 * be passed in. 
	 * 
	 * @param ctrller
	 * @param request
	 * @param rootEntity
	 * @param result
	 */
	<T extends UuidEntity> void postValidateRootEntityForSave(AbstractFormCtrller<T> ctrller, HttpServletRequest request, UuidEntity rootEntity,
			ActionResult result);
}
