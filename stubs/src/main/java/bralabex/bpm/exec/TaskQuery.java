/*
 * Stand-in for the maker's workflow engine, bralabex.bpm.exec.TaskQuery (the bpm module cannot be had, and a
 * workflow engine is not rebuilt): a plain in-memory/JPA stand-in that lets the project's code run.
 */
package bralabex.bpm.exec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.domain.User;

/**
 * Finds tasks by instance, handled flag, state names and owner.
 */
public class TaskQuery<Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> {

	private final CommonDao dao;

	private final Class<Wft> workflowTaskClass;

	private Wfi wfi;

	private Boolean handled;

	private List<String> stateNames;

	private Collection<String> owners;

	public TaskQuery(CommonDao dao, Class<Wft> workflowTaskClass) {
		this.dao = dao;
		this.workflowTaskClass = workflowTaskClass;
	}

	public TaskQuery<Wfi, Wft> setWfi(Wfi wfi) {
		this.wfi = wfi;
		return this;
	}

	public TaskQuery<Wfi, Wft> setHandled(boolean handled) {
		this.handled = handled;
		return this;
	}

	public TaskQuery<Wfi, Wft> setStateNames(String... stateNames) {
		this.stateNames = Arrays.asList(stateNames);
		return this;
	}

	/** @param owners feature codes, any of which owns the task */
	public TaskQuery<Wfi, Wft> setOwner(Collection<String> owners) {
		this.owners = owners;
		return this;
	}

	public TaskQuery<Wfi, Wft> setOwner(User user) {
		this.owners = Arrays.asList(user.getName());
		return this;
	}

	public List<Wft> getResultList() {
		StringBuilder ql = new StringBuilder("from ").append(workflowTaskClass.getName()).append(" x where 1 = 1");
		List<Object> params = new ArrayList<>();
		if (wfi != null) {
			params.add(wfi.getId());
			ql.append(" and x.workflowInstance.id = ?").append(params.size());
		}
		if (handled != null) {
			params.add(handled);
			ql.append(" and x.handled = ?").append(params.size());
		}
		if (stateNames != null) {
			params.add(stateNames);
			ql.append(" and x.stateName in ?").append(params.size());
		}
		if (owners != null) {
			params.add(new ArrayList<>(owners));
			ql.append(" and x.owner in ?").append(params.size());
		}
		return dao.findAll(workflowTaskClass, ql.append(" order by x.id").toString(), params.toArray());
	}
}
