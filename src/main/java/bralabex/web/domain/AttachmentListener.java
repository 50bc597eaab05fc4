package bralabex.web.domain;

import bralabex.data.domain.EntityListener;

/**
 * Runs before and after an attachment is removed. It lets attachment listeners be selected by type.
 */
public interface AttachmentListener extends EntityListener {

	void preRemove(Attachment entity);

	void postRemove(Attachment entity);

}
