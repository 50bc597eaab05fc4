/*
 * Maps a run of sheet columns to entity properties, in both directions. fill writes each row of a
 * query result under the first content cell, one column per property descriptor, using styles
 * taken from the row just above. extractEntities walks the rows from the first content row to the
 * last, builds one root entity per row and lets the listener see each step. When a one-to-many
 * path is configured, columns from childContentFirstColumnIndex onward fill a child entity linked
 * to its root, and consecutive rows the listener calls the same root are merged into one. Static
 * helpers print an entity's declared field names as a Java String array literal.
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

import bralabex.core.util.Filter;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZDateUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.ManyToOneInfo;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.domain.support.SimplePropertyInfo;
import bralabex.web.jackson.annotation.JsonBooleanFormat;

/**
 * <pre>
 * sheet template for <b>one</b> set of fields : ONE header & ONE content
 * </pre>
 */
@SuppressWarnings("unchecked")
public class SheetTemplate2 extends AbstractSheetTemplate{

    /**
     * Top-left cell of the data block; the property at descriptor index i lives in column
     * firstContentCellAddr.getColumn() + i.
     */
    private final CellAddress       firstContentCellAddr;
    private final Class<?>          rootEntityClass;

    /**
     * Array order is column order, so each descriptor's index is also its column offset from the
     * first content column.
     */
    private final PropertyDescriptor[] propertyDescriptors;

    // 从第几个字段开始需要处理OneToMany类型
    private final int               childContentFirstColumnIndex;
    /**
     * Both this and mappedByInfo are null unless childContentFirstColumnIndex is above zero;
     * hasOneToMany relies on that.
     */
    private final OneToManyInfo     oneToManyInfo;
    private final ManyToOneInfo     mappedByInfo;

    /**
     * Rebuilt on every fill call; a null entry leaves that column's cell style as it is.
     */
    private CellStyle[]             columnStyles; // cell-styles for each column

    /**
     * Index 0 and a null path mean the template has no one-to-many part.
     */
    public SheetTemplate2(String firstContentCellAddr, Class<?> rootEntityClass, PropertyDescriptor[] rootEntityPds) {
        this(firstContentCellAddr, rootEntityClass, rootEntityPds, 0, null);
    }

    public SheetTemplate2(String firstContentCellAddr, Class<?> rootEntityClass,
                          PropertyDescriptor[] propertyDescriptors,
                          int childContentFirstColumnIndex,
                          String oneToManyFieldPath) {
        super();
        Assert.hasText(firstContentCellAddr);
        if (propertyDescriptors == null || propertyDescriptors.length == 0) {
            throw new IllegalArgumentException("[rootEntityPds] is requried");
        }
        Assert.noNullElements(propertyDescriptors);
        // Zero or a negative index disables the one-to-many part, so the path is only required for
        // a positive index.
        if (childContentFirstColumnIndex > 0) {
            Assert.hasText(oneToManyFieldPath);
        }
        this.firstContentCellAddr = new CellAddress(firstContentCellAddr);
        this.propertyDescriptors = propertyDescriptors;
        // The resolved concrete class is what extractEntities instantiates, while the relationship
        // lookups below use the constructor argument as passed.
        this.rootEntityClass = WamUtils.findConcreteClass(rootEntityClass);
        this.childContentFirstColumnIndex = childContentFirstColumnIndex;
        if (childContentFirstColumnIndex > 0) {
            this.oneToManyInfo = OneToManyInfo.getInfo(rootEntityClass, oneToManyFieldPath);
            // The annotation's mappedBy names the property on the child entity that points back to
            // the root; its leaf setter is called during extraction.
            this.mappedByInfo = ManyToOneInfo.getInfo(oneToManyInfo.getTargetEntityClass(), oneToManyInfo.getAnnotation().mappedBy());
        } else {
            this.oneToManyInfo = null;
            this.mappedByInfo = null;
        }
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
        return (oneToManyInfo != null);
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

    /**
     * fill data into target-sheet
     *
     * @param targetSheet the Sheet impl
     * @param sheetResult the query-result from a certain sheet
     */
    @Override
    public void fill(Sheet targetSheet, SheetResult sheetResult) {
        // Only templates without a one-to-many part can be filled.
        if (oneToManyInfo != null) {
            throw new UnsupportedOperationException("can not fill a sheet with an OneToMany field : " + oneToManyInfo.toString());
        }

        // init columns styles for columns
        initColumnStyles(targetSheet);

        RowCellValueExtractor extractor = sheetResult.getExtractor();
        List<?>               content = sheetResult.getBlockContent(0);
        // Starts one row early because the loop increments first; with the first content cell on
        // row index 4, the first data row goes to index 4.
        int                   rowIdx = firstContentCellAddr.getRow() - 1;

        for (Object rowData : content) {
            rowIdx++;
            Row row = ExcelUtils.getRow(targetSheet, rowIdx);

            for (int i = 0; i < propertyDescriptors.length; i++) {
                PropertyDescriptor pd = propertyDescriptors[i];
                // With the first content column C (index 2), descriptor 3 is written to column F
                // (index 5).
                Cell cell = ExcelUtils.getCell(row, firstContentCellAddr.getColumn() + i);
                if (columnStyles[i] != null) {
                    cell.setCellStyle(columnStyles[i]);
                }
                Object cellValue = extractor.extract(rowData, pd.getName());
                ExcelUtils.setCellValue(cell, cellValue, pd.getPropertyType());
            }
        }
    }

    /**
     * Takes each column's style from the row just above the first content row; for a block
     * starting at A5 (row index 4) the styles come from row index 3.
     */
    private void initColumnStyles(Sheet targetSheet) {
        columnStyles = new CellStyle[propertyDescriptors.length];
        // 使用内容首行之前一行的cell-style
        Row headRow = ExcelUtils.getRow(targetSheet, firstContentCellAddr.getRow() - 1, false);
        if (headRow != null) {
          for (int col = 0; col < columnStyles.length; col++) {
              Cell cell = ExcelUtils.getCell(headRow, firstContentCellAddr.getColumn() + col, false);
              if (cell != null) {
                  columnStyles[col] = cell.getCellStyle();
              }
          }
        }
    }

    /**
     * 从sheet中读取实体对象
     *
     * @param rootEntityClass entity-class
     * @param sheet the source sheet
     * @param listener listener-hooks
     * @param <T> specific entity
     * @return list of entities containing specific properties are set from sheet
     */
    public <T extends UuidEntity> List<T> extractEntities(Class<T> rootEntityClass, Sheet sheet, EntityExtractionListener<T> listener) {
        // Delegates to the untyped overload; the cast to List<T> is unchecked.
        return (List<T>) extractEntities(sheet, listener);
    }

    /**
     *  从sheet中读取实体对象
     *
     * @param sheet source sheet
     * @param listener listener-hooks
     * @return list of loaded entities from sheet
     */
    public List<UuidEntity> extractEntities(Sheet sheet, EntityExtractionListener listener) {

        // listener is required for one-to-many sheet
        if (oneToManyInfo != null) {
            // Needed because fillEntityProperties calls listener.isSameRootEntity at the child
            // boundary column.
            Assert.notNull(listener, "[listener] is required");
        }

        // A sizing hint only: with the first content row at 3 and the last row at 10 this gives 9,
        // or 4 when rows may merge; Math.max keeps it at zero or above when the sheet ends before
        // the first content row.
        int capacity = sheet.getLastRowNum() - firstContentCellAddr.getRow() + 2;
        if (oneToManyInfo != null) {
            capacity /= 2;
        }

        List<UuidEntity> rootEntities = new ArrayList<>(Math.max(capacity, 0));
        UuidEntity lastRootEntity = null;

        if (listener != null) {
            listener.preExtraction(sheet, this);
        }

        // 遍历行
        for (int rowNum = firstContentCellAddr.getRow() ; rowNum <= sheet.getLastRowNum() ; rowNum++) {
            // Rows absent from the sheet are skipped; a row that exists but is blank is still
            // turned into an entity.
            Row row = ExcelUtils.getRow(sheet, rowNum, false);
            if (row == null) {
                continue;
            }

            // A fresh root is made for every row, even one that later merges into the previous
            // root; in that case this instance is dropped.
            UuidEntity curRootEntity = (UuidEntity) ZReflectionUtils.newInstance(rootEntityClass);
            try {

                if (listener != null) {
                    listener.preSetPropertyValues(rowNum, curRootEntity);
                }

                // The result may be lastRootEntity rather than the instance passed in, which the
                // identity check below relies on.
                curRootEntity = fillEntityProperties(lastRootEntity, curRootEntity, row, listener);

                if (listener != null) {
                    listener.postSetPropertyValues(rowNum, curRootEntity);
                }

            } catch (Exception exception) {
                // Any failure, including one from a listener hook, is wrapped with the row number
                // and the entity built so far.
                throw new EntityExtractionException(curRootEntity, "failed to extract entity at row : " + row.getRowNum(),exception);
            }

            // 检查与上一行是否引用了同一个实体
            if (curRootEntity != lastRootEntity) {
                // add to result list if not same with last entity ont this row
                rootEntities.add(curRootEntity);
                // Compared by reference: a row merged into the previous root only adds its child
                // to that root and does not add a list entry.
                lastRootEntity = curRootEntity;
            }
        } // 遍历行结束

        if (listener != null) {
            // Receives the complete list once every row has been read.
            listener.postExtraction(rootEntities);
        }

        return rootEntities;
    }

    /**
     * 从excel的一行数据中取出相应的值来构建entity对象<br/>
     * @param lastRootEntity the last-root-entity
     * @param curRootEntity cur-root-entity
     * @param row the excel row
     * @param listener the listener
     * @return the new-cur-root-entity
     */
    private UuidEntity fillEntityProperties(UuidEntity      lastRootEntity,
                                            UuidEntity      curRootEntity,
                                            Row             row,
                                            EntityExtractionListener listener) {
        // fillingEntity starts as the root and switches to the new child at the boundary column,
        // so earlier columns go to the root and later ones to the child.
        int                 firstColIdx = firstContentCellAddr.getColumn();
        boolean             hasOneToMany = (oneToManyInfo != null);

        UuidEntity          child = null;
        UuidEntity          fillingEntity = curRootEntity;

        for (int i = 0 ; i < propertyDescriptors.length ; i++) {
            // With childContentFirstColumnIndex 3 and six descriptors, descriptors 0 to 2 set the
            // root and 3 to 5 set the child.
            if (hasOneToMany && i == childContentFirstColumnIndex) {
                child = (UuidEntity) ZReflectionUtils.newInstance(oneToManyInfo.getConcreteTargetEntityClass());
                fillingEntity = child;
                // 针对OneToMany，需要检查上一行和当前行是不是同一root-entity
                if (listener.isSameRootEntity(lastRootEntity, curRootEntity)) {
                    // 如果是同一rootEntity，直接将它的oneToMany字段赋值
                    curRootEntity = lastRootEntity;
                }
                // The root columns have already been written to curRootEntity, so isSameRootEntity
                // compares the previous root with this row's root values; on a match the child
                // joins the previous root's collection and that root is returned.
                Collection<UuidEntity> children = (Collection<UuidEntity>)oneToManyInfo.ensureCollectionProperty(curRootEntity);
                children.add(child);
                // Sets the child's back-reference to whichever root it was added to.
                ZReflectionUtils.invokeMethod(mappedByInfo.getLeafSetter(), child, curRootEntity);
            }
            PropertyDescriptor pd = propertyDescriptors[i];
            Cell cell = ExcelUtils.getCell(row, firstColIdx + i, false);
            // An absent cell leaves the property at whatever the new instance holds.
            if (cell != null) {
                // Passing the filling entity's class makes Boolean formats resolve against the
                // child's class for child columns.
                Object cellValue = extractPropertyValueFromCell(cell, fillingEntity.getClass(), pd);
                setPropertyValue(fillingEntity, pd, cellValue);
            }
        }
        return curRootEntity;
    }

    private Object extractPropertyValueFromCell(Cell cell, Class<?> entityClass, PropertyDescriptor pd) {

        Class<?> fieldType = pd.getPropertyType();
        String fieldName = pd.getName();

        try {
            Object cellValue = ExcelUtils.getCellValue(cell, fieldType);

            if (cellValue != null) {
                // Boolean text goes through the annotation-aware parser; other values pass through
                // when already assignable and are converted otherwise.
                if (fieldType == Boolean.class && cellValue instanceof String) {
                    cellValue = convertStringToBoolean(entityClass, fieldName, (String) cellValue);
                } else if (!fieldType.isAssignableFrom(cellValue.getClass())) {
                    cellValue = convert(cellValue, fieldType);
                }
            }

            return cellValue;

        } catch (Exception exception) {
            // The message names the entity, the property and the cell address, for example A5.
            throw new IllegalStateException(String.format("failed to extract[%s.%s] from cell[%s]",
                    entityClass.getSimpleName(), pd.getName(), cell.getAddress().formatAsString()), exception);
        }
    }

    private void setPropertyValue(UuidEntity entity, PropertyDescriptor pd, Object cellValue) {
        try {
            ZReflectionUtils.invokeMethod(pd.getWriteMethod(), entity, cellValue);
        } catch (Exception exception) {
            throw new IllegalStateException(String.format("failed to set %s.%s with value : %s",
                    entity.getClass().getSimpleName(), pd.getName(), (cellValue != null? cellValue.toString() : "<null>")), exception);
        }
    }

    private Boolean convertStringToBoolean(Class<?> entityClass, String fieldName, String value) {
        // The cast assumes the property resolves to a simple property; the format annotation is
        // read from the leaf of the path.
        SimplePropertyInfo fieldInfo = (SimplePropertyInfo) AbstractPropertyInfo.getInfo(entityClass, fieldName);
        JsonBooleanFormat format = fieldInfo.getAnnotationFromLeaf(JsonBooleanFormat.class);

        // Annotated texts are checked first, then the literals "true" and "false"; matching is
        // case-sensitive, so "TRUE" fails unless it is the annotation's trueText.
        if (format != null) {
            if (format.trueText().equals(value)) {
                return Boolean.TRUE;
            } else if (format.falseText().equals(value)) {
                return Boolean.FALSE;
            }
        }

        // use default
        if ("true".equals(value)) {
            return Boolean.TRUE;
        } else if ("false".equals(value)) {
            return Boolean.FALSE;
        }

        throw new IllegalArgumentException("can not convert [" + value + "] to Boolean");
    }

    /**
     * 尝试将fieldValue转化为fieldType类型, 无法转化时抛出异常
     *
     * @param fieldValue field value
     * @param fieldType the field-class
     * @return the converted value
     */
    private Object convert(Object fieldValue, Class<?> fieldType) {
        // Any value becomes a BigDecimal through its text; a Double 1.5 becomes "1.5", and text
        // that is not a number throws NumberFormatException.
        if (fieldType == BigDecimal.class) {
            return new BigDecimal(fieldValue.toString());
        }

        // Narrowing follows Number's rules, so a Double 2.9 becomes Integer 2; a Double 3.0
        // becomes the String "3.0".
        if (fieldValue instanceof Number) {
            Number number = (Number) fieldValue;
            if (fieldType == Double.class) {
                return number.doubleValue();
            } else if (fieldType == Integer.class) {
                return number.intValue();
            } else if (fieldType == Long.class) {
                return number.longValue();
            } else if (fieldType == String.class) {
                return number.toString();
            }

        } else if (fieldValue instanceof String) {

            // An empty string becomes null whatever the target type, before any parsing is tried.
            if (fieldValue.toString().isEmpty()) {
                return null;
            }

            if (fieldType == Date.class) {
                return ZDateUtils.parseString((String)fieldValue);
            } else if (fieldType == Double.class) {
                return Double.parseDouble((String)fieldValue);
            } else if (fieldType == Integer.class) {
                return Integer.parseInt((String)fieldValue);
            } else if (fieldType == Long.class) {
                return Long.parseLong((String)fieldValue);
            }
        }

        // Any pair not handled above ends here, for example a Number for a Short field.
        throw new UnsupportedOperationException("can not convert value with type["
                + fieldValue.getClass().getName() + "] to " + fieldType.getName());
    }

    /**
     * Prints with the default filter to System.out, leaves the stream open and discards any
     * exception.
     */
    public static void printFieldNamesFor(Class<?> entityClass) {
        try {
            printFieldNamesFor(entityClass, DefaultFieldFilter.INSTANCE, System.out, false);
        } catch (Exception exception) {

        }
    }

    /**
     * print the filtered field -names as array
     *
     * @param entityClass the entityClass
     * @param os the os
     * @param closeOnDone close-on-done
     * @throws Exception unexpected errors (for example: IOException)
     */
    public static void printFieldNamesFor(Class<?> entityClass, OutputStream os,
                                          boolean closeOnDone) throws Exception {
        printFieldNamesFor(entityClass, DefaultFieldFilter.INSTANCE, os, closeOnDone);
    }

    /**
     * Writes a newline, "new String[] { ", each accepted name quoted with a trailing comma on its
     * own line, then "};"; only fields declared on the class itself are listed, not inherited
     * ones, and a null filter accepts all of them.
     */
    public static void printFieldNamesFor(Class<?> entityClass, Filter<Field> fieldFilter, OutputStream os,
                                             boolean closeOnDone) throws Exception {

        OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
        writer.append(ZStringUtils.NEW_LINE).append("new String[] { ").append(ZStringUtils.NEW_LINE);
        for (Field field : entityClass.getDeclaredFields()) {

            if (fieldFilter == null || fieldFilter.isAcceptable(field)) {
                writer.append("    ").append("\"").append(field.getName())
                        .append("\",").append(ZStringUtils.NEW_LINE);
            }
        }
        writer.append("};").append(ZStringUtils.NEW_LINE);
        // Flushing pushes the buffered text into the stream even when closeOnDone is false and the
        // caller keeps the stream open.
        writer.flush();

        if (closeOnDone) {
            writer.close();
        }
    }

    /**
     * Rejects static fields, fields holding an entity or a collection, and names ending in "Code",
     * "Btm" or "Rn"; every other field is accepted.
     */
    public static class DefaultFieldFilter implements Filter<Field> {

        public static final DefaultFieldFilter INSTANCE = new DefaultFieldFilter();

        @Override
        public boolean isAcceptable(Field field) {
            if (Modifier.isStatic(field.getModifiers())) {
                return false;
            }
            Class<?> fieldType = field.getType();
            if (UuidEntity.class.isAssignableFrom(fieldType)
                    || Collection.class.isAssignableFrom(fieldType)) {
                return false;
            }

            String fieldName = field.getName();
            if (fieldName.endsWith("Code")
                    || fieldName.endsWith("Btm")
                    || fieldName.endsWith("Rn")) {
                return false;
            }

            return true;
        }
    }

}
