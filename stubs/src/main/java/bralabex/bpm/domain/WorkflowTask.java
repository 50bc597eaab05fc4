/*
 * Stand-in for the maker's workflow engine, bralabex.bpm.domain.WorkflowTask (the bpm module cannot be had, and a
 * workflow engine is not rebuilt): a plain in-memory/JPA stand-in that lets the project's code run.
 */
package bralabex.bpm.domain;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import bralabex.data.domain.UuidEntity;

/**
 * The base of the task entities of a workflow; the application maps the many-to-one
 * <code>workflowInstance</code>.
 *
 * @param <Wfi> the instance type
 */
@MappedSuperclass
public abstract class WorkflowTask<Wfi extends WorkflowInstance<?>> extends UuidEntity {

	private static final long serialVersionUID = 1L;

	private String stateName;

	private Boolean handled;

	private String raisedEventName;

	private String owner;

	@Transient
	public abstract Wfi getWorkflowInstance();

	public abstract void setWorkflowInstance(Wfi workflowInstance);

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public Boolean getHandled() {
		return handled;
	}

	public void setHandled(Boolean handled) {
		this.handled = handled;
	}

	public String getRaisedEventName() {
		return raisedEventName;
	}

	public void setRaisedEventName(String raisedEventName) {
		this.raisedEventName = raisedEventName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}
}
