/*
 * Serves the employee form under /employee/form by filling in the hooks of AbstractFormCtrller. It
 * sets the view path, bases the form on the dept many-to-one, adds trimming editors and supplies
 * one page rule. save checks binding, validates the entity, runs the validate-timing rule script
 * and then saves, each step going ahead only while the result is still successful. batch picks a
 * handler and an entity class from the action name. It then passes both, with the comma-separated
 * ids, to doBatchAction.
 */
package example;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import bralabex.web.beans.MPropertyEditorTuple;
import bralabex.web.beans.PropertyEditorTuple;
import bralabex.web.beans.TrimStringPropertyEditor;
import bralabex.web.controllers.AbstractFormCtrller;
import bralabex.web.controllers.ActionResult;
import bralabex.web.controllers.BatchActionHandler;
import bralabex.web.controllers.PreReturnModel;
import bralabex.web.controllers.support.BatchDeleteHandler;
import bralabex.web.controllers.support.BatchHandleWorkflowTaskHandler;
import bralabex.web.controllers.support.BatchRecallWorkflowTaskHandler;
import bralabex.web.controllers.support.BatchStartWorkflowInstanceHandler;
import bralabex.web.rule.PageRuleTuple;

/**
 * The form of an employee, with its save and batch routes and one validation rule.
 */
@Controller
@RequestMapping("/employee/form")
public class EmployeeFormCtrller extends AbstractFormCtrller<Employee> {

	/**
	 * A single array shared by every request; save looks its entry up by the same page name and
	 * validate timing.
	 */
	private static final PageRuleTuple[] RULE_TUPLES = { new PageRuleTuple("employee", PR_TIMING_VALIDATE,
			"rules.notEmpty(employee.name, '姓名不能为空') || rules.unique(employee, 'name', '姓名已存在')") };

	public EmployeeFormCtrller() {
		super(Employee.class);
	}

	@Override
	protected String getViewPath(HttpServletRequest request) {
		return "employee/form";
	}

	@Override
	protected String getBasedOnManyToOneProperty() {
		return "dept";
	}

	@Override
	protected PropertyEditorTuple[] getPropertyEditorTuples() {
		// Trims the bound name before any validation sees it.
		return new PropertyEditorTuple[] {
				new PropertyEditorTuple("name", new PropertyEditorTuple.PropertyEditorReflectCreator(TrimStringPropertyEditor.class)) };
	}

	@Override
	public MPropertyEditorTuple[] getMPropertyEditorTuples() {
		// Applies the same trimming editor to the name of each element of skills.
		return new MPropertyEditorTuple[] { new MPropertyEditorTuple("skills", "name",
				new PropertyEditorTuple.PropertyEditorReflectCreator(TrimStringPropertyEditor.class)) };
	}

	@Override
	protected PageRuleTuple[] getRuleTuples() {
		return RULE_TUPLES;
	}

	@PreReturnModel
	public void preShowForm(HttpServletRequest request, Boolean showCreateView) {
		// Only a TRUE flag means create; false and null both give "update".
		request.setAttribute("formMode", Boolean.TRUE.equals(showCreateView) ? "create" : "update");
	}

	@PostMapping("save")
	@ResponseBody
	public ActionResult save(HttpServletRequest request, @ModelAttribute Employee employee, BindingResult bindingResult) {
		// Binding errors are checked first, so validation and the rule script run only on a fully
		// bound employee.
		checkBindingResult("save", request, bindingResult);
		ActionResult result = validateRootEntityForSave("save", request, employee);
		if (result.getSuccess()) {
			// Runs only after the base validation has passed, so the rule script never sees an
			// entity that failed it.
			eval(getRuleTuple("employee", PR_TIMING_VALIDATE), request, result, employee);
		}
		// Checked again because the rule script may have turned the result into a failure.
		if (result.getSuccess()) {
			saveRootEntity(request, employee, result);
			result.onSaveSuccess(this, request, false);
		}
		return result;
	}

	/**
	 * Runs a batch action over comma-separated ids: delete or purge, in one statement, (employees),
	 * or start, handle and recall (leave workflow).
	 */
	@PostMapping("batch")
	@ResponseBody
	public ActionResult batch(HttpServletRequest request, @RequestParam String action, @RequestParam String ids,
			@RequestParam(required = false) String event) {
		ActionResult result = ActionResult.prepareResultForAction(action);
		BatchActionHandler handler;
		// Stays Employee for the delete actions; the workflow actions below switch it to the leave
		// class their ids refer to.
		Class<?> entityClass = Employee.class;
		switch (action) {
		case "start":
			// Starts leave workflow instances with the given event, so the ids here are of Leave
			// rows.
			handler = new BatchStartWorkflowInstanceHandler<>(Leave.class, LeaveTask.class, "draft", event);
			entityClass = Leave.class;
			break;
		case "handle":
			handler = new BatchHandleWorkflowTaskHandler<>(Leave.class, LeaveTask.class, event);
			// Handling and recalling act on tasks, so the ids here are of LeaveTask rows.
			entityClass = LeaveTask.class;
			break;
		case "purge":
			handler = new BatchDeleteHandler(true);
			break;
		case "recall":
			handler = new BatchRecallWorkflowTaskHandler<>(Leave.class, LeaveTask.class);
			entityClass = LeaveTask.class;
			break;
		// Any other action, including an unknown one, becomes a plain delete with one extra check
		// per record.
		default:
			handler = new BatchDeleteHandler() {
				@Override
				protected String canDoNormalRemove2(HttpServletRequest request, ActionResult actionResult,
						bralabex.web.service.CommonService service, bralabex.data.domain.UuidEntity entity) {
					// A non-null string refuses that record with this message, so an employee
					// named "boss" is never deleted by this route.
					return "boss".equals(((Employee) entity).getName()) ? "不能删除老板" : null;
				}
			};
		}
		doBatchAction(result, request, entityClass, ids, handler);
		return result;
	}
}
