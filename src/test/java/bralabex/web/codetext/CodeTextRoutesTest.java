/*
 * Exercises the code-text routes against a fresh set of four Department rows: two top-level codes
 * "01" and "02" (the latter disabled), and "0101" and "0102" under "01". The routes need no login.
 * Each test reseeds the rows and refreshes the cache first, because cached lookups do not see
 * later database changes until refreshCaches is called. The last test logs in and checks that a
 * listed Employee carries the text of its department.
 */
package bralabex.web.codetext;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import bralabex.web.ExampleTestSupport;
import example.Department;
import example.Employee;

/**
 * The code-text routes on the Department table, which needs no login.
 */
class CodeTextRoutesTest extends ExampleTestSupport {

	Department d01;

	@BeforeEach
	void departments() throws Exception {
		d01 = inTx(() -> {
			// Employees that point to a department are deleted first, so that deleting every
			// Department does not break their references.
			readWriteDao.update("delete from Employee x where x.dept is not null");
			readWriteDao.update("delete from Department");
			Department d = new Department("01", "总部", false);
			readWriteDao.persist(d);
			readWriteDao.persist(new Department("0101", "财务部", false));
			readWriteDao.persist(new Department("0102", "人事部", false));
			// The third constructor argument is the flag that the get route reports as disabled;
			// only "02" has it set.
			readWriteDao.persist(new Department("02", "分部", true));
			return d;
		});
		// The rows were just replaced, so the cache is refreshed to match them before any lookup.
		mvc.perform(get("/bralabex/codeText/refreshCaches").param("tableName", "Department")).andExpect(status().isOk());
	}

	@Test
	void routes() throws Exception {
		String base = "/bralabex/codeText/";
		// Four items come back, and the fourth, "02", is the disabled one.
		mvc.perform(get(base + "get").param("tableName", "Department")).andExpect(jsonPath("$.items", hasSize(4)))
				.andExpect(jsonPath("$.items[3].disabled").value(true));
		mvc.perform(get(base + "getById").param("tableName", "Department").param("id", d01.getId()))
				.andExpect(jsonPath("$.code").value("01")).andExpect(jsonPath("$.text").value("总部"));
		mvc.perform(get(base + "getByCode").param("tableName", "Department").param("code", "0102")).andExpect(jsonPath("$.text").value("人事部"));
		// An unknown code still answers 200, but with an empty body.
		mvc.perform(get(base + "getByCode").param("tableName", "Department").param("code", "99")).andExpect(status().isOk())
				.andExpect(content().string(""));
		// The children of "01" are the two four-character codes that start with it.
		mvc.perform(get(base + "getChildren").param("tableName", "Department").param("parentCode", "01"))
				.andExpect(jsonPath("$[*].code", containsInAnyOrder("0101", "0102")));
		// The prefix "01" matches "01", "0101" and "0102", which gives three results.
		mvc.perform(get(base + "getItemsWithCodePrefix").param("tableName", "Department").param("codePrefix", "01"))
				.andExpect(jsonPath("$.results", hasSize(3)));
		// The keyword appears in all four texts, so every code is found.
		mvc.perform(post(base + "fuzzyQuery").param("tableName", "Department").param("keyword", "部"))
				.andExpect(jsonPath("$.results[*].code", containsInAnyOrder("01", "0101", "0102", "02")));
	}

	@Test
	void refreshShowsRowsAddedSince() throws Exception {
		// This first read fills the cache, before the new row is added.
		mvc.perform(get("/bralabex/codeText/get").param("tableName", "Department")).andExpect(status().isOk());
		inTx(() -> {
			readWriteDao.persist(new Department("03", "新部", false));
			return null;
		});
		// The row added after the cache was filled is not found until the cache is refreshed.
		mvc.perform(get("/bralabex/codeText/getByCode").param("tableName", "Department").param("code", "03")).andExpect(content().string(""));
		// POST is accepted for the refresh, just like the GET in the setup.
		mvc.perform(post("/bralabex/codeText/refreshCaches").param("tableName", "Department")).andExpect(status().isOk());
		mvc.perform(get("/bralabex/codeText/getByCode").param("tableName", "Department").param("code", "03"))
				.andExpect(jsonPath("$.text").value("新部"));
	}

	@Test
	void listedEntitiesGetTheirManyToOneItem() throws Exception {
		inTx(() -> {
			Employee e = new Employee();
			e.setName("coded");
			e.setDept(d01);
			readWriteDao.persist(e);
			return null;
		});
		MockHttpSession session = login("coder", null);
		// The "p#name" parameter filters the list by name. The item for the many-to-one dept field
		// is placed under extData.dept and carries the text of d01.
		mvc.perform(post("/employee/list").param("p#name", "coded").session(session))
				.andExpect(jsonPath("$.content[0].extData.dept.text").value("总部"));
	}
}
