/*
 * Failure raised while extracting entities, carrying a message, a cause and optionally the
 * UuidEntity being handled; the two-argument constructor leaves that entity null.
 */
package bralabex.web.excel;

import bralabex.data.domain.UuidEntity;

public class EntityExtractionException extends ExcelException {
    private final UuidEntity entity;

    public EntityExtractionException(String msg, Throwable cause) {
        this(null, msg, cause);
    }

    public EntityExtractionException(UuidEntity entity, String msg, Throwable cause) {
        super(msg, cause);
        this.entity = entity;
    }

    public UuidEntity getEntity() {
        return entity;
    }
}
