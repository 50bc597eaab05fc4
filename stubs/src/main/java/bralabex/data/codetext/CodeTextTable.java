/*
 * Replacement for the maker's bralabex.data.codetext.CodeTextTable (the data module cannot be
 * had), written from its callers.
 */
package bralabex.data.codetext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The items of one code-text table, in code order. Codes form a tree by prefix: an item's parent
 * is the item whose code is the longest proper prefix of its code.
 */
public class CodeTextTable {

	public static final CodeText[] EMPTY_CT_ARRAY = new CodeText[0];

	private final String name;

	private final List<CodeText> items;

	public CodeTextTable(String name, List<CodeText> items) {
		this.name = name;
		this.items = Collections.unmodifiableList(new ArrayList<>(items));
	}

	public String getName() {
		return name;
	}

	public List<CodeText> getItems() {
		return items;
	}

	private CodeText find(Function<CodeText, String> key, String value, boolean throwOnNotFound) {
		for (CodeText ct : items) {
			if (value != null && value.equals(key.apply(ct))) {
				return ct;
			}
		}
		if (throwOnNotFound) {
			throw new IllegalArgumentException("[" + value + "] is not found in code-text table " + name);
		}
		return null;
	}

	public CodeText getById(String id, boolean throwOnNotFound) {
		return find(CodeText::getId, id, throwOnNotFound);
	}

	public CodeText getByCode(String code, boolean throwOnNotFound) {
		return find(CodeText::getCode, code, throwOnNotFound);
	}

	public CodeText getByText(String text, boolean throwOnNotFound) {
		return find(CodeText::getText, text, throwOnNotFound);
	}

	/**
	 * @return the direct children of the code; the top items for a null or empty code
	 */
	public List<CodeText> getChildrenByParentCode(String parentCode) {
		String parent = parentCode == null ? "" : parentCode;
		List<CodeText> children = new ArrayList<>();
		for (CodeText ct : items) {
			String code = ct.getCode();
			if (code.length() > parent.length() && code.startsWith(parent) && parent.equals(findParentCode(code))) {
				children.add(ct);
			}
		}
		return children;
	}

	private String findParentCode(String code) {
		String parent = "";
		for (CodeText ct : items) {
			String c = ct.getCode();
			if (c.length() < code.length() && code.startsWith(c) && c.length() > parent.length()) {
				parent = c;
			}
		}
		return parent;
	}

	public List<CodeText> getItemsWithCodePrefix(String prefix, int max) {
		List<CodeText> list = new ArrayList<>();
		for (CodeText ct : items) {
			if (list.size() < max && (prefix == null || ct.getCode().startsWith(prefix))) {
				list.add(ct);
			}
		}
		return list;
	}

	/**
	 * @return the items whose code or text contains the keyword
	 */
	public List<CodeText> fuzzyQuery(String keyword) {
		List<CodeText> list = new ArrayList<>();
		for (CodeText ct : items) {
			if (keyword == null || ct.getCode().contains(keyword) || (ct.getText() != null && ct.getText().contains(keyword))) {
				list.add(ct);
			}
		}
		return list;
	}
}
