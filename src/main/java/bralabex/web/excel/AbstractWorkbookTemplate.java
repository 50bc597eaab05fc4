/*
 * Produces a filled Excel file from a template file. The constructor records the template path and
 * its lowercase extension, rejects xlsx, and then runs the init hook, where a subclass can set up
 * its sheet templates. gen pairs sheet template i with the result's sheet i and hands each pair to
 * fillSheet. It then writes the target workbook to a file with the template's extension in the
 * target folder. The workbook is closed both on failure and after writing.
 */
package bralabex.web.excel;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Workbook;

import org.apache.poi.util.IOUtils;
import bralabex.core.util.ZFileUtils;

/**
 * excel生成器模板
 * 
 */
public abstract class AbstractWorkbookTemplate {

    private static AtomicInteger autoIncIndex = new AtomicInteger();

    /**
     * Must be assigned, usually in init, before gen is called. gen iterates over its full length.
     */
    protected AbstractSheetTemplate[] sheetTemplates;

    protected final Path templatePath;

    protected final String fileExt;

    protected AbstractWorkbookTemplate(Path templatePath) {
        this.templatePath = templatePath;

        // For example, "report.XLS" yields "xls". That value is appended to every generated file
        // name.
        this.fileExt = ZFileUtils.getExtension(templatePath).toLowerCase();
        if (fileExt.equals("xlsx")) {
            throw new UnsupportedOperationException("xlsx type is not supported yet");
        }
        // Called from the base constructor, so it runs before the subclass's field initializers
        // and constructor body. Subclass fields are still at their defaults inside init.
        init();
    }

    protected void init() {
        // do nothing
    }

    @Override
    public String toString() {
        // Uses only the template's file name, not its folder.
        return this.templatePath.getFileName().toString();
    }

    /**
     * 获取指定的sheet模板
     * 
     * @param index
     *            - sheet索引
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractSheetTemplate> T getSheetTemplate(int index) {
        // The cast is unchecked. Asking for the wrong subtype fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) sheetTemplates[index];
    }

    /**
     * 获取指定的sheet模板
     * 
     * @param index
     *            - sheet索引
     * @param templateClass
     *            - 模板类型
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractSheetTemplate> T getSheetTemplate(int index, Class<T> templateClass) {
        // templateClass only fixes T at the call site. The array element is returned by the same
        // unchecked cast.
        return (T) sheetTemplates[index];
    }

    /**
     * 获取生成的目标workbook，注意：必须能生成可以进行写操作的workbook实例
     * 
     * @return
     */
    protected abstract Workbook getTargetWorkbook();

    /**
     * 生成excel文件，自动生成目标文件名
     * 
     * @param workbookResult
     *            - 填充目标
     * @param targetFolder
     *            - 目标文件夹
     * @return
     */
    public Path gen(WorkbookResult workbookResult, Path targetFolder) {
        // For example, a current time of 1000 ms with a counter at 3 gives "1000_3". The other gen
        // then appends ".xls".
        String genFileName = System.currentTimeMillis() + "_" + autoIncIndex.incrementAndGet();
        return gen(workbookResult, targetFolder, genFileName);
    }

    /**
     * 生成excel文件
     * 
     * @param workbookResult
     *            - 填充目标
     * @param targetFolder
     *            - 目标文件夹
     * @param targetFileName
     *            - 目标文件名
     * @return
     */
    public Path gen(WorkbookResult workbookResult, Path targetFolder, String targetFileName) {

        Workbook targetWorkbook = getTargetWorkbook();

        int i = 0;
        while (i < sheetTemplates.length) {
            try {
                // Sheet result i is matched to template i by position, so the WorkbookResult must
                // supply a result for every template index.
                fillSheet(targetWorkbook, sheetTemplates[i], workbookResult.getSheetResult(i));
            } catch (Exception exception) {
                IOUtils.closeQuietly(targetWorkbook);
                // The workbook is closed before rethrowing, and the index of the failing sheet
                // goes into the message.
                throw new ExcelException("failed to fill sheet : " + i, exception);
            }
            i++;
        }

        // The template's extension is always appended, so the caller passes a name without one.
        targetFileName += "." + fileExt;
        Path targetFilePath = targetFolder.resolve(targetFileName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFilePath.toFile());
            targetWorkbook.write(fos);
            fos.flush();
        } catch (Exception exception) {
            throw new ExcelException("failed to dump generated file : " + targetFileName, exception);
        } finally {
            // Runs on success and on a write failure, releasing both the stream and the workbook.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(targetWorkbook);
        }
        return targetFilePath;
    }

    protected abstract void fillSheet(Workbook targetWorkbook, AbstractSheetTemplate abstractSheetTemplate, SheetResult sheetResult);

}
