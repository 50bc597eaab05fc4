/*
 * JPA entity listener that passes each attachment's pre-remove and post-remove callbacks to the
 * attachment service, so that the service can act around deletion; DbStorageAttachmentService, for
 * one, deletes the content row in preRemove.
 */
package bralabex.web.attachment.support;

import javax.persistence.PostRemove;
import javax.persistence.PreRemove;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

import bralabex.web.domain.Attachment;
import bralabex.web.domain.AttachmentListener;
import bralabex.web.attachment.AttachmentService;

public class DefaultAttachmentListener implements AttachmentListener {

    // Lazy: Hibernate creates this listener while the EntityManagerFactory, which the service
    // needs, is still being built.
    @Autowired
    @Lazy
    protected AttachmentService attachmentService;

    @Override
    @PreRemove
    public void preRemove(Attachment entity) {
        // Runs while the row still exists, so the service can still read its fields, such as the
        // storage ref.
        attachmentService.preRemoveAttachment(entity);
    }

    @Override
    @PostRemove
    public void postRemove(Attachment entity) {
        attachmentService.postRemoveAttachment(entity);
    }
}
