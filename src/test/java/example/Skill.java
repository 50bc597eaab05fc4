/*
 * JPA entity for a named skill with an integer level, held by one Employee through a many-to-one
 * link.
 */
package example;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import com.fasterxml.jackson.annotation.JsonIgnore;

import bralabex.data.domain.UuidEntity;

@Entity
public class Skill extends UuidEntity {

	private String name;

	private Integer level;

	private Employee employee;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	/**
	 * Jackson skips this property, so a serialized Skill never includes its employee.
	 */
	@ManyToOne
	@JsonIgnore
	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}
}
