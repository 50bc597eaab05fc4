/*
 * Holds the HTML output for a workbook: one SheetHtmlContent per sheet, created in workbook order
 * with the sheet's name and index, plus one style buffer for the whole workbook. The builders
 * start empty, and the getters return them directly, so callers append into them in place.
 */
package bralabex.web.excel;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.util.Assert;

/**
 * <pre>
 *     the workbook html content for use with &lt;th:utext&gt;
 * </pre>
 */
public class WorkbookHtmlContent {

    private final List<SheetHtmlContent> sheetContents;

    /**
     * One buffer shared by all sheets, not one per sheet.
     */
    private final StringBuilder styles = new StringBuilder(512);

    public WorkbookHtmlContent(Workbook workbook) {
        Assert.notNull(workbook);
        int sheetSize = workbook.getNumberOfSheets();
        sheetContents = new ArrayList<>(sheetSize);
        for (int i = 0; i < sheetSize; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            SheetHtmlContent sheetModel = new SheetHtmlContent(sheet.getSheetName(), i);
            sheetContents.add(sheetModel);
        }
    }

    public StringBuilder getStyles() {
        return styles;
    }

    /**
     * The index matches the workbook's sheet index; an index outside the sheet count throws
     * IndexOutOfBoundsException.
     */
    public SheetHtmlContent getSheetContent(int sheetIndex) {
        return sheetContents.get(sheetIndex);
    }

    public List<SheetHtmlContent> getSheetContents() {
        return sheetContents;
    }

    public static class SheetHtmlContent {
        private final String name;
        private final int index;
        private final StringBuilder html = new StringBuilder(512);

        public SheetHtmlContent(String name, int index) {
            this.name = name;
            this.index = index;
        }

        /**
         * Returns the live builder, so appends land in this sheet's content.
         */
        public StringBuilder getHtml() {
            return html;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }
    }
}
