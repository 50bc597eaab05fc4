/*
 * Turns each extracted sheet row into checked entity data when the extraction context is a
 * SheetTemplate. preExtraction builds arrays indexed by column position, parallel to the
 * template's property descriptors: code-text flags and lookup tables, required flags and header
 * texts. preSetPropertyValues stamps the 1-based row number, and postSetPropertyValues checks
 * required columns and turns code-text values into codes or many-to-one references. Failures build
 * up in currentExtractedEntityResult, which is kept across rows until it records an error. Only
 * results with errors are added to extractionResult.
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
import bralabex.web.beans.IntrospectionExtensionData;
import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.web.service.CommonService;
import bralabex.data.util.ZEntityUtils;
import bralabex.web.excel.ExcelUtils;
import bralabex.web.excel.SheetTemplate;

public class SheetTemplateEntityExtractionListener<T extends UuidEntity> extends EntityExtractionAdapter<T> {

	protected CommonDao dao;

	protected CommonService service;

	protected SheetTemplate sheetTemplate;

	protected CachedIntrospectionResultsProxy rootProxy;
	
	/**
	 * Resolved once per template, preferring "rowNumber" over "rowNum"; stays null when the root
	 * class has neither, and then no row number is written or read.
	 */
	protected PropertyDescriptor rowNumProperty;

	protected CachedIntrospectionResultsProxy childProxy;

	/**
	 * True at index i only when column i is a String property whose getter carries CodeTextInfo
	 * and whose declaring class has IntrospectionExtensionData; tables[i] is filled for the same
	 * indexes.
	 */
	protected boolean[] codetextAware;

	protected Map<Class<?>, IntrospectionExtensionData> beanExtDataMap = new HashMap<>(4);

	protected CodeTextTable[] tables;

	protected boolean[] isColumnRequired;

	protected String[] headers;

	protected final ExtractionResult extractionResult = new ExtractionResult();

	/**
	 * Reused across rows while it has no error, so several rows can add to one result; it is
	 * replaced on the next row once it has an error.
	 */
	protected ExtractedEntityResult currentExtractedEntityResult;

	/**
	 * @param dao
	 *            the dao to set
	 */
	public void setDao(CommonDao dao) {
		this.dao = dao;
	}

	/**
	 * @param service
	 *            the service to set
	 */
	public void setService(CommonService service) {
		this.service = service;
	}

	@Override
	public void preExtraction(Sheet sheet, Object context) {
		// getContext() and the inherited sheet field, used by the initialization below, are read
		// after the superclass has handled the call; any other context leaves sheetTemplate null,
		// and postSetPropertyValues then does nothing.
		super.preExtraction(sheet, context);

		if (context instanceof SheetTemplate) {
			sheetTemplate = (SheetTemplate) getContext();
			initOnSheetTemplate2();
		}

	}

	/**
	 * @return the extractionResult
	 */
	public ExtractionResult getExtractionResult() {
		return extractionResult;
	}

	protected void initOnSheetTemplate2() {
		rootProxy = CachedIntrospectionResultsProxy.forClass(sheetTemplate.getRootEntityClass());
		rowNumProperty = rootProxy.getPropertyDescriptor("rowNumber", false);
		if(rowNumProperty == null) {
			rowNumProperty = rootProxy.getPropertyDescriptor("rowNum", false);	
		}

		// The child introspection is needed only when the template maps a one-to-many collection.
		if (sheetTemplate.getOneToManyInfo() != null) {
			childProxy = CachedIntrospectionResultsProxy.forClass(sheetTemplate.getOneToManyInfo().getTargetEntityClass());
		}

		prepareForCodeTextProperties(sheetTemplate);
		prepareForRequiredValidation(sheetTemplate);

	}

	protected void prepareForCodeTextProperties(SheetTemplate sheetTemplate) {
		PropertyDescriptor[] pds = sheetTemplate.getPropertyDescriptors();
		Set<String> pdNames = ZCollectionUtils.stringSet();
		for (PropertyDescriptor pd : pds) {
			pdNames.add(pd.getName());
		}

		codetextAware = new boolean[pds.length];
		tables = new CodeTextTable[pds.length];

		// 找到代码翻译属性,做下标记
		CodeTextInfo codeTextInfo = null;
		for (int i = 0; i < pds.length; i++) {
			PropertyDescriptor pd = pds[i];
			if (pd.getPropertyType() == String.class) {
				codeTextInfo = pd.getReadMethod() != null ? pd.getReadMethod().getAnnotation(CodeTextInfo.class) : null;
				if (codeTextInfo != null) {
					// 扩展信息缓存在 beanExtDataMap 里面, 设置代码属性时使用
					IntrospectionExtension extension = CachedIntrospectionResultsProxy.getExtension(pd.getReadMethod()
							.getDeclaringClass());
					// The extension data is cached by bean class so setCodeTextProperties can
					// later find the primary and secondary properties linked to this display
					// property.
					IntrospectionExtensionData extensionData = extension != null ? (IntrospectionExtensionData) extension
							.getExtData0(IntrospectionExtensionData.class) : null;
					if (extensionData != null) {
						beanExtDataMap.put(extensionData.getBeanClass(), extensionData);
						tables[i] = CodeTextUtils.getFetcher().get(codeTextInfo.table());

						codetextAware[i] = true;
					}

				}

			}
		}

	}

	/**
	 * 从表头读取列名, 带 '*' 的列为必填
	 */
	protected void prepareForRequiredValidation(SheetTemplate sheetTemplate) {
		PropertyDescriptor[] pds = sheetTemplate.getPropertyDescriptors();
		isColumnRequired = new boolean[pds.length];
		headers = new String[pds.length];
		// Header rows are every row above the first content cell. For example, with the first
		// content cell at row 2, column 1, rows 0 and 1 are headers, and column c reads cells at
		// column 1 + c.
		int lastHeadRowIdx = sheetTemplate.getFirstContentCellAddr().getRow() - 1;
		Row[] headRows = new Row[lastHeadRowIdx + 1];
		for (int i = 0; i <= lastHeadRowIdx; i++) {
			headRows[i] = ExcelUtils.getRow(sheet, i, false);
		}
		for (int c = 0; c < pds.length; c++) {
			// The scan runs from the lowest header row upward and keeps the first non-empty text,
			// so a lower header row wins over a merged title above it. Any '*' in that text marks
			// the column required. A column with no header text keeps a null header and is
			// optional.
			for (int r = lastHeadRowIdx; r >= 0; r--) {
				if (headRows[r] != null) {
					Cell cell = ExcelUtils.getCell(headRows[r], sheetTemplate.getFirstContentCellAddr().getColumn() + c, false);
					if (cell != null) {
						String text = cell.getStringCellValue();
						if (ZStringUtils.notEmpty(text)) {
							headers[c] = text;
							isColumnRequired[c] = (text.lastIndexOf('*') >= 0);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void preSetPropertyValues(int rowNum, T entity) {
		if (rowNumProperty != null) {
			// The 0-based row index is stored 1-based, e.g. index 4 becomes row 5, which matches
			// the row numbers users see in the sheet.
			ZReflectionUtils.setPropertyValue(entity, rowNumProperty, rowNum + 1);
		}
	}

	@Override
	public void postSetPropertyValues(int rowNum, T entity) {
		if (sheetTemplate == null) {
			return;
		} else if (currentExtractedEntityResult == null || currentExtractedEntityResult.hasError()) {
			currentExtractedEntityResult = new ExtractedEntityResult();
		}

		// 处理 ExtractedEntityResult
		if (sheetTemplate.hasOneToMany() && rowNumProperty != null) {
			// The row-number property must hold an Integer here. Its value becomes the start of
			// the range and the current row the end, so a parent spanning rows 5 to 7 reports
			// setRows(5, 7).
			int parentRow = (Integer) ZReflectionUtils.getPropertyValue(entity, rowNumProperty);
			currentExtractedEntityResult.setRows(parentRow, rowNum + 1);
		} else {
			currentExtractedEntityResult.setRows(rowNum + 1, rowNum + 1);
		}

		// Validate
		checkRequiredProperties(entity);
		// Code translation is skipped once a required value is missing, so a row never reports
		// both kinds of error.
		if (!currentExtractedEntityResult.isRequiredMissed()) {
			// Set CodeText Properties
			setCodeTextProperties(entity);
		}

		if (currentExtractedEntityResult.hasError()) {
			extractionResult.addEntityResult(currentExtractedEntityResult);
		}
	}

	protected void checkRequiredProperties(T entity) {
		PropertyDescriptor[] pds = sheetTemplate.getPropertyDescriptors();

		UuidEntity checkingEntity = entity;
		Collection children = null;

		// Columns before the child start index are read from the root entity, and columns from
		// that index on are read from the newest element of the child collection. Checking stops
		// at the first empty required value, so each row records at most one missing-value error.
		for (int i = 0; i < isColumnRequired.length; i++) {
			if (sheetTemplate.hasOneToMany() && i == sheetTemplate.getChildContentFirstColumnIndex()) {
				children = sheetTemplate.getOneToManyInfo().ensureCollectionProperty(entity);
				checkingEntity = (UuidEntity) ZCollectionUtils.getLastElement(children);
			}

			if (isColumnRequired[i]) {
				Object value = ZReflectionUtils.getPropertyValue(checkingEntity, pds[i]);
				if (ZStringUtils.isEmpty(value)) {
					currentExtractedEntityResult.missRequired(sheetTemplate.hasOneToMany());
					return;
				}
			}
		}

	}

	protected void setCodeTextProperties(T rootEntity) {
		UuidEntity fillingEntity = rootEntity;

		PropertyDescriptor[] pds = sheetTemplate.getPropertyDescriptors();
		for (int colIdx = 0; colIdx < pds.length; colIdx++) {
			PropertyDescriptor property = pds[colIdx];
			if (sheetTemplate.hasOneToMany() && colIdx == sheetTemplate.getChildContentFirstColumnIndex()) {
				Collection col = sheetTemplate.getOneToManyInfo().ensureCollectionProperty(rootEntity);
				fillingEntity = (UuidEntity) ZCollectionUtils.getLastElement(col);
			}

			if (codetextAware[colIdx]) {
				String propertyValue = (String) ZReflectionUtils.getPropertyValue(fillingEntity, property);
				// Empty values are left alone. Otherwise the primary property decides what
				// happens: a String primary receives the code found by display text, and a
				// ManyToOne primary takes the cell value as a code, receives a reference entity,
				// and then has its single secondary text property filled.
				if (!ZStringUtils.isEmpty(propertyValue)) {
					CodeText item;
					Method getter = property.getReadMethod();
					IntrospectionExtensionData extensionData = beanExtDataMap.get(getter.getDeclaringClass());
					PropertyDescriptor primary = extensionData.getPrimaryProperty(property);
					if (primary.getPropertyType() == String.class) {
						setCodeByText(fillingEntity, primary, propertyValue, colIdx);
					} else if (primary.getReadMethod().isAnnotationPresent(ManyToOne.class)) {
						item = setManyToOneByCode(fillingEntity, primary, propertyValue, colIdx);
						if (item != null) {
							setTextByCode(extensionData, fillingEntity, primary, item);
						}
					}
				}
			}
		}

	}

	protected void addErrorToCurrentEntityResult(String msg) {
		if (sheetTemplate.hasOneToMany()) {
			// With one-to-many templates a result can span several rows, so the message is
			// prefixed with the row number taken from the current result.
			msg = new StringBuilder("第 ").append(currentExtractedEntityResult.getRow()).append(" 行的").append(msg).toString();
		}
		currentExtractedEntityResult.addError(msg);
	}

	protected CodeText setCodeByText(UuidEntity entity, PropertyDescriptor codeProperty, String text, int columnIndex) {
		// Returns the matched item after storing its code. An unknown text records an error naming
		// the column header and returns null.
		CodeText item = tables[columnIndex].getByText(text, false);
		if (item != null) {
			ZReflectionUtils.setPropertyValue(entity, codeProperty, item.getCode());
			return item;
		} else {
			addErrorToCurrentEntityResult(getInvalidCodeTextMsg(headers[columnIndex], text));
		}
		return null;
	}

	protected CodeText setManyToOneByCode(UuidEntity entity, PropertyDescriptor manyToOneProperty, String code, int columnIndex) {
		CodeText item = tables[columnIndex].getByCode(code, false);
		if (item != null) {
			Class<?> oneEntityClass = WamUtils.findConcreteClass(manyToOneProperty.getPropertyType());
			// The reference is a new instance of the concrete class of the property type, carrying
			// only the item's id.
			UuidEntity oneEntity = (UuidEntity) ZEntityUtils.newEntityWithId(oneEntityClass, item.getId());
			ZReflectionUtils.setPropertyValue(entity, manyToOneProperty, oneEntity);
			return item;
		} else {
			addErrorToCurrentEntityResult(getInvalidCodeTextMsg(headers[columnIndex], code));
		}
		return null;
	}

	protected void setTextByCode(IntrospectionExtensionData extensionData, UuidEntity entity, PropertyDescriptor codeProperty,
			CodeText item) {
		PropertyDescriptor[] spArray = extensionData.getSecondaryProperties(codeProperty);
		// The text is copied only when exactly one secondary property is linked; none or several
		// leave the entity unchanged.
		if (spArray != null && spArray.length == 1) {
			ZReflectionUtils.setPropertyValue(entity, spArray[0], item.getText());
		}
	}

	protected String getInvalidCodeTextMsg(String colHead, String content) {
		// Builds the message from the column header and the content that had no match.
		return new StringBuilder("〖").append(colHead).append("〗 所填的【").append(content).append("】在基础信息中找不到").toString();
	}

}
