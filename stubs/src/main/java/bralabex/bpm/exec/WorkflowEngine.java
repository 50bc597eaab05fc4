/*
 * Stand-in for the maker's workflow engine, bralabex.bpm.exec.WorkflowEngine (the bpm module cannot be had, and a
 * workflow engine is not rebuilt): a plain in-memory/JPA stand-in that lets the project's code run.
 */
package bralabex.bpm.exec;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.jpa.CommonDao;

/**
 * The workflow of one pair of instance and task classes; its state is kept in the database.
 */
public class WorkflowEngine<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> {

	private final CommonDao dao;

	private final Class<Wft> workflowTaskClass;

	public WorkflowEngine(CommonDao dao, Class<Wfi> workflowInstanceClass, Class<Wft> workflowTaskClass) {
		this.dao = dao;
		this.workflowTaskClass = workflowTaskClass;
	}

	public WorkflowExecutor<Wfi, Wft> createExecutor() {
		return new WorkflowExecutor<>(dao, workflowTaskClass);
	}

	public TaskQuery<Wfi, Wft> createTaskQuery() {
		return new TaskQuery<>(dao, workflowTaskClass);
	}
}
