/*
 * Drives the employee form's batch route through MockMvc and checks the JSON summary it returns
 * for delete, workflow and failing actions. Each test starts with a session opened in login(). It
 * seeds rows inside inTx and posts their comma-joined ids through batch(). It then rereads the
 * database in a new transaction to see what the handlers committed. The delete case shows that one
 * refused record does not undo the others. The workflow case needs start, then handle, then
 * recall, in that order. The purge case shows an exception inside a handler reaching the client as
 * the generic failure message.
 */
package bralabex.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;

import bralabex.web.ExampleTestSupport;
import bralabex.web.ZMessages;
import example.Employee;
import example.EmployeeFormCtrller;
import example.Leave;
import example.LeaveTask;
import example.Skill;

/**
 * doBatchAction with the delete and workflow handlers, from the example's batch route.
 */
class BatchActionTest extends ExampleTestSupport {

	/**
	 * Used directly, outside any request, to find the pending task of a workflow instance.
	 */
	@Autowired
	EmployeeFormCtrller formCtrller;

	/**
	 * Replaced before every test, so each request in a test carries the same login.
	 */
	MockHttpSession session;

	@BeforeEach
	void login() throws Exception {
		session = login("batcher", null);
	}

	/**
	 * Sends every request with the batchAction$ flag set to 1, the handler name in action and a
	 * comma-separated id list. A null event goes out as an empty string, so the event parameter is
	 * always present.
	 */
	private ResultActions batch(String action, String ids, String event) throws Exception {
		return mvc.perform(post("/employee/form/batch").param("batchAction$", "1").param("action", action).param("ids", ids)
				.param("event", event == null ? "" : event).session(session));
	}

	/**
	 * Persists one Employee per name in a single transaction and returns the generated ids joined
	 * by commas, in argument order. Three names give "id1,id2,id3" and no names give an empty
	 * string.
	 */
	private String employees(String... names) {
		return inTx(() -> {
			StringBuilder ids = new StringBuilder();
			for (String name : names) {
				Employee e = new Employee();
				e.setName(name);
				readWriteDao.persist(e);
				// The separator is added only once the builder already holds an id, so the result
				// has no leading or trailing comma.
				ids.append(ids.length() > 0 ? "," : "").append(e.getId());
			}
			return ids.toString();
		});
	}

	/**
	 * Uses a JPQL like pattern, so "ba-%" counts every row the first batch created.
	 */
	private long count(String names) {
		return inTx(() -> readWriteDao.getSingleLong("select count(x) from Employee x where x.name like ?1", names));
	}

	@Test
	void batchDelete() throws Exception {
		// All three deletes succeed, so batchSuccessNum is 3 and no ba- row remains afterwards.
		batch("delete", employees("ba-1", "ba-2", "ba-3"), null).andExpect(jsonPath("$.batchSuccessNum").value(3));
		assertThat(count("ba-%")).isZero();

		// The delete handler refuses the record named boss, so the overall success is false. The
		// other two are still deleted, giving counts of 2 and 1, and the failure entry carries the
		// record name and the handler's message.
		batch("delete", employees("bb-1", "boss", "bb-2"), null).andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.batchSuccessNum").value(2)).andExpect(jsonPath("$.batchFailureNum").value(1))
				.andExpect(jsonPath("$.failures[0].recordName").value("boss")).andExpect(jsonPath("$.failures[0].message", containsString("不能删除老板")));
		assertThat(count("bb-%")).isZero();
		assertThat(count("boss")).isEqualTo(1);
	}

	@Test
	void workflowStartHandleRecall() throws Exception {
		String ids = inTx(() -> {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < 2; i++) {
				Leave leave = new Leave();
				leave.setReason("rest " + i);
				readWriteDao.persist(leave);
				s.append(i > 0 ? "," : "").append(leave.getId());
			}
			return s.toString();
		});
		// Start creates one task per leave. The query below finds them by matching the task's
		// workflow instance id against the leave ids.
		batch("start", ids, null).andExpect(jsonPath("$.batchSuccessNum").value(2));
		String firstLeave = ids.split(",")[0];
		// Fetched before handling so the same task can be compared after handle and after recall.
		LeaveTask task = formCtrller.findTaskToHandle(Leave.class, LeaveTask.class, firstLeave, "draft", null);
		List<LeaveTask> tasks = inTx(() -> readWriteDao.findAll(LeaveTask.class, "from LeaveTask x where x.workflowInstance.id in ?1",
				java.util.Arrays.asList(ids.split(","))));
		// Exactly one task per leave, both still unhandled.
		assertThat(tasks).hasSize(2).extracting(LeaveTask::getHandled).containsOnly(false);
		// With only two tasks, these ids cover both leaves.
		String taskIds = tasks.get(0).getId() + "," + tasks.get(1).getId();

		// Handle raises the approve event on both tasks. The first task is then reread to confirm
		// that the handled flag and the event name were stored.
		batch("handle", taskIds, "approve").andExpect(jsonPath("$.batchSuccessNum").value(2));
		LeaveTask handled = inTx(() -> readWriteDao.find(LeaveTask.class, task.getId()));
		assertThat(handled.getHandled()).isTrue();
		assertThat(handled.getRaisedEventName()).isEqualTo("approve");

		// Recall undoes handling: the task is unhandled again, and findTaskToHandle with no state
		// argument returns the same task id.
		batch("recall", taskIds, null).andExpect(jsonPath("$.batchSuccessNum").value(2));
		assertThat(inTx(() -> readWriteDao.<LeaveTask>find(LeaveTask.class, task.getId())).getHandled()).isFalse();
		assertThat(formCtrller.findTaskToHandle(Leave.class, LeaveTask.class, firstLeave, null, null).getId()).isEqualTo(task.getId());
	}

	@Test
	void failureInsideAHandlerIsTranslated() throws Exception {
		// A Skill that references this employee is stored, so the purge handler fails on the row.
		String id = employees("bc-skilled");
		inTx(() -> {
			Skill s = new Skill();
			s.setName("held");
			s.setEmployee(readWriteDao.find(Employee.class, id));
			readWriteDao.persist(s);
			return null;
		});
		// The failure comes back as success false with the generic failure message, not as
		// per-record counts.
		batch("purge", id, null).andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.message").value(ZMessages.failure));
	}
}
