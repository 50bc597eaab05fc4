/*
 * Replacement for the maker's bralabex.data.boot.AbstractJpaConfiguration (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.boot;

/**
 * The JPA configurations of an application are numbered; each has a persistence unit of its own.
 */
public abstract class AbstractJpaConfiguration {

	/**
	 * @return the persistence unit name of JPA configuration <code>ordinal</code>: "default" for 1,
	 *         the unit Boot names, and "emf&lt;ordinal&gt;" for the others
	 */
	public static String getPersistenceUnitName(int ordinal) {
		return ordinal == 1 ? "default" : "emf" + ordinal;
	}
}
