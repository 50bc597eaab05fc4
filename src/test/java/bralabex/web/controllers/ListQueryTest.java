/*
 * Posts list queries built from request parameters to the employee list route and checks the JSON
 * page that comes back. The setup first removes earlier lq- rows and their skills. It then stores
 * twelve employees, lq-00 to lq-11, with ages 20 to 31 and salaries 1000 to 1011, alternating
 * between two departments, and gives the first three one skill each. query() always adds a name
 * prefix condition so only these rows count, then appends the given pairs.
 */
package bralabex.web.controllers;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import bralabex.web.ExampleTestSupport;
import example.Department;
import example.Employee;
import example.Skill;

/**
 * AbstractListCtrller and ServletRequestQuery: queries built from request parameters.
 */
class ListQueryTest extends ExampleTestSupport {

	MockHttpSession session;

	List<Employee> employees = new ArrayList<>();

	@BeforeEach
	void employees() throws Exception {
		session = login("lister", null);
		inTx(() -> {
			// Skills are deleted first because they reference the employees removed next.
			readWriteDao.update("delete from Skill x where x.employee.id in (select e.id from Employee e where e.name like 'lq-%')");
			readWriteDao.update("delete from Employee x where x.name like 'lq-%'");
			// Even indexes go to sales and odd ones to dev.
			Department sales = new Department("lq-s", "sales", false), dev = new Department("lq-d", "dev", false);
			readWriteDao.persist(sales);
			readWriteDao.persist(dev);
			for (int i = 0; i < 12; i++) {
				Employee e = new Employee();
				e.setName(String.format("lq-%02d", i));
				e.setAge(20 + i);
				e.setSalary(1000.0 + i);
				e.setDept(i % 2 == 0 ? sales : dev);
				readWriteDao.persist(e);
				employees.add(e);
				if (i < 3) {
					Skill s = new Skill();
					s.setName(i == 0 ? "java" : "go");
					s.setEmployee(e);
					readWriteDao.persist(s);
					e.getSkills().add(s);
				}
			}
			return null;
		});
	}

	/**
	 * Takes parameters as name and value pairs; an odd count would index past the end of the
	 * array.
	 */
	private ResultActions query(String... params) throws Exception {
		MockHttpServletRequestBuilder request = post("/employee/list").session(session).param("p#name@begin", "lq-");
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request);
	}

	@Test
	void conditionsOrderAndPaging() throws Exception {
		// Ages 22 to 29 match, which is 8 rows. In descending order, page 0 of size 3 is 29, 28,
		// 27, so page 1 is 26, 25, 24.
		query("p#age@ge", "22", "p#age@lt", "30", "o#", "age@d", "page#", "1,3").andExpect(status().isOk())
				.andExpect(jsonPath("$.total").value(8)).andExpect(jsonPath("$.pagingResultSize").value(3))
				.andExpect(jsonPath("$.content[*].age", contains(26, 25, 24)));
	}

	@Test
	void branches() throws Exception {
		// A plain GET without prefixed parameters renders the view and keeps the raw parameters as
		// the employee attribute.
		mvc.perform(get("/employee/list?age=3").session(session)).andExpect(status().isOk())
				.andExpect(request().attribute("employee", java.util.Collections.singletonMap("age", "3")));
		// The dev department holds odd indexes, so of 21, 23 and 24 only ages 21 and 23 remain.
		query("p#dept.code", "lq-d", "p#age@in", "21,23,24").andExpect(jsonPath("$.content[*].age", containsInAnyOrder(21, 23)));
		// jp# joins an age condition and a salary condition with "or" on one value; only lq-00 has
		// age 20.
		query("jp#p#age||p#salary", "20", "o#", "name@a").andExpect(jsonPath("$.content[*].name", contains("lq-00")));
		// exists# keeps employees that have a skill named java, which is only index 0.
		query("exists#skills,name", "java").andExpect(jsonPath("$.content[*].name", contains("lq-00")));
		// page2# takes an offset and a size: offset 10 of 12 rows leaves lq-10 and lq-11.
		query("page2#", "10,5", "o#", "name@a").andExpect(jsonPath("$.content[*].name", contains("lq-10", "lq-11")));
		// A size of 50 still returns only 10 rows, while total counts all 12.
		query("page#", "0,50").andExpect(jsonPath("$.content", hasSize(10))).andExpect(jsonPath("$.total").value(12));

		// With select, name is returned but age comes back null.
		query("select", "1", "p#age", "25").andExpect(jsonPath("$.content[0].name").value("lq-05"))
				.andExpect(jsonPath("$.content[0].age", nullValue()));
		// Ages up to 22 are exactly the three employees with skills. Each carries its fetched
		// skill under extData.joined_skills.
		query("fetch", "skills", "p#age@le", "22", "o#", "name@a").andExpect(jsonPath("$.content", hasSize(3)))
				.andExpect(jsonPath("$.content[0].extData.joined_skills.name").value("java"));
		// The sum covers all twelve rows, not just the five on the page: 12 × 1000 + (0 + … + 11)
		// = 12066.
		query("sum", "1", "page#", "0,5").andExpect(jsonPath("$.customAttributes.salarySum").value(12066.0));
		// The three listed ids drop out of the result, leaving a total of 9.
		query("delete$", employees.get(0).getId() + "," + employees.get(1).getId() + "," + employees.get(11).getId())
				.andExpect(jsonPath("$.total").value(9));

		// Each of these is answered with 400: strict mode with p#age 3, a page# value without a
		// size, a fetch of two associations, and the unknown operator zz.
		query("strict", "1", "p#age", "3").andExpect(status().isBadRequest());
		query("page#", "5").andExpect(status().isBadRequest());
		query("fetch", "skills,attachments").andExpect(status().isBadRequest());
		query("p#age@zz", "5").andExpect(status().isBadRequest());
	}
}
