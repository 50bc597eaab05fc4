package example;

import javax.persistence.Entity;

import bralabex.web.domain.AttachmentContent;

/**
 * The bytes of attachments kept in the database.
 */
@Entity
public class GlobalAttachmentContent extends AttachmentContent {
}
