/*
 * Decides which code-text items a tag renders by running them through two sets of filters. Global
 * filters are all CodeTextTagItemsFilter beans, collected into a static array on each context
 * refresh. Request filters are added per request with addTagItemsFilter and kept in a request
 * attribute list. filterItems keeps an item only if every applicable global filter, and then every
 * applicable request filter, accepts it. It returns the input array unchanged when there are no
 * filters, or when only global filters run and none rejects an item.
 */
package bralabex.web.codetext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;

import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.ZCollectionUtils;
import bralabex.data.codetext.CodeText;

public abstract class CodeTextTagUtils {
	
	private static CodeTextTagItemsFilter[] globalTagItemsFilters;
	static {
		// The array is replaced on each refresh with the filter beans of the refreshed context.
		// filterItems reads its length directly, so calls are expected only after a refresh has
		// set it.
		ZSpringApplicationListener.addListener(new ContextRefreshEventListener() {
			
			@Override
			public void postContextRefresh(ApplicationContext context) {
				Map<String,CodeTextTagItemsFilter> filters = context.getBeansOfType(CodeTextTagItemsFilter.class);
				globalTagItemsFilters = filters.values().toArray(
						new CodeTextTagItemsFilter[filters.size()]);
			}
		});
	}
	
	public static final String REQUEST_ATT_TAG_ITEMS_FILTERS = "bralabex.data.codetext.CodeTextTagItemsFilters";
	
	@SuppressWarnings("unchecked")
	public static void addTagItemsFilter(HttpServletRequest request, Object filterOrArray){
		// A null argument adds nothing and does not create the list.
		if(filterOrArray==null) return;
		
		List<CodeTextTagItemsFilter> filterList = (List<CodeTextTagItemsFilter>)request.getAttribute(
				REQUEST_ATT_TAG_ITEMS_FILTERS);
		// Created on first use and stored on the request, so later calls in the same request add
		// to the same list.
		if(filterList==null){
			filterList = new ArrayList<>(4);
			request.setAttribute(REQUEST_ATT_TAG_ITEMS_FILTERS, filterList);
		}
		
		if(filterOrArray instanceof CodeTextTagItemsFilter){
			filterList.add((CodeTextTagItemsFilter)filterOrArray);
		}else if(filterOrArray instanceof CodeTextTagItemsFilter[]){
			ZCollectionUtils.addAll(filterList, (CodeTextTagItemsFilter[])filterOrArray);
		}else if(filterOrArray instanceof Object[]){
			for(Object o: (Object[])filterOrArray){
				filterList.add((CodeTextTagItemsFilter)o);
			}
		}else{
			throw new IllegalArgumentException("only CodeTextTagItemsFilter or CodeTextTagItemsFilter[] are acceptable,"
					+ " but the given is: "+filterOrArray);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	public static CodeText[] filterItems(HttpServletRequest request, CodeText[] items, String tableName, String tagName) {
		List<CodeTextTagItemsFilter> requestFilters = (List<CodeTextTagItemsFilter>)request.getAttribute(
				REQUEST_ATT_TAG_ITEMS_FILTERS);
		// Request filters are kept when their target table is null or equals tableName. If none
		// remain, the list is treated as absent and the global-only path is taken.
		if(requestFilters!=null){
			List<CodeTextTagItemsFilter> hitRequestFilters = new ArrayList<>(requestFilters.size());
			requestFilters.forEach(f -> {
				if(f.getTargetTableName()==null || f.getTargetTableName().equals(tableName))
					hitRequestFilters.add(f);
			});
			if(!hitRequestFilters.isEmpty())
				requestFilters = hitRequestFilters;
			else
				requestFilters = null;
		}
		
		if(globalTagItemsFilters.length==0 && requestFilters==null) return items;
		
		CodeTextTagItemsFilter.TagItemsFilterContext filterContext = new CodeTextTagItemsFilter.TagItemsFilterContext(
				items, tableName, tagName);

		if(requestFilters==null){ // only global filters: collect the indices to evict, then copy the rest
			List<Integer> indiceToEvict = null;
			// A global filter applies when its target table is null or equals tableName. Indices
			// are added in increasing order as the cursor advances, at most once each because of
			// the break, and the copy loop below relies on that order.
			while(filterContext.moveNext()){
				if(globalTagItemsFilters.length>0){
					for(CodeTextTagItemsFilter gFilter: globalTagItemsFilters){
						if((gFilter.getTargetTableName()==null || tableName.equals(gFilter.getTargetTableName()))
								&& !gFilter.isAcceptable(filterContext)){
							indiceToEvict = ZCollectionUtils.createIfNull(indiceToEvict, 20);
							indiceToEvict.add(filterContext.index());
							break;
						}
					}
				}
			}
			
			if(indiceToEvict==null) return items;
			
			// Example: five items with indices 1 and 3 evicted give a three-slot array holding
			// items 0, 2 and 4. After the last evicted index the marker becomes -1, which no i
			// matches.
			CodeText[] acceptables = new CodeText[items.length-indiceToEvict.size()];
			int evictIndex = 0;
			int indexToEvict = indiceToEvict.get(evictIndex);
			int acceptableIndex=0;
			for (int i = 0; i < items.length; i++) {
				if(i==indexToEvict){
					if(evictIndex<indiceToEvict.size()-1)
						indexToEvict = indiceToEvict.get(++evictIndex);
					else
						indexToEvict = -1;
				}else
					acceptables[acceptableIndex++] = items[i];
			}
			
			return acceptables;
		}else{
			// Request filters run only on items that every applicable global filter accepted. On
			// this path the result is always a new array, even when every item passes.
			List<CodeText> acceptables = new ArrayList<>(Math.min(20, items.length));
			while(filterContext.moveNext()){
				boolean ok = true;
				
				if(globalTagItemsFilters.length>0){
					for(CodeTextTagItemsFilter gFilter: globalTagItemsFilters){
						if((gFilter.getTargetTableName()==null || tableName.equals(gFilter.getTargetTableName()))
								&& !gFilter.isAcceptable(filterContext)){
							ok = false;
							break;
						}
					}
				}
				
				if(ok){
					for(CodeTextTagItemsFilter filter: requestFilters){
						if(!filter.isAcceptable(filterContext)){
							ok = false;
							break;
						}
					}
				}
				
				if(ok)
					acceptables.add(filterContext.current());
			}
			
			return acceptables.toArray(new CodeText[acceptables.size()]);
		}
	}
}
