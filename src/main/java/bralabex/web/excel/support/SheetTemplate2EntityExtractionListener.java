/*
 * Reads entities row by row from a sheet described by a SheetTemplate2, checks required columns
 * and fills dictionary-backed properties. preExtraction builds arrays with one slot per template
 * property descriptor, only when the context is a SheetTemplate2. For each row,
 * preSetPropertyValues stamps the 1-based row number, and postSetPropertyValues then checks
 * required values and resolves code-text columns. Row errors are collected into extractionResult.
 * With a one-to-many template, columns from getChildContentFirstColumnIndex onward apply to the
 * last child in the root's collection, not to the root.
 */
package bralabex.web.excel.support;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.ManyToOne;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.beans.IntrospectionExtension;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.data.util.ZEntityUtils;
import bralabex.web.beans.IntrospectionExtensionData;
import bralabex.web.excel.ExcelUtils;
import bralabex.web.excel.SheetTemplate2;
import bralabex.web.service.CommonService;

/**
 * Extraction listener for {@link UuidEntity} models: checks required columns and fills {@link CodeText} dictionary properties.
 */
public class SheetTemplate2EntityExtractionListener<T extends UuidEntity> extends EntityExtractionAdapter<T> {
	protected CommonDao dao;
	protected CommonService service;

	public void setDao(CommonDao dao) {
		this.dao = dao;
	}

	public void setService(CommonService service) {
		this.service = service;
	}

	@Override
	public void preExtraction(Sheet sheet, Object context) {
		super.preExtraction(sheet, context);

		if (context instanceof SheetTemplate2) {
			// Without this assignment the arrays stay null and postSetPropertyValues returns at
			// once for every row.
			sheetTemplate2 = (SheetTemplate2) getContext();
			initOnSheetTemplate2();
		}
	}

	/**
	 * Accumulates only the row results that carry errors; it is never replaced, so results from
	 * all rows of a run end up together.
	 */
	protected final ExtractionResult extractionResult = new ExtractionResult();

	public ExtractionResult getExtractionResult() {
		return extractionResult;
	}

	protected SheetTemplate2 sheetTemplate2;
	protected CachedIntrospectionResultsProxy rootProxy;
	protected PropertyDescriptor rowNumProperty; // For root entity, the rowNumber or rowNum property, can be null
	protected CachedIntrospectionResultsProxy childProxy;
	protected boolean[] codetextAware;
	protected Map<Class<?>, IntrospectionExtensionData> beanExtDataMap = new HashMap<>(4); // Keyed by the bean class of the extension data
	protected CodeTextTable[] tables;
	/**
	 * True when the column's header text contains '*'.
	 */
	protected boolean[] isColumnRequired;
	protected String[] headers;

	protected void initOnSheetTemplate2() {
		rootProxy = CachedIntrospectionResultsProxy.forClass(sheetTemplate2.getRootEntityClass());
		// "rowNumber" is preferred; "rowNum" is tried only if the first is absent.
		rowNumProperty = rootProxy.getPropertyDescriptor("rowNumber", false);
		if (rowNumProperty == null) {
			rowNumProperty = rootProxy.getPropertyDescriptor("rowNum", false);
		}

		if (sheetTemplate2.getOneToManyInfo() != null) {
			childProxy = CachedIntrospectionResultsProxy.forClass(sheetTemplate2.getOneToManyInfo().getTargetEntityClass());
		}
		prepareForCodeTextProperties(sheetTemplate2);
		prepareForRequiredValidation(sheetTemplate2);
	}

	protected void prepareForCodeTextProperties(SheetTemplate2 sheetTemplate2) {
		PropertyDescriptor[] pds = sheetTemplate2.getPropertyDescriptors();
		Set<String> pdNames = ZCollectionUtils.stringSet();
		for (PropertyDescriptor pd : pds) {
			pdNames.add(pd.getName());
		}

		codetextAware = new boolean[pds.length];
		tables = new CodeTextTable[pds.length];

		CodeTextInfo codeTextInfo = null;
		for (int i = 0; i < pds.length; i++) {
			PropertyDescriptor pd = pds[i];
			if (pd.getPropertyType() == String.class) {
				// The annotation is read from the getter only; a property without a read method is
				// never code-text aware.
				codeTextInfo = pd.getReadMethod() != null ? pd.getReadMethod().getAnnotation(CodeTextInfo.class) : null;
				if (codeTextInfo != null) {
					IntrospectionExtension extension = CachedIntrospectionResultsProxy.getExtension(pd.getReadMethod().getDeclaringClass());
					IntrospectionExtensionData extensionData = (extension != null) ? (IntrospectionExtensionData) extension.getExtData0(IntrospectionExtensionData.class) : null;
					if (extensionData != null) {
						// Stored under the extension's bean class and later read back by the
						// getter's declaring class in setCodeTextProperties.
						beanExtDataMap.put(extensionData.getBeanClass(), extensionData);
						tables[i] = CodeTextUtils.getFetcher().get(codeTextInfo.table());
						codetextAware[i] = true;
					}
				}
			}
		}
	}

	protected void prepareForRequiredValidation(SheetTemplate2 sheetTemplate2) {
		PropertyDescriptor[] pds = sheetTemplate2.getPropertyDescriptors();
		isColumnRequired = new boolean[pds.length];
		headers = new String[pds.length];

		// Header rows are all rows above the first content cell. Content at row 2 gives header
		// rows 0 and 1; content at row 0 gives none, so every column stays optional with a null
		// header.
		int lastHeadRowIdx = sheetTemplate2.getFirstContentCellAddr().getRow() - 1;
		Row[] headRows = new Row[lastHeadRowIdx + 1];
		for (int i = 0; i <= lastHeadRowIdx; i++) {
			headRows[i] = ExcelUtils.getRow(sheet, i, false);
		}

		String text;
		for (int c = 0; c < pds.length; c++) {
			// Scans upward from the header row nearest the content, so a lower header line
			// overrides a title above it. The first non-empty cell wins.
			for (int r = lastHeadRowIdx; r >= 0; r--) {
				if (headRows[r] == null) {
					continue;
				}

				// Column c of the template maps to the sheet column at the first content column
				// plus c.
				Cell cell = ExcelUtils.getCell(headRows[r], sheetTemplate2.getFirstContentCellAddr().getColumn() + c, false);
				if (cell == null) {
					continue;
				}

				text = cell.getStringCellValue();
				if (ZStringUtils.notEmpty(text)) {
					headers[c] = text;
					isColumnRequired[c] = text.lastIndexOf('*') >= 0;
					break;
				}
			}
		}
	}

	@Override
	public void preSetPropertyValues(int rowNum, T entity) {
		if (rowNumProperty != null) {
			// Row indices are 0-based, so row index 4 is stored as 5.
			ZReflectionUtils.setPropertyValue(entity, rowNumProperty, rowNum + 1);
		}
	}

	/**
	 * First row number is 0
	 */
	@Override
	public void postSetPropertyValues(int rowNum, T entity) {
		if (sheetTemplate2 == null) {
			return;
		}
		// A result with no errors is reused for the next row; a fresh one is started only when
		// none exists yet or the last one failed.
		if (currentExtractedEntityResult == null || currentExtractedEntityResult.hasError()) {
			currentExtractedEntityResult = new ExtractedEntityResult();
		}

		if (sheetTemplate2.hasOneToMany() && (rowNumProperty != null)) {
			// The row-number property may hold a value other than the current row, since the first
			// setRows argument comes from the entity and the second from this row.
			int parentRow = (Integer) ZReflectionUtils.getPropertyValue(entity, rowNumProperty);
			currentExtractedEntityResult.setRows(parentRow, rowNum + 1);
		} else {
			currentExtractedEntityResult.setRows(rowNum + 1, rowNum + 1);
		}

		checkRequiredProperties(entity);
		// Code-text lookup is skipped once a required value is missing, so such a row gets only
		// the missing-value error.
		if (! currentExtractedEntityResult.isRequiredMissed()) {
			setCodeTextProperties(entity);
		}
		if (currentExtractedEntityResult.hasError()) {
			extractionResult.addEntityResult(currentExtractedEntityResult);
		}
	}

	protected void checkRequiredProperties(T entity) {
		PropertyDescriptor[] pds = sheetTemplate2.getPropertyDescriptors();
		UuidEntity checkingEntity = entity;
		Collection children = null;

		for (int i = 0; i < isColumnRequired.length; i++) {
			// Values before the child start column are checked on the root; from that column on
			// they are checked on the last element of the collection.
			if (sheetTemplate2.hasOneToMany() && i == sheetTemplate2.getChildContentFirstColumnIndex()) {
				children = sheetTemplate2.getOneToManyInfo().ensureCollectionProperty(entity);
				checkingEntity = (UuidEntity) ZCollectionUtils.getLastElement(children);
			}
			if (isColumnRequired[i]) {
				Object value = ZReflectionUtils.getPropertyValue(checkingEntity, pds[i]);
				if (ZStringUtils.isEmpty(value)) {
					// Returns at the first empty required value, so a row records at most one
					// missing-value error.
					currentExtractedEntityResult.missRequired(sheetTemplate2.hasOneToMany());
					return;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void setCodeTextProperties(T rootEntity) {
		UuidEntity fillingEntity = rootEntity;
		PropertyDescriptor[] pds = sheetTemplate2.getPropertyDescriptors();

		for (int colIdx = 0; colIdx < pds.length; colIdx++) {
			PropertyDescriptor property = pds[colIdx];

			if (sheetTemplate2.hasOneToMany() && colIdx == sheetTemplate2.getChildContentFirstColumnIndex()) {
				Collection col = sheetTemplate2.getOneToManyInfo().ensureCollectionProperty(rootEntity);
				fillingEntity = (UuidEntity) ZCollectionUtils.getLastElement(col);
			}

			if (codetextAware[colIdx]) {
				String propertyValue = (String) ZReflectionUtils.getPropertyValue(fillingEntity, property);
				if (! ZStringUtils.isEmpty(propertyValue)) {
					Method getter = property.getReadMethod();
					IntrospectionExtensionData extensionData = beanExtDataMap.get(getter.getDeclaringClass());
					// The primary property decides the lookup. A String primary is found by text
					// and receives its code. A @ManyToOne primary is found by code and receives a
					// reference entity. Any other type is left untouched.
					PropertyDescriptor primary = extensionData.getPrimaryProperty(property);
					if (primary.getPropertyType() == String.class) {
						setCodeByText(fillingEntity, primary, propertyValue, colIdx);
					} else if (primary.getReadMethod().isAnnotationPresent(ManyToOne.class)) {
						CodeText item = setManyToOneByCode(fillingEntity, primary, propertyValue, colIdx);
						if (item != null) {
							setTextByCode(extensionData, fillingEntity, primary, item);
						}
					}
				}
			}
		}
	}

	protected ExtractedEntityResult currentExtractedEntityResult;

	protected void addErrorToCurrentEntityResult(String msg) {
		if (sheetTemplate2.hasOneToMany()) {
			// In one-to-many mode the message is prefixed with the result's row, so errors stay
			// traceable when several sheet rows feed one entity.
			msg = "第 " + currentExtractedEntityResult.getRow() + " 行的" + msg;
		}
		currentExtractedEntityResult.addError(msg);
	}

	protected CodeText setCodeByText(UuidEntity entity, PropertyDescriptor codeProperty, String text, int columnIndex) {
		CodeText item = tables[columnIndex].getByText(text, false);
		if (item != null) {
			// On a match the code replaces nothing on the text property; it only fills the primary
			// code property.
			ZReflectionUtils.setPropertyValue(entity, codeProperty, item.getCode());
			return item;
		} else {
			addErrorToCurrentEntityResult(getInvalidCodeTextMsg(headers[columnIndex], text));
			return null;
		}
	}

	protected CodeText setManyToOneByCode(UuidEntity entity, PropertyDescriptor manyToOneProperty, String code, int columnIndex) {
		CodeText item = tables[columnIndex].getByCode(code, false);
		if (item != null) {
			Class<?> oneEntityClass = WamUtils.findConcreteClass(manyToOneProperty.getPropertyType());
			// The referenced entity is a new instance carrying only the dictionary item's id, not
			// an instance loaded through the dao.
			UuidEntity oneEntity = (UuidEntity)ZEntityUtils.newEntityWithId(oneEntityClass, item.getId());
			ZReflectionUtils.setPropertyValue(entity, manyToOneProperty, oneEntity);
			return item;
		} else {
			addErrorToCurrentEntityResult(getInvalidCodeTextMsg(headers[columnIndex], code));
			return null;
		}
	}

	protected void setTextByCode(IntrospectionExtensionData extensionData, UuidEntity entity, PropertyDescriptor codeProperty, CodeText item) {
		PropertyDescriptor[] spArray = extensionData.getSecondaryProperties(codeProperty);
		// Text is copied only when exactly one secondary property exists; with zero or several,
		// nothing is set.
		if (spArray != null && spArray.length == 1) {
			ZReflectionUtils.setPropertyValue(entity, spArray[0], item.getText());
		}
	}

	protected String getInvalidCodeTextMsg(String colHead, String content) {
		// The column header is wrapped in 〖〗 and the offending value in 【】.
		return "〖" + colHead + "〗 所填的【" + content + "】在基础信息中找不到";
	}
}
