/*
 * An attachment entity whose owner is an Employee, mapped as a many-to-one and hidden from JSON.
 * DefaultAttachmentListener receives its JPA lifecycle events.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.ManyToOne;

import com.fasterxml.jackson.annotation.JsonIgnore;

import bralabex.web.attachment.support.DefaultAttachmentListener;
import bralabex.web.domain.Attachment;

@Entity
@EntityListeners(DefaultAttachmentListener.class)
public class EmployeeAttachment extends Attachment<Employee> {

	private Employee owner;

	/**
	 * This side holds the owner column that Employee's attachments and secrets lists refer to by
	 * "owner".
	 */
	@Override
	@ManyToOne
	@JsonIgnore
	public Employee getOwner() {
		return owner;
	}

	@Override
	public void setOwner(Employee owner) {
		this.owner = owner;
	}
}
