/*
 * Starts a workflow instance for each entity whose id appears in the ids string, in a configured
 * start state and optionally with an initial event, and counts the outcomes. handle splits the
 * ids, builds one executor and one reusable action, and for each id that resolves to an entity
 * sets it as the action's context and runs the action through the service in
 * doStartWorkflowInstance. Unlike the task handlers, the action's context here is the workflow
 * instance itself, not a task. Success and failure counts sit at indexes 0 and 1 of a two-slot
 * array and go to the ActionResult after the loop.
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
public class BatchStartWorkflowInstanceHandler<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
		extends BatchActionAdapter {

	protected static Logger logger = LoggerFactory.getLogger(BatchStartWorkflowInstanceHandler.class);

	protected final Class<Wfi> workflowInstClass;
	protected final Class<Wft> workflowTaskClass;
	protected final String startState; // 开始状态
	/**
	 * Empty values are normalized to null in the constructor, so run chooses the overload using
	 * only a null check.
	 */
	protected final String event; // 要触发的事件名（若不为空将作为startWorkflowInstance的第三个参数传入
	
	public BatchStartWorkflowInstanceHandler(Class<Wfi> workflowInstClass, Class<Wft> workflowTaskClass, String startState, String event) {
		this.workflowInstClass = workflowInstClass;
		this.workflowTaskClass = workflowTaskClass;
		this.startState = startState;
		// For example, an event of "" becomes null, and run then calls
		// startWorkflowInstance(context, startState) with two arguments, while "submit" would be
		// passed as the third argument.
		this.event = (ZStringUtils.isEmpty(event)) ? null : event;
	}
	
	@Override
	public void handle(final HttpServletRequest request, 
			ActionResult actionResult, 
			CommonService service,
			Class<?> entityClass, String ids) {
		String[] idArray = ZStringUtils.split(ids);
		// A null or empty id list returns at once; no executor is built and the result counts are
		// left unset.
		if (idArray == null || idArray.length == 0) {
			return;
		}

		final WorkflowExecutor<Wfi,Wft> executor = this.createExecutor(service);
		// One action is shared across all ids; its context is replaced before each run, and run
		// reads it together with startState and event at call time.
		RecyclableServiceAction<Wfi> action = new RecyclableServiceAction<Wfi>() {
			@Override
			public void run(ServiceRequirement requirement) {
				if (event != null) {
					executor.startWorkflowInstance(context, startState, event);
				} else {
					executor.startWorkflowInstance(context, startState);
				}
			}
		};

		int[] resultCounts = new int[2];
		CommonDao dao = service.getRequirement().getDao();
		for (String id : idArray) {
			// The cast to the instance type is unchecked under erasure; a null from findEntity
			// skips the id, and findEntity is handed the counters too.
			action.context = (Wfi)findEntity(actionResult, service, dao, entityClass, id, resultCounts);
			if (action.context == null) {
				continue;
			}

			this.doStartWorkflowInstance(resultCounts, actionResult, service, executor, action.context, action);
		}

		setResultCounts(actionResult, resultCounts);
	}
	
	/**
	 * Obtains the WorkflowEngineFactory bean and builds an engine for both classes, even though
	 * only the instance is passed to the executor.
	 */
	protected WorkflowExecutor<Wfi,Wft> createExecutor(CommonService service) {
		WorkflowEngineFactory wfef = service.getRequirement().getApplicationContext().getBean(WorkflowEngineFactory.class);
		return wfef.buildEngine(workflowInstClass, workflowTaskClass).createExecutor();
	}

	protected void doStartWorkflowInstance(int[] resultCounts, ActionResult actionResult, 
			CommonService service, WorkflowExecutor<Wfi,Wft> executor, 
			Wfi wfi, ServiceAction action) {
		// The instance parameter is used only for onFailure, because the action already holds it
		// as its context.
		try {
			service.run(action);
			
			// Reached only when service.run did not throw, so index 0 counts the instances that
			// started.
			resultCounts[0]++;
		} 
		catch (Exception e) {
			resultCounts[1]++; // failure

			onFailure(actionResult, service, (UuidEntity)wfi, e);
		}
	}
}
