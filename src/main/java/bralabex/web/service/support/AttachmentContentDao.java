/*
 * Reuses ReadWriteDao but overrides the entity-manager setter, so the injected manager comes from
 * the attachmentContentEmf persistence unit.
 */
package bralabex.web.service.support;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import bralabex.data.jpa.support.ReadWriteDao;

public class AttachmentContentDao extends ReadWriteDao {
	
	@Override
	@PersistenceContext(unitName = "attachmentContentEmf")
	public void setEntityManager(EntityManager entityManager) {
		super.setEntityManager(entityManager);
	}

}
