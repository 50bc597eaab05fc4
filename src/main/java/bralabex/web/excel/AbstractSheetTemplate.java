/*
 * Base class for filling one worksheet from a SheetResult. Subclasses implement fill. The class
 * also offers a helper that lays a PNG watermark over an Excel 2003 (HSSF) sheet. The watermark is
 * made see-through by setting an Escher picture property through a reflectively obtained HSSFShape
 * method, which is looked up once and cached.
 */
package bralabex.web.excel;

import java.lang.reflect.Method;

import org.apache.poi.ddf.EscherProperties;
import org.apache.poi.ddf.EscherProperty;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.util.ReflectionUtils;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;

/**
 * excel模板类
 * 
 */
public abstract class AbstractSheetTemplate {

    /**
     * 填充一个sheet
     * 
     * @param targetSheet
     *            - 目标sheet
     * @param sheetResult
     *            - 填充数据
     */
    public abstract void fill(Sheet targetSheet, SheetResult sheetResult);

    /**
     * 插入Excel2003水印
     * 
     * @param targetSheet
     *            - 注入sheet
     * @param sheetResult
     *            - 包含水印数据
     */
    protected void addExcel2003Watermark(Sheet targetSheet, SheetResult sheetResult) {
        // Without watermark bytes there is nothing to draw, and the HSSF casts below are never
        // reached.
        if (ZCollectionUtils.isEmpty(sheetResult.getWatermarkData())) {
            return;
        }
        HSSFWorkbook workbook = (HSSFWorkbook) targetSheet.getWorkbook();
        // The casts assume an HSSF (.xls) sheet. An XSSF sheet would fail here with
        // ClassCastException.
        HSSFPatriarch drawingPatriarch = (HSSFPatriarch) targetSheet.createDrawingPatriarch();
        // The anchor spans from the top-left of column 1, row 1 to the far edge of column 10, row
        // 20. In HSSF, 1023 and 255 are the largest in-cell dx and dy offsets.
        HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 1023, 255, (short) 1, 1, (short) 10, 20);

        int index = workbook.addPicture(sheetResult.getWatermarkData(), Workbook.PICTURE_TYPE_PNG);
        HSSFPicture picture = drawingPatriarch.createPicture(anchor, index);
        // Marks pure white (RGB 0xFFFFFF) in the picture as the transparent colour, so the sheet
        // content shows through white areas.
        EscherSimpleProperty prop = new EscherSimpleProperty(EscherProperties.BLIP__TRANSPARENTCOLOR, 0xFFFFFF);
        ZReflectionUtils.invokeMethod(getHssfShapeSetPropertyValueMethod(), picture, prop);
    }

    /**
     * Cached on first use by the getter below and shared by all subclasses.
     */
    private static Method hssfShapeSetPropertyValueMethod;

    /**
     * Finds HSSFShape.setPropertyValue(EscherProperty) and forces it accessible so that it can be
     * called on the picture. Later calls return the cached Method.
     */
    private static Method getHssfShapeSetPropertyValueMethod() {
        if (hssfShapeSetPropertyValueMethod == null) {
            hssfShapeSetPropertyValueMethod = ReflectionUtils.findMethod(HSSFShape.class,
                    "setPropertyValue", EscherProperty.class);
            hssfShapeSetPropertyValueMethod.setAccessible(true);
        }
        return hssfShapeSetPropertyValueMethod;
    }

}
