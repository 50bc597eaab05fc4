/*
 * Fires one fixed workflow event on each task whose id appears in the ids string, and counts how
 * many succeed and how many fail. handle parses the ids, builds one executor and one reusable
 * service action, and then loops over the ids. For each id it looks up the entity, points the
 * action's context at it, and runs the action through the service via doHandleTask. The counts
 * live in a two-slot array, with successes at index 0 and failures at index 1, and are written to
 * the ActionResult once, after the loop.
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
public class BatchHandleWorkflowTaskHandler<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
		extends BatchActionAdapter {

	protected static Logger logger = LoggerFactory.getLogger(BatchHandleWorkflowTaskHandler.class);

	protected final Class<Wfi> workflowInstClass;
	protected final Class<Wft> workflowTaskClass;
	/**
	 * Raised on every task in the batch; it is stored as given, so whatever value is supplied here
	 * reaches setRaisedEventName unchanged.
	 */
	protected final String event; // 要触发的事件
	
	public BatchHandleWorkflowTaskHandler(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass, String event) {
		this.workflowInstClass = workflowInstClass;
		this.workflowTaskClass = workflowTaskClass;
		this.event = event;
	}
	
	@Override
	public void handle(final HttpServletRequest request, 
			ActionResult actionResult, 
			CommonService service,
			Class<?> entityClass, String ids) {
		String[] idArray = ZStringUtils.split(ids);
		// If ZStringUtils.split yields null or no ids, the method returns early: no executor is
		// built and setResultCounts is never called.
		if (idArray == null || idArray.length == 0) {
			return;
		}

		// One executor serves the whole batch rather than one per id.
		final WorkflowExecutor<Wfi,Wft> executor = this.createExecutor(service);
		// A single action instance is reused for every id; run reads the context field only when
		// service.run invokes it, so the loop must assign the context before each doHandleTask
		// call.
		RecyclableServiceAction<Wft> action = new RecyclableServiceAction<Wft>() {
			@Override
			public void run(ServiceRequirement requirement) {
				context.setRaisedEventName(event);
				executor.handleTask(context);
			}
		};

		int[] resultCounts = new int[2];
		CommonDao dao = service.getRequirement().getDao();
		for (String id : idArray) {
			// The cast is unchecked under erasure; findEntity also receives the counters, and a
			// null result skips the id without running the action.
			action.context = (Wft)findEntity(actionResult, service, dao, entityClass, id, resultCounts);
			if (action.context == null) {
				continue;
			}

			this.doHandleTask(resultCounts, actionResult, service, executor, action.context, action);
		}

		setResultCounts(actionResult, resultCounts);
	}
	
	/**
	 * Looks up the WorkflowEngineFactory bean on each handle call and builds an engine typed by
	 * the two stored classes; overriding this changes the executor handle passes to the action.
	 */
	protected WorkflowExecutor<Wfi,Wft> createExecutor(CommonService service) {
		WorkflowEngineFactory wfef = service.getRequirement().getApplicationContext().getBean(WorkflowEngineFactory.class);
		return wfef.buildEngine(workflowInstClass, workflowTaskClass).createExecutor();
	}

	protected void doHandleTask(int[] resultCounts, ActionResult actionResult, 
			CommonService service, WorkflowExecutor<Wfi,Wft> executor, 
			Wft task, ServiceAction action) {
		// The task parameter is used only for onFailure; the action already carries the same
		// entity as its context.
		try {
			service.run(action);

			// Counted as a success only when service.run returns without throwing; any Exception
			// goes to index 1 instead.
			resultCounts[0]++;
		} 
		catch (Exception e) {
			resultCounts[1]++; // failure

			onFailure(actionResult, service, (UuidEntity)task, e);
		}
	}
}
