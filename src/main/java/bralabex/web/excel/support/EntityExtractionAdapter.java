/*
 * Gives EntityExtractionListener implementations no-op hooks and keeps the sheet and context from
 * preExtraction, so subclasses can read them in later callbacks.
 */
package bralabex.web.excel.support;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

import bralabex.data.domain.UuidEntity;
import bralabex.web.excel.EntityExtractionListener;

public abstract class EntityExtractionAdapter<T extends UuidEntity> implements EntityExtractionListener<T> {

	protected Sheet sheet;

	protected Object context;

	@Override
	public void preExtraction(Sheet sheet, Object context) {
		this.sheet = sheet;
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	protected <C> C getContext() {
		return (C) this.context;
	}

	@Override
	public void preSetPropertyValues(int rowNum, T entity) {

	}

	@Override
	public void postSetPropertyValues(int rowNum, T entity) {

	}

	@Override
	public boolean isSameRootEntity(T last, T current) {
		// Compares identity, not equals, so two distinct objects with equal fields count as
		// different roots.
		if (last == current) {
			return true;
		}
		return false;
	}

	@Override
	public void postExtraction(List<T> rootEntities) {

	}

}
