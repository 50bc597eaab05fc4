/*
 * A JPA entity with a UUID id that holds a department code, its display text and a disabled flag.
 * Employee refers to it both by code and through a lazy many-to-one.
 */
package example;

import javax.persistence.Entity;

import bralabex.data.domain.UuidEntity;

/**
 * A code-text table: codes form a tree by prefix.
 */
@Entity
public class Department extends UuidEntity {

	private String code;

	private String text;

	private Boolean disabled;

	public Department() {
	}

	/**
	 * Sets all three fields as given; none of them is checked, and disabled may be null.
	 */
	public Department(String code, String text, Boolean disabled) {
		this.code = code;
		this.text = text;
		this.disabled = disabled;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}
}
