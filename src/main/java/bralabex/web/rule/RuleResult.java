/*
 * Gathers the outcome of page rules: a success flag, failure messages and optional extension data.
 * A first message is kept in error, and once there is a second, all messages move into errorList.
 * merge and mergeAll fold several results into one. SUCCESS is a shared instance whose onFailure
 * and merge throw.
 */
package bralabex.web.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZStringUtils;

/**
 * 页面规则算的结果, 返回前端首先判断 true or false, 根据情况在取得 error, errorList
 */
public class RuleResult {

	/**
	 * Shared by every caller, so onFailure and merge are refused instead of changing the state
	 * everyone sees.
	 */
	public static final RuleResult SUCCESS = new RuleResult() {
		@Override
		public RuleResult onFailure(String msg) {
			throw new UnsupportedOperationException();
		}

		@Override
		public RuleResult merge(RuleResult x) {
			throw new UnsupportedOperationException();
		}
	};

	private boolean success = true;

	private String error;

	private List<String> errorList;

	private Map<String, Object> extData;

	/**
	 * 简单描述
	 */
	@Override
	public String toString() {
		StringBuilder sb = ZStringUtils.sb(success ? 20 : 80).append("RuleResult: ").append(success);
		// A failed result appends either its single error or each listed message followed by ", ".
		if (!success) {
			sb.append("=>");
			if (error != null) {
				sb.append(error);
			} else if (errorList != null) {
				for (String e : errorList) {
					sb.append(e).append(", ");
				}
			}
		}
		return sb.toString();
	}

	public static RuleResult mergeAll(List<RuleResult> results) {
		// A null or empty list yields the shared SUCCESS. Otherwise the fresh result fails if any
		// input failed.
		if (ZCollectionUtils.isEmpty(results)) {
			return SUCCESS;
		}

		RuleResult allInOne = new RuleResult();
		for (RuleResult rr : results) {
			allInOne.merge(rr);
		}
		return allInOne;
	}

	/**
	 * @return the success
	 */
	public boolean getSuccess() {
		return success;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * @return the errorList
	 */
	public String[] getErrors() {
		// Returns null while at most one message exists, because a single message sits in error,
		// so callers read getError before getErrors.
		return errorList != null ? errorList.toArray(new String[errorList.size()]) : null;
	}

	/**
	 * @return the errorList
	 */
	private List<String> ensureErrorList() {
		if (errorList == null) {
			// Moves an existing single error into the new list and clears it, keeping the
			// invariant that error and errorList are never both in use.
			errorList = new ArrayList<>(3);
			if (error != null) {
				errorList.add(error);
				error = null;
			}
		}
		return errorList;
	}

	/**
	 * 设置为成功调用
	 * 
	 * @return 本身,便于连写
	 */
	public RuleResult onSuccess() {
		this.success = true;
		this.error = null;
		if (this.errorList != null) {
			this.errorList.clear();
		}
		return this;
	}

	/**
	 * 设置为失败调用
	 * 
	 * @param msg
	 *            错误信息
	 * @return 本身,便于连写
	 */
	public RuleResult onFailure(String msg) {
		// A null message still marks failure without text. For example, onFailure("a") sets error
		// to "a", then onFailure("b") gives errorList ["a", "b"] with error null.
		if (msg != null) {
			if (this.errorList != null) {
				errorList.add(msg);
			} else if (this.error == null) {
				this.error = msg;
			} else {
				ensureErrorList().add(msg);
			}
		}
		this.success = false;
		return this;
	}

	/**
	 * 试下能否和自身合并为一个
	 */
	public RuleResult merge(RuleResult x) {
		// A failed x turns this result into a failure and switches it to list form even when x
		// carried no message. A successful x adds only its extension data.
		if (x == null) {
			return this;
		} else if (!x.success) {
			this.success = false;

			ensureErrorList();
			if (x.error != null) {
				this.errorList.add(x.error);
			} else if (x.errorList != null) {
				this.errorList.addAll(x.errorList);
			}
		}

		if (x.hasExtData()) {
			// Entries from x overwrite entries with the same keys.
			ensureExtData().putAll(x.extData);
		}

		return this;
	}

	/**
	 * 扩展信息, 不存在时创建
	 */
	public Map<String, Object> ensureExtData() {
		if (this.extData == null) {
			this.extData = ZCollectionUtils.stringMap();
		}
		return this.extData;
	}

	public boolean hasExtData() {
		if (this.extData != null && this.extData.size() > 0) {
			return true;
		}
		return false;
	}

}
