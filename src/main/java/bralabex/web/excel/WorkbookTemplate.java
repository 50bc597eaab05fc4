/*
 * Generates a workbook file from a template: the template at templatePath is opened, each
 * sheetTemplates[i] fills the sheet named by the WorkbookResult entry for index i, and the
 * workbook is written into the target folder and closed. Every template index needs a SheetResult,
 * otherwise the lookup fails and the error is wrapped as ExcelException.
 */
package bralabex.web.excel;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import org.apache.poi.util.IOUtils;
import bralabex.core.util.ZFileUtils;

public class WorkbookTemplate {
	private final Path templatePath;
	private final String fileExtension;
	private final SheetTemplate[] sheetTemplates;

	public WorkbookTemplate(Path templatePath, SheetTemplate... sheetTemplates) {
		super();
		this.templatePath = templatePath;
		// Lowercased once here and appended to every output name, e.g. template "report.XLSX" and
		// name "out" give "out.xlsx".
		this.fileExtension = ZFileUtils.getExtension(templatePath).toLowerCase();
		this.sheetTemplates = sheetTemplates;
	}

	public SheetTemplate getSheetTemplate(int index) {
		return this.sheetTemplates[index];
	}

	public Path gen(WorkbookResult workbookResult, Path targetFolder, String targetFileName) {
		// workbook
		final Workbook targetWorkbook = ExcelUtils.openWorkbook(this.templatePath, false);

		// sheet
		for (int i = 0; i < this.sheetTemplates.length; i++) {
			try {
				fillSheet(targetWorkbook, this.sheetTemplates[i], workbookResult.getSheetResult(i));
			} catch (Exception exception) {
				// The finally block below is not reached from here, so the workbook is closed
				// before rethrowing.
				IOUtils.closeQuietly(targetWorkbook);
				throw new ExcelException(new StringBuilder().append("failed to fill sheet : ").append(i).toString(),
						exception);
			} //try & catch
		} //for

		// The target path
		targetFileName = new StringBuilder().append(targetFileName).append(".").append(this.fileExtension).toString();
		final Path targetFilePath = targetFolder.resolve(targetFileName);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(targetFilePath.toFile());

			targetWorkbook.write(fos);
			fos.flush();

		} catch (Exception exception) {
			throw new ExcelException(
					new StringBuilder().append("failed to dump generated file : ").append(targetFileName).toString(),
					exception);
		} finally {
			// Runs on success and failure alike, closing the stream first and then the workbook.
			IOUtils.closeQuietly(fos);

			// close workbook
			IOUtils.closeQuietly(targetWorkbook);
		} // try & catch & finally

		return targetFilePath;
	}

	protected void fillSheet(Workbook targetWorkbook, SheetTemplate sheetTemplate, SheetResult sheetResult) {
		// The target sheet comes from the result's own index, not from the template's position;
		// subclasses can override this step.
		final Sheet targetSheet = targetWorkbook.getSheetAt(sheetResult.getSheetIndex());

		sheetTemplate.fill(targetSheet, sheetResult);
	}

}
