/*
 * Replacement for the maker's bralabex.data.codetext.CodeText (the data module cannot be had),
 * written from its callers.
 */
package bralabex.data.codetext;

import java.io.Serializable;

/**
 * One item of a code-text table: a code and the text it stands for.
 */
public class CodeText implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;

	private final String code;

	private final String text;

	private final boolean disabled;

	public CodeText(String id, String code, String text, boolean disabled) {
		this.id = id;
		this.code = code;
		this.text = text;
		this.disabled = disabled;
	}

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public boolean isDisabled() {
		return disabled;
	}

	@Override
	public String toString() {
		return code + ":" + text;
	}
}
