/*
 * Maps a block of sheet rows, starting at a given content cell, to an ordered array of bean
 * properties in both directions. fill writes one row per item of block 0 of a SheetResult and
 * copies cell styles from the row just above the first content row. extractEntities reads every
 * row from the first content row to the last into a new root entity. When a one-to-many property
 * is configured, the columns from childContentFirstColumnIndex on fill a child entity instead, and
 * a listener decides whether consecutive rows share one root. Cell values are converted to each
 * property's type before its setter is called.
 */
package bralabex.web.excel;

import java.beans.PropertyDescriptor;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.springframework.util.Assert;

import bralabex.web.jackson.annotation.JsonBooleanFormat;
import bralabex.core.util.Filter;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.ManyToOneInfo;
import bralabex.data.domain.support.OneToManyInfo;

public class SheetTemplate {
	/**
	 * Row and column of the first content cell; the row above it is treated as the header row
	 * whose cell styles fill reuses.
	 */
	private final CellAddress firstContentCellAddr;
	private final Class<?> rootEntityClass;
	private final PropertyDescriptor[] propertyDescriptors;

	/**
	 * Index into propertyDescriptors, not a sheet column: with first content cell C5 and value 3,
	 * the child properties start at sheet column F. A value of 0 or less means the template has no
	 * child columns.
	 */
	private final int childContentFirstColumnIndex;
	private final OneToManyInfo oneToManyInfo;
	/**
	 * The many-to-one property on the child class named by the one-to-many's mappedBy; its leaf
	 * setter links each child back to its root.
	 */
	private final ManyToOneInfo mappedByInfo;

	/**
	 * Parallel to propertyDescriptors; a null slot means the header cell above that column was
	 * absent.
	 */
	private CellStyle[] columnStyles; // NOTE : created in fill function

	/**
	 * Accepts only instance fields whose type is neither a UuidEntity nor a Collection;
	 * printFieldNamesFor uses it as the default filter.
	 */
	public static class DefaultFieldFilter implements Filter<Field> {
		public static final DefaultFieldFilter INSTANCE = new DefaultFieldFilter();

		@Override
		public boolean isAcceptable(Field field) {
			// filter out the static field
			if (Modifier.isStatic(field.getModifiers())) {
				return false;
			}

			final Class<?> fieldType = field.getType();

			// filter out any relational fields
			if (UuidEntity.class.isAssignableFrom(fieldType)
					|| Collection.class.isAssignableFrom(fieldType)) {
				return false;
			}

			return true;
		}
	}

	public SheetTemplate(String firstContentCellAddr, Class<?> rootEntityClass,
			PropertyDescriptor[] rootEntityPds) {
		this(firstContentCellAddr, rootEntityClass, rootEntityPds, 0, null);
	}

	/**
	 * The one-to-many property is required only when childContentFirstColumnIndex is positive; for
	 * zero or a negative index it is ignored and both relation infos stay null.
	 */
	public SheetTemplate(String firstContentCellAddr, Class<?> rootEntityClass,
			PropertyDescriptor[] propertyDescriptors, int childContentFirstColumnIndex,
			String oneToManyProperty) {
		Assert.hasText(firstContentCellAddr, "[firstContentCellAddr] is required");

		if (propertyDescriptors == null || propertyDescriptors.length == 0) {
			throw new IllegalArgumentException("[rootEntityPds] is requried");
		}

		if (childContentFirstColumnIndex > 0) {
			Assert.hasText(oneToManyProperty, "[oneToManyProperty] is required");
		}

		this.firstContentCellAddr = new CellAddress(firstContentCellAddr);
		this.propertyDescriptors = propertyDescriptors;
		// The concrete class is what extractEntities instantiates per row, while the one-to-many
		// lookup below still uses the class as passed in.
		this.rootEntityClass = WamUtils.findConcreteClass(rootEntityClass);
		this.childContentFirstColumnIndex = childContentFirstColumnIndex; // 0 : root

		if (childContentFirstColumnIndex > 0) {
			this.oneToManyInfo = OneToManyInfo.getInfo(rootEntityClass, oneToManyProperty);
			this.mappedByInfo = ManyToOneInfo.getInfo(this.oneToManyInfo.getTargetEntityClass(),
					this.oneToManyInfo.getAnnotation().mappedBy());
		} else {
			this.oneToManyInfo = null;
			this.mappedByInfo = null;
		} // if
	}

	public CellAddress getFirstContentCellAddr() {
		return firstContentCellAddr;
	}

	public PropertyDescriptor[] getPropertyDescriptors() {
		return propertyDescriptors;
	}

	public OneToManyInfo getOneToManyInfo() {
		return oneToManyInfo;
	}

	public boolean hasOneToMany() {
		return (oneToManyInfo != null) ? true : false;
	}

	public ManyToOneInfo getMappedByInfo() {
		return mappedByInfo;
	}

	public int getChildContentFirstColumnIndex() {
		return childContentFirstColumnIndex;
	}

	public Class<?> getRootEntityClass() {
		return rootEntityClass;
	}

	/* ====================================================================================
	 * Generation : entity to excel  
	 */
	public void fill(Sheet targetSheet, SheetResult sheetResult) {
		// Writing is refused whenever a one-to-many is configured, so only root-only templates can
		// be filled.
		if (oneToManyInfo != null) {
			throw new UnsupportedOperationException(
					new StringBuilder().append("can not fill a sheet with an OneToMany field : ")
							.append(oneToManyInfo.toString()).toString());
		} //if
		
		// create columns styles
		this.initColumnStyles(targetSheet);

		final RowCellValueExtractor extractor = sheetResult.getExtractor();
		// Only block 0 of the result is written; each item becomes one row.
		final List<?> content = sheetResult.getBlockContent(0);

		// Starts one row above so the pre-increment puts the first item on the first content row:
		// for first cell B3, getRow() is 2 and the first item lands on row index 2.
		int rowIdx = firstContentCellAddr.getRow() - 1;
		for (final Object rowData : content) {
			rowIdx++;
			final Row row = ExcelUtils.getRow(targetSheet, rowIdx);

			for (int i = 0; i < propertyDescriptors.length; i++) {
				final PropertyDescriptor pd = propertyDescriptors[i];
				final Cell cell = ExcelUtils.getCell(row, firstContentCellAddr.getColumn() + i);

				// Without a header style the cell keeps whatever style it already had.
				if (this.columnStyles[i] != null) {
					cell.setCellStyle(this.columnStyles[i]);
				} // if

				// extract the property value from the query result
				final Object cellValue = extractor.extract(rowData, pd.getName());

				// set the property value to cell
				ExcelUtils.setCellValue(cell, cellValue, pd.getPropertyType());
			} // for
		} // for
	}

	private void initColumnStyles(Sheet targetSheet) {
		// Rebuilt on every fill so the styles always come from the sheet currently being filled.
		this.columnStyles = new CellStyle[this.propertyDescriptors.length];

		final Row headRow = ExcelUtils.getRow(targetSheet, firstContentCellAddr.getRow() - 1, false);
		if (headRow != null) {
			for (int col = 0; col < this.columnStyles.length; col++) {
				Cell cell = ExcelUtils.getCell(headRow, firstContentCellAddr.getColumn() + col, false);
				if (cell != null) {
					this.columnStyles[col] = cell.getCellStyle();
				} // if
			} // for
		} //if
	}
	
	/* ====================================================================================
	 * Generation : excel to entity  
	 */
	public <T extends UuidEntity> List<T> extractEntities(Class<T> rootEntityClass, Sheet sheet,
			EntityExtractionListener<T> listener) {
		// The class argument only fixes T; the cast relies on every extracted root being a T.
		return (List) extractEntities(sheet, listener);
	}

	public List<UuidEntity> extractEntities(Sheet sheet, EntityExtractionListener listener) {
		if (oneToManyInfo != null) {
			// fillEntityProperties calls isSameRootEntity on the listener for every row, so it
			// cannot be null here.
			Assert.notNull(listener, "[listener] is required");
		}

		// The capacity of results 
		int capacity = sheet.getLastRowNum() - (this.firstContentCellAddr.getRow()) + 2;
		if (this.oneToManyInfo != null) {
			capacity = capacity / 2;
		}

		final List<UuidEntity> rootEntities = new ArrayList<>(Math.max(capacity, 0));

		// The root added most recently; continuation rows attach their child to it instead of
		// producing a new root.
		UuidEntity lastRootEntity = null;

		// The prefix handler for extraction
		if (listener != null) {
			listener.preExtraction(sheet, this);
		}

		// NOTE : number of entities created in this function can not be determined
		// if an OneToMany relationship presents in row.
		//
		for (int rowNum = this.firstContentCellAddr.getRow(); rowNum <= sheet.getLastRowNum(); rowNum++) {
			// Note : no need to get next row, all children properties are included in current row.
			// find the row by row number
			final Row row = ExcelUtils.getRow(sheet, rowNum, false);
			// Missing rows are skipped without resetting lastRootEntity, so rows on either side of
			// a gap can still merge into one root.
			if (row == null) {
				continue;
			}

			// A fresh instance is created for every row even if it is later dropped in favour of
			// lastRootEntity.
			UuidEntity curRootEntity = (UuidEntity) ZReflectionUtils.newInstance(rootEntityClass);

			try {
				if (listener != null) {
					listener.preSetPropertyValues(rowNum, curRootEntity);
				} //if 

				// fill the root entity
				curRootEntity = fillEntityProperties(lastRootEntity, curRootEntity, row, listener);

				if (listener != null) {
					listener.postSetPropertyValues(rowNum, curRootEntity);
				} //if 

			} catch (Exception exception) {
				// Listener and conversion failures alike are wrapped; the 0-based row index is
				// reported, and the entity may be the reused previous root.
				throw new EntityExtractionException(curRootEntity,
						new StringBuilder().append("failed to extract entity at row : ")
								.append(row.getRowNum()).toString(),
						exception);
			} //try & catch

			// NOTE : MUST use variable 'curRootEntity', since the var might be changed in the fillEntityProperties
			if (curRootEntity != lastRootEntity) {
				rootEntities.add(curRootEntity);
				lastRootEntity = curRootEntity;
			} // if
		} // for

		// end extraction
		if (listener != null) {
			listener.postExtraction(rootEntities);
		} // if

		return rootEntities;
	}

	private UuidEntity fillEntityProperties(UuidEntity lastRootEntity, UuidEntity curRootEntity, Row row,
			EntityExtractionListener listener) {
		int firstColIdx = this.firstContentCellAddr.getColumn();

		final boolean hasOneToMany = (this.oneToManyInfo != null);
		UuidEntity child = null;
		UuidEntity fillingEntity = curRootEntity; // default : the root entity

		for (int i = 0; i < this.propertyDescriptors.length; i++) {
			// check if current column belongs to child entity
			if (hasOneToMany && i == this.childContentFirstColumnIndex) {
				child = (UuidEntity) ZReflectionUtils.newInstance(this.oneToManyInfo.getConcreteTargetEntityClass());
				// NOTE : From this column, the filled entity is child
				fillingEntity = child;

				if (listener.isSameRootEntity(lastRootEntity, curRootEntity)) {
					// From here the fresh instance is discarded, so root columns of a continuation
					// row never overwrite the first row's values.
					curRootEntity = lastRootEntity;
				} //if				

				// always have a collection for entity with OneToMany relationship
				Collection children = this.oneToManyInfo.ensureCollectionProperty(curRootEntity);
				children.add(child);

				// set the child.mappedBy
				ZReflectionUtils.invokeMethod(this.mappedByInfo.getLeafSetter(), child,
						new Object[] { curRootEntity });
			} //if checking OneToMany

			final PropertyDescriptor pd = propertyDescriptors[i];

			// may be at the edge of the row, and the cell might be empty
			final Cell cell = ExcelUtils.getCell(row, firstColIdx + i, false);
			if (cell != null) {
				// extract the property value from the cell
				final Object cellValue = extractPropertyValueFromCell(cell, fillingEntity.getClass(), pd);

				// set the property value to entity
				setPropertyValue(fillingEntity, pd, cellValue);
			} //if checking cell value
		} // for

		return curRootEntity;
	}

	private Object extractPropertyValueFromCell(Cell cell, Class<?> entityClass, PropertyDescriptor pd) {
		final Class<?> fieldType = pd.getPropertyType();
		final String propertyName = pd.getName();

		try {
			Object cellValue = ExcelUtils.getCellValue(cell, fieldType);

			if (cellValue != null) {
				// Special Case for Boolean
				if (fieldType == Boolean.class && cellValue instanceof String) {
					cellValue = convertStringToBoolean(entityClass, propertyName, (String) cellValue);
				} else if (!fieldType.isAssignableFrom(cellValue.getClass())) {
					cellValue = convert(cellValue, fieldType);
				} //if
			} //if

			return cellValue;
		} catch (Exception exception) {
			// Reports class, property and cell, e.g. "failed to extract[Item.qty] from cell[D7]",
			// keeping the cause.
			throw new IllegalStateException(
					String.format("failed to extract[%s.%s] from cell[%s]", //
							entityClass.getSimpleName(), pd.getName(),
							cell.getAddress().formatAsString()),
					exception);
		} //try & catch
	}

	private void setPropertyValue(UuidEntity entity, PropertyDescriptor pd, Object cellValue) {
		try {
			// Setter failures are wrapped with the entity class, property name and the value, or
			// "<null>".
			ZReflectionUtils.invokeMethod(pd.getWriteMethod(), entity, new Object[] { cellValue });
		} catch (Exception exception) {
			throw new IllegalStateException(
					String.format("failed to set %s.%s with value : %s", //
							entity.getClass().getSimpleName(), pd.getName(),
							(cellValue != null ? cellValue.toString() : "<null>")),
					exception);
		} //try & catch
	}

	private Boolean convertStringToBoolean(Class<?> entityClass, String propertyName, String value) {
		// Literal true/false match case-insensitively before any annotation lookup, so "TRUE"
		// needs no format.
		if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		} else if ("false".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		} //if

		// A JsonBooleanFormat on the property supplies custom texts, compared case-sensitively.
		final AbstractPropertyInfo propertyInfo = AbstractPropertyInfo.getInfo(entityClass, propertyName);
		JsonBooleanFormat format = propertyInfo.getAnnotationFromLeaf(JsonBooleanFormat.class);
		if (format != null) {
			if (format.trueText().equals(value)) {
				return Boolean.TRUE;
			} else if (format.falseText().equals(value)) {
				return Boolean.FALSE;
			} //if
		} //if

		// Thrown for unmatched text and wrapped by extractPropertyValueFromCell with the cell
		// address.
		throw new IllegalArgumentException(
				new StringBuilder().append("can not convert [").append(value).append("] to Boolean")
						.toString());
	}

	private Object convert(Object cellValue, Class<?> targetType) {
		// Checked before the empty-string case, so any value goes through its toString: 1.5
		// becomes BigDecimal 1.5, while an empty string throws NumberFormatException instead of
		// yielding null.
		if (targetType == BigDecimal.class) {
			return new BigDecimal(cellValue.toString());
		}

		if (cellValue instanceof Number) {
			final Number number = (Number) cellValue;

			if (targetType == Double.class) {
				// Narrowing drops the fraction: 3.7 becomes Integer 3.
				return number.doubleValue();
			} else if (targetType == Integer.class) {
				return number.intValue();
			} else if (targetType == Long.class) {
				return number.longValue();
			} else if (targetType == String.class) {
				// Uses the number's own text, so a Double 12.0 becomes "12.0".
				return number.toString();
			} //if
		} else if (cellValue instanceof String) {
			// Empty text yields null for every target type other than BigDecimal.
			if (cellValue.toString().isEmpty()) {
				return null;
			}

			if (targetType == Date.class) {
				return ZDateUtils.parseString((String) cellValue);
			} else if (targetType == Double.class) {
				return Double.parseDouble((String) cellValue);
			} else if (targetType == Integer.class) {
				return Integer.parseInt((String) cellValue);
			} else if (targetType == Long.class) {
				return Long.parseLong((String) cellValue);
			} //if
		} //if

		// Reached for any pair not handled above, such as a Number to Float or a Boolean to
		// Integer.
		throw new UnsupportedOperationException(new StringBuilder()
				.append("can not convert value with type[").append(cellValue.getClass().getName())
				.append("] to ").append(targetType.getName()).toString());
	}

	public static void printFieldNamesFor(Class<?> entityClass) {
		try {
			// Never closes the stream, so System.out stays open; any exception is swallowed.
			printFieldNamesFor(entityClass, DefaultFieldFilter.INSTANCE, System.out, false);
		} catch (Exception e) {
			// ignored
		}
	}

	public static void printFieldNamesFor(Class<?> entityClass, OutputStream os,
			boolean closeOnDone) throws Exception {
		printFieldNamesFor(entityClass, DefaultFieldFilter.INSTANCE, os, closeOnDone);
	}

	public static void printFieldNamesFor(Class<?> entityClass, Filter<Field> fieldFilter,
			OutputStream os, boolean closeOnDone) throws Exception {
		// Emits a Java string-array literal of declared field names, such as new String[] {
		// "name", }; inherited fields are not included and order follows getDeclaredFields.
		OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
		writer.append(ZStringUtils.NEW_LINE).append("new String[] { ").append(ZStringUtils.NEW_LINE);

		for (Field field : entityClass.getDeclaredFields()) {
			// A null filter accepts every declared field, static ones included.
			if (fieldFilter == null || fieldFilter.isAcceptable(field)) {
				writer.append("    ").append("\"").append(field.getName()).append("\",")
						.append(ZStringUtils.NEW_LINE);
			}
		}

		writer.append("};").append(ZStringUtils.NEW_LINE);
		writer.flush();

		// When false the writer is only flushed, leaving the caller's stream open and usable.
		if (closeOnDone) {
			writer.close();
		}
	}

}
