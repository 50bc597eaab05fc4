/*
 * Stand-in for the maker's workflow engine, bralabex.bpm.exec.WorkflowEngineFactory (the bpm module cannot be had, and a
 * workflow engine is not rebuilt): a plain in-memory/JPA stand-in that lets the project's code run.
 */
package bralabex.bpm.exec;

import javax.annotation.Resource;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.jpa.CommonDao;

public class WorkflowEngineFactory {

	@Resource(name = "readWriteDao")
	private CommonDao dao;

	public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> WorkflowEngine<Wfi, Wft> buildEngine(
			Class<Wfi> workflowInstanceClass, Class<Wft> workflowTaskClass) {
		return new WorkflowEngine<>(dao, workflowInstanceClass, workflowTaskClass);
	}
}
