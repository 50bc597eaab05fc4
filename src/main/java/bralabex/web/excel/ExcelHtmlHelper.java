package bralabex.web.excel;

import java.util.Formatter;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * 支持Excel2003/2007两种类型的Html支撑类
 * 
 */
public interface ExcelHtmlHelper {
    /**
     * 输出特殊的颜色样式
     * 
     * @param style
     * @param formatter
     */
    void printColorStyles(CellStyle style, Formatter formatter);
}
