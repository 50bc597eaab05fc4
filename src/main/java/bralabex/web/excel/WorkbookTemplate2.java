/*
 * Workbook template in which each sheet has its own SheetTemplate2: the target workbook is opened
 * from the template path, and each SheetResult is written into the sheet at its own sheet index by
 * the given template's fill.
 */
package bralabex.web.excel;

import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <pre>
 * 文档模板, 一个sheet对应一个不同的FieldSet
 * </pre>
 */
public class WorkbookTemplate2 extends AbstractWorkbookTemplate {

    protected WorkbookTemplate2(Path templatePath, SheetTemplate2...sheetTemplates) {
        super(templatePath);
        this.sheetTemplates = sheetTemplates;
    }

    @Override
    protected Workbook getTargetWorkbook() {
        return ExcelUtils.openWorkbook(templatePath, false);
    }

    @Override
    protected void fillSheet(Workbook targetWorkbook, AbstractSheetTemplate sheetTemplate, SheetResult sheetResult) {
        // The sheet is chosen by the result's index, not by the template's position in the array.
        Sheet targetSheet = targetWorkbook.getSheetAt(sheetResult.getSheetIndex());
        sheetTemplate.fill(targetSheet, sheetResult);
    }
}
