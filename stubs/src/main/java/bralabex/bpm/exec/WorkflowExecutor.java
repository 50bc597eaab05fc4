/*
 * Stand-in for the maker's workflow engine, bralabex.bpm.exec.WorkflowExecutor (the bpm module cannot be had, and a
 * workflow engine is not rebuilt): a plain in-memory/JPA stand-in that lets the project's code run.
 */
package bralabex.bpm.exec;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.core.util.ZReflectionUtils;
import bralabex.data.jpa.CommonDao;

/**
 * Starts instances and handles and recalls their tasks. No workflow definitions: a start makes
 * one unhandled task in the start state; handling marks a task handled with its raised event.
 */
public class WorkflowExecutor<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> {

	private final CommonDao dao;

	private final Class<Wft> workflowTaskClass;

	public WorkflowExecutor(CommonDao dao, Class<Wft> workflowTaskClass) {
		this.dao = dao;
		this.workflowTaskClass = workflowTaskClass;
	}

	/**
	 * @return the first task, unhandled, in the start state
	 */
	public Wft startWorkflowInstance(Wfi wfi, String startState) {
		wfi.setStateName(startState);
		wfi.setInProgress(Boolean.TRUE);
		Wfi instance = dao.persistOrMerge(wfi);
		Wft task = ZReflectionUtils.newInstance(workflowTaskClass);
		task.setWorkflowInstance(instance);
		task.setStateName(startState);
		task.setHandled(Boolean.FALSE);
		dao.persist(task);
		return task;
	}

	/**
	 * Starts the instance and handles its first task with the event.
	 */
	public Wft startWorkflowInstance(Wfi wfi, String startState, String event) {
		Wft task = startWorkflowInstance(wfi, startState);
		task.setRaisedEventName(event);
		return handleTask(task);
	}

	/**
	 * Marks the task handled; its raised event is set by the caller.
	 */
	public Wft handleTask(Wft task) {
		if (Boolean.TRUE.equals(task.getHandled())) {
			throw new IllegalStateException("task " + task.getId() + " has been handled");
		}
		task.setHandled(Boolean.TRUE);
		return dao.merge(task);
	}

	/**
	 * Makes a handled task unhandled again.
	 */
	public Wft recallTask(Wft task) {
		if (!Boolean.TRUE.equals(task.getHandled())) {
			throw new IllegalStateException("task " + task.getId() + " is not handled yet");
		}
		task.setHandled(Boolean.FALSE);
		task.setRaisedEventName(null);
		return dao.merge(task);
	}
}
