/*
 * Serves the employee list. Each override reads the current request through RequestContextHolder,
 * because these hooks get no request argument; this lets one controller change its query per
 * request. With "sum", preQuery attaches a listener that adds a salary sum to the row-count query,
 * and getQueryResult copies that sum into a custom attribute. export builds a two-level sheet
 * header over the query result and renders it as an Excel view.
 */
package example;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.View;

import bralabex.web.controllers.AbstractListCtrller;
import bralabex.web.controllers.QueryResult;
import bralabex.web.controllers.ServletRequestQuery;
import bralabex.web.controllers.support.SumPropertyQueryAdapter;
import bralabex.web.excel.SheetHeader;
import bralabex.web.excel.SheetHeadersBuilder;
import bralabex.web.excel.support.BeanPropertyValueExtractor;
import bralabex.web.excel.support.ExportedExcel2003View;
import bralabex.web.excel.support.ExportedExcel2007View;

/**
 * The list of employees. What it selects, fetches and accepts is set by request parameters of
 * the example's own ("select", "fetch", "strict", "sum") so that one controller shows each way.
 */
@Controller
@RequestMapping("/employee/list")
public class EmployeeListCtrller extends AbstractListCtrller<Employee> {

	public EmployeeListCtrller() {
		super(Employee.class);
	}

	@Override
	protected String getViewPath(HttpServletRequest request) {
		return "employee/list";
	}

	private HttpServletRequest currentRequest() {
		// Works only on a thread bound to a request; elsewhere currentRequestAttributes throws
		// IllegalStateException.
		return ((org.springframework.web.context.request.ServletRequestAttributes) org.springframework.web.context.request.RequestContextHolder
				.currentRequestAttributes()).getRequest();
	}

	@Override
	protected boolean isDeletable() {
		return true;
	}

	@Override
	protected String[] getPropertiesToSelect() {
		// With "select" present, only id, name and the department code are loaded; null keeps the
		// default selection.
		return currentRequest().getParameter("select") != null ? new String[] { "id", "name", "dept.code" } : null;
	}

	@Override
	protected String[] getPropertiesToFetch() {
		String fetch = currentRequest().getParameter("fetch");
		// For example, fetch=dept,skills gives {"dept", "skills"}, and an empty value gives {""}.
		return fetch != null ? fetch.split(",") : null;
	}

	@Override
	protected Set<String> getAcceptablePredicates() {
		// With "strict" present, only the p#name predicate is accepted; null leaves the default
		// set.
		return currentRequest().getParameter("strict") != null ? new HashSet<>(Arrays.asList("p#name")) : null;
	}

	@Override
	protected void preQuery(HttpServletRequest request, ServletRequestQuery requestQuery) {
		if (request.getParameter("sum") != null) {
			// The alias salarySum is the name read back in getQueryResult.
			requestQuery.setListener(new SumPropertyQueryAdapter("salary", "salarySum"));
		}
	}

	@Override
	protected QueryResult getQueryResult(ServletRequestQuery requestQuery) {
		QueryResult result = super.getQueryResult(requestQuery);
		if (requestQuery.getRequest().getParameter("sum") != null) {
			// Index 1 of the row-count query's result is read as a Double: the sum added by the
			// listener from preQuery.
			result.setCustomAttribute("salarySum", result.getRowCountQueryResultProperty(1, Double.class));
		}
		return result;
	}

	/** exports the queried employees to an Excel workbook (.xls, or .xlsx with format=xlsx) */
	@PostMapping("export")
	public View export(HttpServletRequest request) {
		// Builds the query from the request's own parameters, with no extra arguments.
		QueryResult result = createQuery(request, Employee.class, null, null, null, null).getResult();
		SheetHeadersBuilder headers = new SheetHeadersBuilder();
		// A group header with no property spans the name and age columns added under it, while
		// salary stands alone beside the group.
		SheetHeader group = headers.addHeader("员工", null, null, null, HorizontalAlignment.CENTER, null);
		group.addHeader("姓名", "name", String.class, null, HorizontalAlignment.CENTER, HorizontalAlignment.LEFT);
		group.addHeader("年龄", "age", Integer.class, null, HorizontalAlignment.CENTER, HorizontalAlignment.RIGHT);
		// The "0.00" format shows the salary with two decimals.
		headers.addHeader("工资", "salary", Double.class, "0.00", HorizontalAlignment.CENTER, HorizontalAlignment.RIGHT);
		// Any format value other than xlsx, or none, gives the .xls view; both views name the file
		// employees.
		return "xlsx".equals(request.getParameter("format")) ? new ExportedExcel2007View(headers, result, new BeanPropertyValueExtractor(), "employees")
				: new ExportedExcel2003View(headers, result, new BeanPropertyValueExtractor(), "employees");
	}
}
