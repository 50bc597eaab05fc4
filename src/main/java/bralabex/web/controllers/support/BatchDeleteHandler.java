package bralabex.web.controllers.support;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.bpm.domain.WorkflowTask;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.VersionAware;
import bralabex.data.jpa.CommonDao;
import bralabex.web.service.CommonService;
import bralabex.web.service.ServiceRequirement;
import bralabex.data.util.ZDataUtils;
import bralabex.web.controllers.ActionResult;
import bralabex.web.service.RecyclableServiceAction;

/**
 * Deletes entities by id, either one by one or with a single batch statement.
 */
public class BatchDeleteHandler extends BatchActionAdapter {
	
	/**
	 * This static field hides the inherited logger only within this class. The inherited onFailure
	 * still logs through the instance logger.
	 */
	protected static Logger logger = LoggerFactory.getLogger(BatchDeleteHandler.class);
	
	/**
	 * The no-arg constructor passes false, so both INSTANCE and NON_BATCH_INSTANCE delete one by
	 * one.
	 */
	public static final BatchDeleteHandler INSTANCE = new BatchDeleteHandler();
	public static final BatchDeleteHandler NON_BATCH_INSTANCE = new BatchDeleteHandler(false);
	
	private final boolean deleteInBatch;
	
	public BatchDeleteHandler() {
		this(false);
	}
	
	public BatchDeleteHandler(boolean deleteInBatch) {
		this.deleteInBatch = deleteInBatch;
	}
	
	@Override
	public void handle(HttpServletRequest request,ActionResult actionResult,CommonService service,Class<?> entityClass,String ids) {
		
		String[] idArray = ZStringUtils.split(ids);
		if ((idArray == null) || (idArray.length == 0)) {
			return;
		}
		
		if (! deleteInBatch) {  // deletes one by one
			doNormalRemove(request,actionResult,service,entityClass,idArray);
			return;
		}
		
		// The batch path does no per-entity lookup, checks or counting. It records nothing on
		// actionResult and does not remove workflow instances.
		if (SoftDeletable.class.isAssignableFrom(entityClass)) {
			updateSoftDeletableEntities(service, entityClass, idArray);
		}else {
			service.deleteInBatchByIds(entityClass, idArray);
		}

	}

	/**
	 * Marks the entities as deleted with a single update statement.
	 * 
	 * @param service
	 * @param entityClass
	 * @param idArray
	 */
	protected void updateSoftDeletableEntities(CommonService service,Class<?> entityClass,String[] idArray) {
		
		boolean versionAware = VersionAware.class.isAssignableFrom(entityClass);
		// Capacity is estimated as 64 characters plus 4 per id.
		String ql = new StringBuilder(64 + (idArray.length*4))
				.append("update ")
				.append(entityClass.getName())
				.append(" set deleted = true ")
				.append(versionAware ? " , version = version + 1 " : "")   // 当 SoftDeletable + VersionAware
				.append(" where id in ")
				.append(ZDataUtils.getParametersString4In(1, idArray.length))
				.toString();
		
		// The ids are bound as parameters, not concatenated. The Object[] cast spreads them as
		// varargs instead of passing one array argument.
		service.update(ql, (Object[]) idArray);
		
	}
	
	/**
	 * @param request
	 * @param actionResult
	 * @param service
	 * @param entityClass
	 * @param idArray
	 */
	protected void doNormalRemove(HttpServletRequest request,ActionResult actionResult,CommonService service,Class<?> entityClass,String[] idArray) {
		
		// one action instance is reused for every entity
		RecyclableServiceAction<UuidEntity> action = new RecyclableServiceAction<UuidEntity>() {
			
			@Override
			public void run(ServiceRequirement requirement) {
				// A WorkflowTask's workflow instance is removed in the same service run as the
				// task.
				requirement.getDao().smartRemove(context);
				if (context instanceof WorkflowTask) {
					requirement.getDao().smartRemove(((WorkflowTask)context).getWorkflowInstance());
				}
			}
			
		};
		
		int[] resultCounts = new int[2];
		CommonDao dao = service.getRequirement().getDao();
		for (String id : idArray) {
			UuidEntity entity = findEntity(actionResult,service,dao,entityClass,id,resultCounts);
			if (entity == null) {
				continue;
			}
			// The deprecated check runs first, then canDoNormalRemove2. By default both allow
			// removal.
			if (! canDoNormalRemove(request, actionResult, service, entity)) {
				// 报告不能删除的记录
				actionResult.addFailure(new ActionResult.RecordFailure(entity.getRecordName(),"不能删除"));
				resultCounts[1]++;
			}else {
				String failure = canDoNormalRemove2(request,actionResult,service,entity);
				if (failure != null) {
					// 报告不能删除的记录
					actionResult.addFailure(new ActionResult.RecordFailure(entity.getRecordName(),failure));
					resultCounts[1]++;
				}else {
					try{
						// The single action instance is retargeted before each run.
						action.context = entity;
						service.run(action);
						resultCounts[0]++;
					}catch(Exception exception) {  // catch exceptions
						resultCounts[1]++;
						onFailure(actionResult,service,entity,exception);
					}
				}
			}
		}
		setResultCounts(actionResult, resultCounts);

	}
	
	/**
	 * Returns whether the entity can be removed.
	 * 
	 * @param request
	 * @param actionResult
	 * @param service
	 * @param entity
	 * @return
	 */
	@Deprecated
	protected boolean canDoNormalRemove(HttpServletRequest request,ActionResult actionResult,CommonService service,Object entity) {
		
		return true;
		
	}
	
	/**
	 * @param request
	 * @param actionResult
	 * @param service
	 * @param entity
	 * @return the reason why the entity cannot be removed, or null if it can
	 */
	protected String canDoNormalRemove2(HttpServletRequest request,ActionResult actionResult,CommonService service,UuidEntity entity) {
		
		// Null means the entity may be removed. Any other value is reported as the reason for
		// refusal.
		return null;
	}

}
