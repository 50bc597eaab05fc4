/*
 * Serves code-text lookups for web requests by delegating to CodeTextUtils. Whole tables come from
 * the fetcher, and single items come by id or code. Children, prefix matches and fuzzy matches are
 * read from the fetched CodeTextTable, and cache eviction goes through the cache manipulater. None
 * of the methods reads the request argument. Prefix and fuzzy matches are wrapped in
 * SelectxResult, while the other lookups return their objects unwrapped.
 */
package bralabex.web.controllers.support;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import bralabex.data.codetext.CodeText;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.web.controllers.CodeTextHandler;

public class DefaultCodeTextHandler implements CodeTextHandler
{
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public Object get(HttpServletRequest request, String tableName)
	{
		return CodeTextUtils.getFetcher().get(tableName);
	}
	
	@Override
	public Object getById(HttpServletRequest request, String tableName, String id)
	{
		return CodeTextUtils.getById(tableName, id, false);
	}

	@Override
	public Object getByCode(HttpServletRequest request, String tableName, String code)
	{
		return CodeTextUtils.getByCode(tableName, code, false);
	}
	
	@Override
	public Object getChildren(HttpServletRequest request, String tableName, String parentCode)
	{
		CodeTextTable table = CodeTextUtils.getFetcher().get(tableName);
		return table.getChildrenByParentCode(parentCode);
	}
	
	@Override
	public Object getItemsWithCodePrefix(HttpServletRequest request, String tableName, String codePrefix)
	{
		CodeTextTable table = CodeTextUtils.getFetcher().get(tableName);
		// The second argument is passed as the fixed value 8 on every call.
		List<CodeText> codeTexts = table.getItemsWithCodePrefix(codePrefix, 8);
		// Wrapping guarantees a non-null result list, because SelectxResult turns a null list into
		// an empty one.
		return new SelectxResult(codeTexts);
	}

	@Override
	public Object fuzzyQuery(HttpServletRequest request, String tableName, String keyword)
	{
		CodeTextTable table = CodeTextUtils.getFetcher().get(tableName);
		List<CodeText> codeTexts = table.fuzzyQuery(keyword);
		return new SelectxResult(codeTexts);
	}

	@Override
	public void evictFromCentralCache(HttpServletRequest request, String key)
	{
		CodeTextUtils.getCacheManipulater().evictFromCentralCache(key);
	}
}
