/*
 * Hooks into entity removal for attachment entities and delegates the cleanup to the injected
 * attachment service. Before removal, external storage is deleted only when both the entity and
 * the service have the required types. After removal, the service is notified.
 */
package bralabex.web.domain.support;

import javax.persistence.PostRemove;
import javax.persistence.PreRemove;

import org.springframework.beans.factory.annotation.Autowired;

import bralabex.data.domain.support.EntityCallbackAdapter;
import bralabex.web.domain.Attachment;
import bralabex.web.domain.AttachmentExternalStorageAware;
import bralabex.web.service.AttachmentService;
import bralabex.web.service.support.DbStorageAttachmentService;

/**
 * 通用附件实体监听器
 */
public class DefaultAttachmentListener extends EntityCallbackAdapter {

    @Autowired
    protected AttachmentService attachmentService;

    /**
     * Restricts this listener to entities that are attachments.
     */
    @Override
    public boolean supports(Object entity) {
        return entity instanceof Attachment;
    }

    @PreRemove
    public void preRemove(Object entity) {
        // Both checks are needed: only entities that implement AttachmentExternalStorageAware have
        // external storage, and only the DB-backed service exposes deleteExternalStorage.
        // Otherwise nothing happens.
        if ((entity instanceof AttachmentExternalStorageAware) && (attachmentService instanceof DbStorageAttachmentService)) {
            ((DbStorageAttachmentService) attachmentService).deleteExternalStorage((Attachment) entity);
        }
    }

    @PostRemove
    public void postRemove(Object entity) {
        if (entity instanceof Attachment) {
            attachmentService.postAttachmentRemove((Attachment) entity);
        }
    }

}
