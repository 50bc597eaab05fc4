/*
 * Recalls each workflow task named in the ids string and tallies successes and failures. handle
 * splits the ids, creates a single executor and a single reusable action whose run calls
 * recallTask on the executor, and then walks the ids. Each found entity becomes the action's
 * context before recallTask runs the action through the service. The counters are a two-slot
 * array, with success at index 0 and failure at index 1, and they are stored on the ActionResult
 * after every id is processed.
 */
package bralabex.web.controllers.support;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.WorkflowEngineFactory;
import bralabex.bpm.exec.WorkflowExecutor;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.web.service.CommonService;
import bralabex.web.service.ServiceAction;
import bralabex.web.service.ServiceRequirement;
import bralabex.web.controllers.ActionResult;
import bralabex.web.service.RecyclableServiceAction;

/**
 * 
 * @param <Wfi> 业务流程类型
 * @param <Wft> 业务流程任务类型
 */
public class BatchRecallWorkflowTaskHandler<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
		extends BatchActionAdapter {

	protected static Logger logger = LoggerFactory.getLogger(BatchRecallWorkflowTaskHandler.class);

	protected final Class<Wfi> workflowInstClass;
	protected final Class<Wft> workflowTaskClass;
	
	public BatchRecallWorkflowTaskHandler(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass) {
		this.workflowInstClass = workflowInstClass;
		this.workflowTaskClass = workflowTaskClass;
	}
	
	@Override
	public void handle(final HttpServletRequest request, 
			ActionResult actionResult, 
			CommonService service,
			Class<?> entityClass, String ids) {
		String[] idArray = ZStringUtils.split(ids);
		// A null or empty split result ends the batch before any executor is created or any counts
		// are written.
		if (idArray == null || idArray.length == 0) {
			return;
		}

		final WorkflowExecutor<Wfi,Wft> executor = this.createExecutor(service);
		// The same action object handles every id; its context is overwritten per id and read only
		// when run executes, so the assignment in the loop must precede each recallTask call.
		RecyclableServiceAction<Wft> action = new RecyclableServiceAction<Wft>() {
			@Override
			public void run(ServiceRequirement requirement) {
				executor.recallTask(context);
			}
		};

		int[] resultCounts = new int[2];
		CommonDao dao = service.getRequirement().getDao();
		for (String id : idArray) {
			// The cast is unchecked because of erasure; ids for which findEntity returns null are
			// skipped, and findEntity is given the counters as well.
			action.context = (Wft)findEntity(actionResult, service, dao, entityClass, id, resultCounts);
			if (action.context == null) {
				continue;
			}

			this.recallTask(resultCounts, actionResult, service, executor, action.context, action);
		}

		setResultCounts(actionResult, resultCounts);
	}
	
	/**
	 * Fetches the WorkflowEngineFactory from the application context on every handle call and
	 * builds an engine for the stored instance and task classes.
	 */
	protected WorkflowExecutor<Wfi,Wft> createExecutor(CommonService service) {
		WorkflowEngineFactory wfef = service.getRequirement().getApplicationContext().getBean(WorkflowEngineFactory.class);
		return wfef.buildEngine(workflowInstClass, workflowTaskClass).createExecutor();
	}

	/**
	 * The method shares its name with the executor's recallTask but only wraps service.run; the
	 * executor call happens inside the action.
	 */
	protected void recallTask(int[] resultCounts, ActionResult actionResult, 
			CommonService service, WorkflowExecutor<Wfi,Wft> executor, 
			Wft task, ServiceAction action) {
		try {
			service.run(action);
			
			// Index 0 is incremented only when the service run completes without an exception;
			// otherwise index 1 is incremented and onFailure receives the task and the exception.
			resultCounts[0]++;
		} 
		catch (Exception e) {
			resultCounts[1]++; // failure

			onFailure(actionResult, service, (UuidEntity)task, e);
		}
	}
}
