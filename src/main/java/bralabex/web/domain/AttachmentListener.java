package bralabex.web.domain;

import bralabex.data.domain.EntityListener;

/**
 * Adds no methods. It lets attachment listeners be selected by type.
 */
public interface AttachmentListener extends EntityListener {

}
