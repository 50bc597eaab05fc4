/*
 * A versioned JPA employee entity mapped through its getters. It holds scalar fields and refers to
 * a department in two ways: a code and name pair, and a lazy many-to-one. It also owns a skill
 * list and has two attachment lists. The department and the collections are hidden from JSON, so
 * serializing an employee does not load them. getRecordName reports the employee's name.
 */
package example;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Temporal;
import javax.persistence.Transient;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.apache.shiro.authz.annotation.RequiresPermissions;

import com.fasterxml.jackson.annotation.JsonIgnore;

import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.VersionAware;
import bralabex.data.jpa.ManyToOneExtension;
import bralabex.data.jpa.SecondaryProperties;

@Entity
public class Employee extends UuidEntity implements VersionAware {

	private String name;

	private Integer age;

	private Double salary;

	private Date birthday;

	private Integer version;

	private String deptCode;

	private String deptName;

	private Department dept;

	/**
	 * Starts as an empty list rather than null, so a new employee's collections can be added to at
	 * once.
	 */
	private List<Skill> skills = new ArrayList<>();

	private List<EmployeeAttachment> attachments = new ArrayList<>();

	private List<EmployeeAttachment> secrets = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Double getSalary() {
		return salary;
	}

	public void setSalary(Double salary) {
		this.salary = salary;
	}

	/**
	 * Only the date part of birthday is stored.
	 */
	@Temporal(TemporalType.DATE)
	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	/**
	 * JPA increments this on each update and refuses an update made against a stale version.
	 */
	@Override
	@Version
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/** the code of a department, held as text and shown by its name */
	@SecondaryProperties("deptName")
	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	/**
	 * Names Department as the table from which the code and text pairs for this name are taken.
	 */
	@CodeTextInfo(table = "Department")
	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	/**
	 * Lazy and hidden from JSON, so reading an employee's own fields does not fetch its
	 * department.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@ManyToOneExtension(oneCodeTextTable = "Department")
	@JsonIgnore
	public Department getDept() {
		return dept;
	}

	public void setDept(Department dept) {
		this.dept = dept;
	}

	/**
	 * Skills are saved and removed together with the employee, a skill dropped from the list is
	 * deleted, and the list is loaded in name order.
	 */
	@OneToMany(mappedBy = "employee", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("name")
	@JsonIgnore
	public List<Skill> getSkills() {
		return skills;
	}

	public void setSkills(List<Skill> skills) {
		this.skills = skills;
	}

	/**
	 * Both this list and secrets are mapped by the same owner column, so each holds every
	 * attachment of the employee.
	 */
	@OneToMany(mappedBy = "owner")
	@JsonIgnore
	public List<EmployeeAttachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<EmployeeAttachment> attachments) {
		this.attachments = attachments;
	}

	/** attachments that only a subject with the permission may add */
	@OneToMany(mappedBy = "owner")
	@RequiresPermissions("employee:secret")
	@JsonIgnore
	public List<EmployeeAttachment> getSecrets() {
		return secrets;
	}

	public void setSecrets(List<EmployeeAttachment> secrets) {
		this.secrets = secrets;
	}

	@Override
	@Transient
	public String getRecordName() {
		return name;
	}
}
