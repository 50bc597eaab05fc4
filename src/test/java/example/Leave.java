/*
 * JPA entity kept in table leave_request: a workflow instance whose tasks are LeaveTask, holding a
 * reason string.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.Table;

import bralabex.bpm.domain.WorkflowInstance;

@Entity
@Table(name = "leave_request")
public class Leave extends WorkflowInstance<LeaveTask> {

	private String reason;

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
