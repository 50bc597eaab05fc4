/*
 * JPA entity for one task of a Leave, which maps its Leave as a many-to-one on the overridden
 * getter.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import bralabex.bpm.domain.WorkflowTask;

@Entity
public class LeaveTask extends WorkflowTask<Leave> {

	private Leave workflowInstance;

	@Override
	@ManyToOne
	public Leave getWorkflowInstance() {
		return workflowInstance;
	}

	@Override
	public void setWorkflowInstance(Leave workflowInstance) {
		this.workflowInstance = workflowInstance;
	}
}
