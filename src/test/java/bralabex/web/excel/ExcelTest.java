/*
 * Covers Excel in both directions. Export goes through the list route for xls and xlsx. The
 * template tests build a header-only sheet, fill it from beans, and read rows back into entities
 * with both SheetTemplate and SheetTemplate2, expecting the same results from each. A department
 * stored in a test is only found by the code-text columns after the Department cache is evicted.
 * The remaining tests cover how ExcelUtils reads error and formula cells and how a saved workbook
 * is rendered as HTML tables and CSS.
 */
package bralabex.web.excel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.persistence.ManyToOne;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.BeanUtils;
import org.springframework.mock.web.MockHttpSession;

import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.SecondaryProperties;
import bralabex.web.ExampleTestSupport;
import bralabex.web.excel.support.BeanPropertyValueExtractor;
import bralabex.web.excel.support.ExtractionResult;
import bralabex.web.excel.support.SheetTemplate2EntityExtractionListener;
import bralabex.web.excel.support.SheetTemplateEntityExtractionListener;
import example.Department;
import example.Employee;

/**
 * Excel export from the example's list route; template fill and import; HTML preview.
 */
class ExcelTest extends ExampleTestSupport {

	/**
	 * A per-test temporary directory for templates, filled workbooks and preview files.
	 */
	@TempDir
	Path dir;

	@Test
	void exportToXlsAndXlsx() throws Exception {
		MockHttpSession session = login("exporter", null);
		inTx(() -> {
			for (int i = 0; i < 2; i++) {
				Employee e = new Employee();
				e.setName("xe-" + i);
				e.setAge(40 + i);
				e.setSalary(2000.5 + i);
				readWriteDao.persist(e);
			}
			return null;
		});
		for (String format : new String[] { "xls", "xlsx" }) {
			// The same query and order are used for both formats; the workbook class detected from
			// the bytes shows the requested format was produced.
			byte[] bytes = mvc.perform(post("/employee/list/export").param("format", format).param("p#name@begin", "xe-")
					.param("o#", "name@a").session(session)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
			try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
				assertThat(workbook).isInstanceOf(format.equals("xls") ? HSSFWorkbook.class : XSSFWorkbook.class);
				Sheet sheet = workbook.getSheetAt(0);
				// Row 0 is a title merged over the first two columns, row 1 holds the headers and
				// data starts at row 2, so two employees end at row index 3.
				assertThat(sheet.getRow(0).getCell(0).getStringCellValue()).isEqualTo("员工");
				assertThat(sheet.getMergedRegions()).contains(new CellRangeAddress(0, 0, 0, 1));
				assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo("年龄");
				assertThat(sheet.getRow(2).getCell(0).getStringCellValue()).isEqualTo("xe-0");
				assertThat(sheet.getRow(3).getCell(1).getNumericCellValue()).isEqualTo(41.0);
				// The second employee's salary is 2000.5 + 1 = 2001.5.
				assertThat(sheet.getRow(3).getCell(2).getNumericCellValue()).isEqualTo(2001.5);
				assertThat(sheet.getLastRowNum()).isEqualTo(3);
			}
		}
	}

	/**
	 * Writes an xls containing only a header row; the asterisk on the first header marks the
	 * column the missing-value error below refers to.
	 */
	private Path template() throws Exception {
		Path path = dir.resolve("template.xls");
		try (HSSFWorkbook workbook = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(path.toFile())) {
			Sheet sheet = workbook.createSheet();
			String[] heads = { "姓名*", "年龄", "部门" };
			sheet.createRow(0);
			for (int i = 0; i < heads.length; i++) {
				sheet.getRow(0).createCell(i).setCellValue(heads[i]);
			}
			workbook.write(out);
		}
		return path;
	}

	/**
	 * Columns in the same order as the template headers; the department is filled and read through
	 * deptName.
	 */
	private static PropertyDescriptor[] columns() {
		return new PropertyDescriptor[] { BeanUtils.getPropertyDescriptor(Employee.class, "name"),
				BeanUtils.getPropertyDescriptor(Employee.class, "age"), BeanUtils.getPropertyDescriptor(Employee.class, "deptName") };
	}

	@Test
	void fillThenImport() throws Exception {
		inTx(() -> {
			readWriteDao.persist(new Department("xl-9", "仓储部", false));
			return null;
		});
		// Evicted so the department stored just above can be resolved from its name.
		CodeTextUtils.getCacheManipulater().evictFromCentralCache("Department");
		Employee one = new Employee();
		one.setName("填表人");
		one.setAge(33);
		one.setDeptName("仓储部");
		// A2 anchors the data at the second row, under the header.
		SheetTemplate sheetTemplate = new SheetTemplate("A2", Employee.class, columns());
		WorkbookResult result = new WorkbookResult();
		// One sheet result holding one block with one employee; BeanPropertyValueExtractor
		// supplies each column from the bean's properties.
		result.addSheetResult().setExtractor(new BeanPropertyValueExtractor()).addBlockContent(Arrays.asList(one));
		Path filled = new WorkbookTemplate(template(), sheetTemplate).gen(result, dir, "filled");

		try (Workbook workbook = WorkbookFactory.create(Files.newInputStream(filled))) {
			Sheet sheet = workbook.getSheetAt(0);
			// Age is written as a numeric cell, not as text.
			assertThat(sheet.getRow(1).getCell(1).getCellTypeEnum()).isEqualTo(CellType.NUMERIC);
			SheetTemplateEntityExtractionListener<Employee> listener = new SheetTemplateEntityExtractionListener<>();
			List<Employee> read = sheetTemplate.extractEntities(Employee.class, sheet, listener);
			assertThat(read).hasSize(1);
			assertThat(read.get(0).getName()).isEqualTo("填表人");
			assertThat(read.get(0).getAge()).isEqualTo(33);
			// The department name in the sheet is read back and resolved to its code, xl-9.
			assertThat(read.get(0).getDeptCode()).isEqualTo("xl-9");
			assertThat(listener.getExtractionResult().noFailedEntity()).isTrue();
		}
	}

	@Test
	void importReportsMissingRequiredAndUnknownCodeText() throws Exception {
		SheetTemplate sheetTemplate = new SheetTemplate("A2", Employee.class, columns());
		SheetTemplate2 sheetTemplate2 = new SheetTemplate2("A2", Employee.class, columns());
		// The same sheet content is read once by each template generation, and both must report
		// the same errors.
		for (int generation = 1; generation <= 2; generation++) {
			try (HSSFWorkbook workbook = new HSSFWorkbook(Files.newInputStream(template()))) {
				Sheet sheet = workbook.getSheetAt(0);
				// Row 1 leaves the starred name column empty; row 2 names a department that does
				// not exist.
				sheet.createRow(1).createCell(1).setCellValue(20);
				sheet.createRow(2).createCell(0).setCellValue("无名部门的人");
				sheet.getRow(2).createCell(2).setCellValue("不存在的部门");
				ExtractionResult extraction;
				if (generation == 1) {
					SheetTemplateEntityExtractionListener<Employee> listener = new SheetTemplateEntityExtractionListener<>();
					sheetTemplate.extractEntities(Employee.class, sheet, listener);
					extraction = listener.getExtractionResult();
				} else {
					SheetTemplate2EntityExtractionListener<Employee> listener = new SheetTemplate2EntityExtractionListener<>();
					sheetTemplate2.extractEntities(Employee.class, sheet, listener);
					extraction = listener.getExtractionResult();
				}
				assertThat(extraction.hasFailedEntity()).isTrue();
				// Both rows give an entity result, and each fails with its own first error.
				assertThat(extraction.getEntityResults()).hasSize(2);
				assertThat(extraction.getEntityResults()[0].getErrors()[0]).contains("务必完整填写带 * 号的列");
				assertThat(extraction.getEntityResults()[1].getErrors()[0]).contains("不存在的部门");
			}
		}
	}

	/** a row of a transfer: the department given by its code and shown by its name, and a count */
	public static class Transfer extends UuidEntity {
		/**
		 * Not written as a column: importing deptText is expected to set this reference too.
		 */
		private Department dept;
		private String deptText;
		private Long count;

		/**
		 * SecondaryProperties ties deptText to this association, which the test relies on to get
		 * both from one code.
		 */
		@ManyToOne
		@SecondaryProperties("deptText")
		public Department getDept() {
			return dept;
		}

		public void setDept(Department dept) {
			this.dept = dept;
		}

		/**
		 * deptText is resolved through the Department code-text table.
		 */
		@CodeTextInfo(table = "Department")
		public String getDeptText() {
			return deptText;
		}

		public void setDeptText(String deptText) {
			this.deptText = deptText;
		}

		/**
		 * A Long, so the numeric cell value 3 must arrive as 3L.
		 */
		public Long getCount() {
			return count;
		}

		public void setCount(Long count) {
			this.count = count;
		}
	}

	@Test
	void importTurnsACodeIntoItsReferenceAndTextAndANumberIntoALong() throws Exception {
		Department dept = inTx(() -> {
			Department d = new Department("xl-8", "运输部", false);
			readWriteDao.persist(d);
			return d;
		});
		CodeTextUtils.getCacheManipulater().evictFromCentralCache("Department");
		PropertyDescriptor[] columns = { BeanUtils.getPropertyDescriptor(Transfer.class, "deptText"),
				BeanUtils.getPropertyDescriptor(Transfer.class, "count") };
		for (int generation = 1; generation <= 2; generation++) {
			try (HSSFWorkbook workbook = new HSSFWorkbook()) {
				Sheet sheet = workbook.createSheet();
				// The only data row sits at A2; no header row is needed because extraction starts
				// there.
				sheet.createRow(1).createCell(0).setCellValue("xl-8");
				sheet.getRow(1).createCell(1).setCellValue(3);
				List<Transfer> read = generation == 1
						? new SheetTemplate("A2", Transfer.class, columns).extractEntities(Transfer.class, sheet,
								new SheetTemplateEntityExtractionListener<>())
						: new SheetTemplate2("A2", Transfer.class, columns).extractEntities(Transfer.class, sheet,
								new SheetTemplate2EntityExtractionListener<>());
				assertThat(read).hasSize(1);
				// The code in the first column becomes the department reference, and its name
				// lands in deptText.
				assertThat(read.get(0).getDept().getId()).isEqualTo(dept.getId());
				assertThat(read.get(0).getDeptText()).isEqualTo("运输部");
				assertThat(read.get(0).getCount()).isEqualTo(3L);
			}
		}
	}

	/**
	 * A B2 anchor moves both fill and read one column right; extraction runs with no listener
	 * here.
	 */
	@Test
	void templateOffTheFirstColumnFillsTheCellsItReads() throws Exception {
		Employee one = new Employee();
		one.setName("偏移");
		one.setAge(7);
		for (int generation = 1; generation <= 2; generation++) {
			try (HSSFWorkbook workbook = new HSSFWorkbook()) {
				Sheet sheet = workbook.createSheet();
				SheetResult result = new WorkbookResult().addSheetResult().setExtractor(new BeanPropertyValueExtractor())
						.addBlockContent(Arrays.asList(one));
				List<?> read;
				if (generation == 1) {
					SheetTemplate template = new SheetTemplate("B2", Employee.class, columns());
					template.fill(sheet, result);
					read = template.extractEntities(sheet, null);
				} else {
					SheetTemplate2 template = new SheetTemplate2("B2", Employee.class, columns());
					template.fill(sheet, result);
					read = template.extractEntities(sheet, null);
				}
				// B2 is row index 1 and column index 1, so the name lands there.
				assertThat(sheet.getRow(1).getCell(1).getStringCellValue()).isEqualTo("偏移");
				assertThat(read).extracting("name", "age").containsExactly(org.assertj.core.groups.Tuple.tuple("偏移", 7));
			}
		}
	}

	@Test
	void errorAndTextFormulaCellsReadAsEmptyText() throws Exception {
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			Row row = workbook.createSheet().createRow(0);
			Cell error = row.createCell(0);
			error.setCellErrorValue(FormulaError.DIV0.getCode());
			Cell formula = row.createCell(1);
			formula.setCellFormula("\"a\"&\"b\"");
			// Evaluating first gives the formula cell a cached string result before it is read.
			workbook.getCreationHelper().createFormulaEvaluator().evaluateFormulaCellEnum(formula);
			// Both the error cell and the evaluated formula cell are expected to read as an empty
			// String.
			assertThat(ExcelUtils.getCellValue(error, String.class)).isEqualTo("");
			assertThat(ExcelUtils.getCellValue(formula, String.class)).isEqualTo("");
		}
	}

	@Test
	void htmlPreviewOfXlsAndXlsx() throws Exception {
		// The same content is built in both formats. Each workbook is written to disk and closed
		// before the generator reads the file.
		for (Workbook workbook : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() }) {
			Sheet sheet = workbook.createSheet("预览");
			sheet.createRow(0).createCell(0).setCellValue("合并");
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
			sheet.createRow(1).createCell(0).setCellValue(12.5);
			org.apache.poi.ss.usermodel.CellStyle red = workbook.createCellStyle();
			red.setFillForegroundColor(IndexedColors.RED.getIndex());
			red.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			sheet.getRow(1).createCell(1).setCellStyle(red);
			sheet.getRow(1).getCell(1).setCellValue("红");
			Path path = dir.resolve(workbook instanceof HSSFWorkbook ? "p.xls" : "p.xlsx");
			try (FileOutputStream out = new FileOutputStream(path.toFile())) {
				workbook.write(out);
			}
			workbook.close();

			// Renders each sheet as an HTML table and gathers the cell styles into a separate CSS
			// block.
			WorkbookHtmlContent html = new ExcelHtmlContentGenerator(path).generate();
			assertThat(html.getSheetContents()).hasSize(1);
			String table = html.getSheetContent(0).getHtml().toString();
			// The merged title becomes colspan 2, and the number and text values appear as
			// written.
			assertThat(table).contains("colspan=\"2\"").contains("合并").contains("12.5").contains("红");
			// The red solid fill appears as a CSS background colour in the shared styles.
			assertThat(html.getStyles().toString()).contains(".excelDefaults").contains("background-color: #ff0000");
		}
	}
}
