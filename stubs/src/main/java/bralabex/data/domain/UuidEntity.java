/*
 * Replacement for the maker's bralabex.data.domain.UuidEntity (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.domain;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;

/**
 * The base of the entities: a string id made by {@link ZStringUtils#createIdString()} when the
 * entity is first persisted, and a map of extra data that is not persisted.
 */
@MappedSuperclass
@Access(AccessType.PROPERTY)
public abstract class UuidEntity implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String id;

	private Map<String, Object> extData;

	@Id
	@Column(length = 32)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@PrePersist
	protected void ensureId() {
		if (id == null) {
			id = ZStringUtils.createIdString();
		}
	}

	/**
	 * @return whether the entity has no id yet
	 */
	@Transient
	@JsonIgnore
	public boolean isNew() {
		return id == null;
	}

	/**
	 * @return the id of the persisted entity behind a proxy
	 */
	@Transient
	@JsonIgnore
	public String getRealityId() {
		return getId();
	}

	/**
	 * @return the name of the record, as messages show it
	 */
	@Transient
	@JsonIgnore
	public String getRecordName() {
		return getId();
	}

	@Transient
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Map<String, Object> getExtData() {
		return extData;
	}

	public Object getExtData(String key) {
		return extData == null ? null : extData.get(key);
	}

	public void putExtData(String key, Object value) {
		if (extData == null) {
			extData = ZCollectionUtils.stringMap();
		}
		extData.put(key, value);
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "#" + id;
	}
}
