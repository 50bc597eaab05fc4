package bralabex.web.controllers.support;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.web.service.CommonService;
import bralabex.web.controllers.ActionResult;
import bralabex.web.controllers.BatchActionHandler;

/**
 * <p>
 * Basic class of {@link BatchActionHandler}<br>
 * Its main responsibility is to perform exception handling. It is recommended to always call {@link #doHandle(HttpServletRequest, ActionResult, CommonService, UuidEntity)} within the object's method.<br>
 * The subclass only needs to implement its method: {@link #doHandle(HttpServletRequest, ActionResult, CommonService, UuidEntity)}
 * </p>
 *  
 */
public abstract class BatchActionAdapter implements BatchActionHandler {
	
	/**
	 * The logger is created for the runtime class, so log entries carry the subclass name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public void handle(HttpServletRequest request,ActionResult actionResult,CommonService service,Class<?> entityClass,String ids) {
		
		String[] idArray = ZStringUtils.split(ids);
		// Null or empty ids return without touching actionResult, so no counts are recorded.
		if ((idArray == null) || (idArray.length == 0)) {
			return;
		}
		
		// Index 0 counts successes and index 1 counts failures. The array is shared with
		// findEntity so lookup failures are counted too.
		int[] resultCounts = new int[2];
		CommonDao dao = service.getRequirement().getDao();
		for (String id : idArray) {
			UuidEntity entity = findEntity(actionResult,service,dao,entityClass,id,resultCounts);
			if (entity != null) {
				try {
					doHandle(request, actionResult, service, entity);
					// This only increments after doHandle returns, so a throwing entity is counted
					// once, as a failure.
					resultCounts[0]++;
				}catch(Exception exception) {
					resultCounts[1]++;
					onFailure(actionResult,service,entity,exception);
				}
			}
		}
		setResultCounts(actionResult, resultCounts);
		
	}
	
	/**
	 * Do not write the exception handling code here.<br>
	 * If this subclass is to handle it, overriding the method: {@link #doHandle(HttpServletRequest, ActionResult, CommonService, UuidEntity)}<br> 
	 * 
	 * @param request
	 * @param actionResult
	 * @param service
	 * @param entity
	 */
	protected void doHandle(HttpServletRequest request,ActionResult actionResult,CommonService service,UuidEntity entity) {
		
	}
	
	/**
	 * For ensuring that entity has been successfully obtained.
	 * 
	 * @param actionResult
	 * @param service
	 * @param dao
	 * @param entityClass
	 * @param id
	 * @param resultCounts
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected <T> T findEntity(ActionResult actionResult,CommonService service,CommonDao dao,Class<?> entityClass,String id,int[] resultCounts) {
		
		try {
			UuidEntity entity = (UuidEntity)dao.find(entityClass, id);
			// A missing entity and a failed lookup are each counted once and reported by id.
			// Either way the caller gets null and skips the id.
			if (entity == null) {
				resultCounts[1]++;
				onFailure(actionResult,service,id,null);
			}
			return (T)entity;
		}catch(Exception exception) {
			resultCounts[1]++;
			onFailure(actionResult,service,id,exception); 
			return null;
		}
		
	}
	
	/**
	 * Default log output style, you can override according to your own needs
	 * 
	 * @param actionResult
	 * @param service
	 * @param entity
	 * @param exception
	 */
	protected void onFailure(ActionResult actionResult,CommonService service,UuidEntity entity,Exception exception) {
		
		// Any single failure marks the whole result unsuccessful.
		actionResult.setSuccess(false);
		actionResult.addFailure(new ActionResult.RecordFailure(entity,exception));
		if (logger.isErrorEnabled()) {
			logger.error(new StringBuilder("failed to process entity : ").append(entity).toString(), exception);
		}
	}
	
	/**
	 * Default log output style, you can override according to your own needs
	 * 
	 * @param actionResult
	 * @param service
	 * @param id
	 * @param exceptionOrMsg
	 */
	protected void onFailure(ActionResult actionResult,CommonService service,String id,Object exceptionOrMsg) {
		
		if (exceptionOrMsg == null) {
			// A null cause means the entity was not found, so a not-found message is built for it.
			exceptionOrMsg = ZStringUtils.sb(60).append('[').append(id).append("] 对应的数据已不存在").toString();
		}
		
		actionResult.setSuccess(false);
		actionResult.addFailure(new ActionResult.RecordFailure(id,exceptionOrMsg));
		if (logger.isErrorEnabled()) {
			if (exceptionOrMsg instanceof Throwable) {
				logger.error(new StringBuilder("failed to find entity with id: ").append(id).toString(), (Throwable)exceptionOrMsg);
			}else {
				logger.error(exceptionOrMsg.toString());
			}
		}
	}
	
	/**
	 * @param actionResult
	 * @param resultCounts
	 */
	protected void setResultCounts(ActionResult actionResult,int[] resultCounts) {
		// The counts are exposed both as attributes and as batch numbers.
		actionResult.ensureAttributes().put("success", resultCounts[0]);
		actionResult.ensureAttributes().put("failure", resultCounts[1]);
		actionResult.setBatchSuccessNum(resultCounts[0]);
		actionResult.setBatchFailureNum(resultCounts[1]);
		// The success flag is only ever cleared here, never set to true.
		if (resultCounts[1] > 0) {
			actionResult.setSuccess(false);
		}
	}

}
