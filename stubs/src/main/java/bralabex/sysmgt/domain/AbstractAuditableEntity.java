/*
 * Replacement for the maker's bralabex.sysmgt.domain.AbstractAuditableEntity (the system-management module cannot be had),
 * written from its callers.
 */
package bralabex.sysmgt.domain;

import javax.persistence.MappedSuperclass;

import bralabex.data.domain.UuidEntity;

/**
 * The base of the entities whose changes are audited.
 */
@MappedSuperclass
public abstract class AbstractAuditableEntity extends UuidEntity {

	private static final long serialVersionUID = 1L;
}
