/*
 * Replacement for the maker's bralabex.sysmgt.domain.User (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonIgnore;

import bralabex.data.domain.UuidEntity;

/**
 * A user who logs in with name and password; permissions are its feature codes, joined by commas.
 */
@Entity(name = "User")
@Table(name = "sys_user")
public class User extends UuidEntity {

	private static final long serialVersionUID = 1L;

	private String name;

	private String password;

	private String permissions;

	@Column(unique = true, nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonIgnore
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	@Override
	@Transient
	public String getRecordName() {
		return name;
	}
}
