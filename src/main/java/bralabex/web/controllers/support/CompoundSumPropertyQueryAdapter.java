/*
 * Builds row-count query selections for a fixed list of properties, each optionally aliased. The
 * constructor enforces a non-empty property list and an alias array of the same length, and
 * buildSelections turns each property into a selection through the inherited doBuildSelection on
 * the row-count query helper.
 */
package bralabex.web.controllers.support;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.Selection;

import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.web.controllers.ServletRequestQuery;

public class CompoundSumPropertyQueryAdapter extends AbstractSumPropertyQueryAdapter {
	
	private final String[] properties;
	private final String[] aliases;
	
	public CompoundSumPropertyQueryAdapter(String[] properties) {
		this(properties, null);
	}

	public CompoundSumPropertyQueryAdapter(String[] properties, String[] aliases) {
		// Rejects a null or empty property list at construction, so buildSelections always has at
		// least one property.
		if (properties == null || properties.length == 0) {
			throw new IllegalArgumentException("[properties] can not be empty");
		}
		
		// Requires matching lengths so aliases[i] always lines up with properties[i]; a null alias
		// array means no aliases at all.
		if (aliases != null && properties.length != aliases.length) {
			throw new IllegalArgumentException("the length of the [properties] must be equal to [aliases]");
		}
		
		this.properties = properties;
		this.aliases = aliases;
	}

	public List<Selection<?>> buildSelections(ServletRequestQuery requestQuery, boolean asConstructor) {
		CriteriaQueryHelper<?,?> cqHelper = requestQuery.getRowCountQueryHelper();

		List<Selection<?>> selList = new ArrayList<Selection<?>>(1 + properties.length);
		// The root count is added only in constructor mode; a compound parent passes false and
		// adds the count itself.
		if (asConstructor) {
			selList.add(requestQuery.countRoot());
		}

		for (int i = 0; i < properties.length; ++i) {
			Selection<?> sel = doBuildSelection(cqHelper, properties[i]);
			// A null entry leaves that selection unaliased; for example, properties {"a","b"} with
			// aliases {"x",null} and asConstructor true give [count, a as x, b].
			if (aliases != null && aliases[i] != null) {
				sel.alias(aliases[i]);
			}

			selList.add(sel);
		}
		
		return selList;
	}
}
