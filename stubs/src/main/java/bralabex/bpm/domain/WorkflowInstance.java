/*
 * Stand-in for the maker's workflow engine, bralabex.bpm.domain.WorkflowInstance (the bpm module cannot be had, and a
 * workflow engine is not rebuilt): a plain in-memory/JPA stand-in that lets the project's code run.
 */
package bralabex.bpm.domain;

import javax.persistence.MappedSuperclass;

import bralabex.data.domain.UuidEntity;

/**
 * The base of the entities that a workflow runs for.
 *
 * @param <Wft> the task type
 */
@MappedSuperclass
public abstract class WorkflowInstance<Wft> extends UuidEntity {

	private static final long serialVersionUID = 1L;

	private String stateName;

	private Boolean inProgress;

	public String getStateName() {
		return stateName;
	}

	public void setStateName(String stateName) {
		this.stateName = stateName;
	}

	public Boolean getInProgress() {
		return inProgress;
	}

	public void setInProgress(Boolean inProgress) {
		this.inProgress = inProgress;
	}
}
