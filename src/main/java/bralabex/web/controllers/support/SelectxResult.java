/*
 * Holds the code-text results for prefix and fuzzy lookups. A null list given to the constructor
 * or setter becomes an empty list. The no-argument constructor leaves results null until set, and
 * toString then reports 0.
 */
package bralabex.web.controllers.support;

import java.util.Collections;
import java.util.List;

import bralabex.data.codetext.CodeText;

public class SelectxResult
{
	protected List<CodeText> results;

	public SelectxResult()
	{
		
	}
	
	public SelectxResult(List<CodeText> results)
	{
		setResults(results);
	}
	
	public List<CodeText> getResults()
	{
		return this.results;
	}
	
	public void setResults(List<CodeText> results)
	{
		if(results == null)
		{
			this.results = Collections.emptyList();
		}
		else
		{
			this.results = results;
		}
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder(getClass().getSimpleName()).append(" : ").append(results == null ? 0 : results.size()).toString();
	}
}
