/*
 * Exercises the example employee form controller end to end: create and update views, saving the
 * root with inline child rows, attaching or discarding loose children, cancel, delete and the
 * page's own validation rule. Each test posts form parameters with a logged-in session. It then
 * rereads the entity with load() in a fresh transaction, so assertions see only what was
 * committed. A create returns newId and redirectUrl in its JSON reply, and later steps use them to
 * update and delete the same record.
 */
package bralabex.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import bralabex.data.jackson.JacksonUtils;
import bralabex.web.ExampleTestSupport;
import example.Department;
import example.Employee;
import example.Skill;

/**
 * AbstractFormCtrller through the example's form controller: views, save, children, cancel,
 * delete, and its page rule.
 */
class FormCtrllerTest extends ExampleTestSupport {

	MockHttpSession session;

	@BeforeEach
	void login() throws Exception {
		session = login("former", null);
	}

	/**
	 * Touches the skills collection while the transaction is still open, so the list stays
	 * readable after it closes. A missing id returns null, which the delete check relies on.
	 */
	private Employee load(String id) {
		return inTx(() -> {
			Employee e = readWriteDao.find(Employee.class, id);
			if (e != null) {
				e.getSkills().size();
			}
			return e;
		});
	}

	@Test
	void createUpdateDelete() throws Exception {
		Department dept = inTx(() -> {
			Department d = new Department("fc-1", "form dept", false);
			readWriteDao.persist(d);
			return d;
		});
		// The age query parameter and m21TargetId prefill the transient employee. It reaches the
		// view as the employee request attribute, with age 30 and its department set to the
		// target.
		MvcResult create = mvc.perform(get("/employee/form/cu?age=30").param("m21TargetId", dept.getId()).session(session))
				.andExpect(forwardedUrl("/WEB-INF/views/employee/form.jsp")).andExpect(request().attribute("formMode", "create"))
				.andReturn();
		Employee transientOne = (Employee) create.getRequest().getAttribute("employee");
		assertThat(transientOne.getDept().getId()).isEqualTo(dept.getId());
		assertThat(transientOne.getAge()).isEqualTo(30);

		// The name is sent with surrounding spaces, and the check below expects it stored trimmed.
		String body = mvc.perform(post("/employee/form/save").param("name", "  fc-created  ").param("age", "30").session(session))
				.andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
		String id = (String) JacksonUtils.toMap(body).get("newId");
		// After a create, the reply points to the update view of the new id.
		assertThat(JacksonUtils.toMap(body).get("redirectUrl")).isEqualTo("/employee/form/cu/" + id);
		assertThat(load(id).getName()).isEqualTo("fc-created");

		mvc.perform(get("/employee/form/cu/" + id).session(session)).andExpect(request().attribute("formMode", "update"));
		// An update carries .id and the current version; 0 is accepted for a row saved only once.
		mvc.perform(post("/employee/form/save").param(".id", id).param("version", "0").param("name", "fc-updated").session(session))
				.andExpect(jsonPath("$.success").value(true));
		assertThat(load(id).getName()).isEqualTo("fc-updated");

		mvc.perform(post("/employee/form/deleteRootEntity").param(".id", id).session(session)).andExpect(jsonPath("$.success").value(true));
		assertThat(load(id)).isNull();
	}

	@Test
	void inlineChildrenAreSavedWithTheRoot() throws Exception {
		// inline_editing enables the IE- parameters, each naming a child list, a row key and a
		// property. Row 2 sets its level through a longer path that ends in level.
		String body = mvc.perform(post("/employee/form/save").param("name", "fc-inline").param("inline_editing", "1")
				.param("IE-skills-1-name", " java ").param("IE-skills-1-level", "3").param("IE-skills-2-name", "go")
				.param("IE-skills-2-employee.extData.joined_skills.1.level", "4").session(session))
				.andExpect(jsonPath("$.success").value(true)).andReturn().getResponse().getContentAsString();
		Map<String, Object> result = JacksonUtils.toMap(body);
		Employee saved = load((String) result.get("newId"));
		// The stored order is go, then java, with levels 4 and 3. This confirms that the
		// nested-path level reached the go row.
		assertThat(saved.getSkills()).extracting(Skill::getName).containsExactly("go", "java");
		assertThat(saved.getSkills()).extracting(Skill::getLevel).containsExactly(4, 3);
		// attributes.IE$skills is a JSON map from each submitted row key to the saved child id, so
		// row key 1 maps to the java skill.
		Map<String, Object> rowIds = JacksonUtils.toMap((String) ((Map<?, ?>) result.get("attributes")).get("IE$skills"));
		Skill java = saved.getSkills().get(1);
		assertThat(rowIds.get("1")).isEqualTo(java.getId());

		// Row key x edits the java skill by its id. The go skill is listed under
		// oneToMany$deleted$skills, so only java remains, with level 5.
		mvc.perform(post("/employee/form/save").param(".id", saved.getId()).param("inline_editing", "1")
				.param("IE-skills-x-id", java.getId()).param("IE-skills-x-level", "5")
				.param("oneToMany$deleted$skills", saved.getSkills().get(0).getId()).session(session))
				.andExpect(jsonPath("$.success").value(true));
		assertThat(load(saved.getId()).getSkills()).extracting(Skill::getLevel).containsExactly(5);
	}

	@Test
	void unassociatedChildrenAreAttachedOnSaveOrCancelled() throws Exception {
		// Two skills are stored with no employee, to be attached or discarded below.
		Skill[] loose = inTx(() -> {
			Skill[] s = { new Skill(), new Skill() };
			for (Skill x : s) {
				x.setName("loose");
				readWriteDao.persist(x);
			}
			return s;
		});
		// Naming one loose skill under oneToMany$unassociated$skills on save attaches it to the
		// new employee.
		String body = mvc.perform(post("/employee/form/save").param("name", "fc-adopter")
				.param("oneToMany$unassociated$skills", loose[0].getId()).session(session)).andReturn().getResponse().getContentAsString();
		assertThat(load((String) JacksonUtils.toMap(body).get("newId")).getSkills()).extracting(Skill::getId).containsExactly(loose[0].getId());

		// Cancel is sent with both ids. The skill already attached survives, while the one still
		// loose is removed.
		mvc.perform(post("/employee/form/cc").param("oneToMany$unassociated$skills", loose[0].getId() + "," + loose[1].getId())
				.session(session)).andExpect(status().isOk());
		assertThat(inTx(() -> readWriteDao.<Skill>find(Skill.class, loose[0].getId()))).isNotNull();
		assertThat(inTx(() -> readWriteDao.<Skill>find(Skill.class, loose[1].getId()))).isNull();
	}

	@Test
	void binderRefusesIdAndPageRuleRefusesBadEntities() throws Exception {
		// An id parameter is not bound, so the new record gets a generated id instead of "chosen".
		String body = mvc.perform(post("/employee/form/save").param("name", "fc-bound").param("id", "chosen").session(session))
				.andReturn().getResponse().getContentAsString();
		assertThat(JacksonUtils.toMap(body).get("newId")).isNotEqualTo("chosen");

		// An empty name, and then a name already saved earlier in this test, are both refused by
		// the page rule with success false and the rule's message.
		mvc.perform(post("/employee/form/save").param("name", "").session(session)).andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.message").value("姓名不能为空"));
		mvc.perform(post("/employee/form/save").param("name", "fc-bound").session(session)).andExpect(jsonPath("$.success").value(false))
				.andExpect(jsonPath("$.message").value("姓名已存在"));
	}
}
