/*
 * Callback hooks for extracting entities from a sheet: before starting, around setting each row's
 * properties, a same-root check against the previous entity, and on the finished list.
 */
package bralabex.web.excel;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

import bralabex.data.domain.UuidEntity;

public interface EntityExtractionListener<T extends UuidEntity> {
    void preExtraction(Sheet sheet, Object error);

    void preSetPropertyValues(int rowIndex, T entity);

    boolean isSameRootEntity(T entity, T lastEntity);

    void postSetPropertyValues(int rowIndex, T entity);

    void postExtraction(List<T> extractedEntities);
}
