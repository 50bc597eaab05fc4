/*
 * Serves the list page of a root entity type. A POST to query optionally deletes the entities the
 * request names, then builds a ServletRequestQuery from the hook methods below. It lets the
 * controller query listener, preQuery and the lifecycle listener add conditions, in that order,
 * and returns the result with ManyToOne code-text data loaded. Every hook defaults to null or
 * false, so a subclass overrides only what it needs. When the page model is prepared, URL
 * query-string parameters are stored as predicate defaults in a request attribute.
 */
package bralabex.web.controllers;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.web.util.ZWebUtils;

/**
 * 通用的列表界面查询分页获取响应类.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractListCtrller<T extends UuidEntity> extends AbstractEntityViewCtrller<T> {

	/**
	 * The root entity class is the root of every query built here and also names the request
	 * attribute that holds predicate defaults.
	 */
	public AbstractListCtrller(Class<T> rootEntityClass) {
		super(rootEntityClass);
	}

	/** 是否支持删除实体. true时, 查询前先删除请求指定的实体 */
	protected boolean isDeletable() {
		// With the default false, query never looks for entities to delete.
		return false;
	}

    /** 查询时最终执行select的字段列表 */
    protected String[] getPropertiesToSelect() {
        // Each of these null defaults is passed unchanged into createQuery.
        return null;
    }

    /** 预定义可接受的查询条件 */
    protected Set<String> getAcceptablePredicates() {
        return null;
    }

	/** 列表查询需要fetch的属性字段列表 */
	protected String[] getPropertiesToFetch() {
		return null;
	}

	/** 是否必须去做分页查询 */
	protected boolean getMustDoPaging() {
		return false;
	}

	/** 查询前用于追加查询条件的listener */
	protected ControllerQueryListener getQueryListener() {
		return null;
	}

	@Override
	protected void preReturnModel(HttpServletRequest request, Boolean showCreateView) {
		super.preReturnModel(request, showCreateView);

		// Passing null means only the URL query string supplies defaults when the page itself is
		// rendered.
		prepareDefaultPredicateValues(request, null);
	}

	/** 查询数据并返回结果 */
	@PostMapping
	@ResponseBody
	public QueryResult query(HttpServletRequest request, HttpServletResponse response) {
		// Deletion runs before the query is built, so the rows returned are read after the delete
		// has happened.
		if (isDeletable()) {
			List<?> entitiesToDelete = findEntitiesToDeletePreQuery(request, getRootEntityClass());
			if (entitiesToDelete != null && ! entitiesToDelete.isEmpty()) {
				DeletionResult deletionResult = deleteEntitiesPreQuery(request, entitiesToDelete);
				// A failed deletion stops the request and returns the deletion's error instead of
				// data; a null or successful result lets the query go on.
				if (deletionResult != null && ! deletionResult.getSuccess()) {
					return QueryResult.error(deletionResult);
				}
			}
		}

		//License上下文未初始化时, 不允许做查询
		Assert.notNull(LicenseUtils.context, "LicenseUtils.context is requried");

		// The query is built from the hook values, so an override of getPropertiesToFetch,
		// getPropertiesToSelect or getAcceptablePredicates changes every list request.
		ServletRequestQuery requestQuery = createQuery(
				request, getRootEntityClass(), getPropertiesToFetch(), getPropertiesToSelect(), getAcceptablePredicates(), null);

		// Order matters: the controller listener runs first, then the subclass preQuery, then the
		// lifecycle listener, so each later step sees the conditions added by the earlier ones.
		ControllerQueryListener listener = getQueryListener();
		if (listener != null) {
			listener.preQuery(request, requestQuery.getRootQueryHelper());
		}

		preQuery(request, requestQuery); //给子类扩展, 提供查询条件或设置查询属性的机会
		if (getLifecycleListener() != null) {
			getLifecycleListener().preListQuery(this, requestQuery);
		}

		return getQueryResult(requestQuery);
	}

	protected QueryResult getQueryResult(ServletRequestQuery requestQuery) {
	    final QueryResult result = requestQuery.getResult();
	    // Code-text loading is skipped when total is 0, and each content element is read as a
	    // UuidEntity.
	    if (result.getTotal() > 0) {
	        //装载ManyToOne引用的CodeTextEntity的CodeText数据
	        for (UuidEntity entity : result.getContent(UuidEntity.class)) {
	            loadManyToOneCodeTextData(entity);
	        }
	    }

	    //通知lifecycle listener查询已完成
	    if (getLifecycleListener() != null) {
	        // The lifecycle listener gets the result after the code-text data has been loaded into
	        // it.
	        getLifecycleListener().postListQuery(this, requestQuery.getRequest(), result);
	    }

		//License上下文未初始化时, 不允许做查询
		Assert.notNull(LicenseUtils.context, "LicenseUtils.context is requried");
	    return result;
	}

	/**
	 * 装配predicate默认值.
	 * @param request
	 * @param defaultValues [fieldName, typedValue, ...] | UuidEntity | Map&lt;String, Object&gt;
	 * @return 默认值map
	 */
	protected Map<String, Object> prepareDefaultPredicateValues(HttpServletRequest request, Object defaultValues) {
		// The map stays null when there are no query-string parameters and no defaultValues; in
		// that case no attribute is set and null is returned.
		Map<String, Object> mergedDefaults = null;

		//先装配url上包含的参数
		final Map<String, String> queryStringParams = ZWebUtils.extractParameters(request.getQueryString());
		if (queryStringParams.size() > 0) {
	            mergedDefaults = mergedDefaults != null ? mergedDefaults : ZCollectionUtils.stringMap();
			mergedDefaults.putAll(queryStringParams);
		}

		//再将传递参数带进来的装入
		if (defaultValues != null) {
			// Explicit defaults are put after the query-string values, so they win on equal keys:
			// with ?status=A and ["status", 1], the map ends with status=1.
			mergedDefaults = mergedDefaults != null ? mergedDefaults : ZCollectionUtils.stringMap();

			if (defaultValues instanceof Object[]) {
				Object[] pairs = (Object[])defaultValues;
				// Pairs must be [key, value, ...]; an odd length is rejected, and each key is cast
				// to String.
				if (pairs.length % 2 != 0) {
					throw new IllegalArgumentException("the format of defaultValues must like [key0, value0, keyi, valuei]");
				}
				for (int i = 0; i < pairs.length; i += 2) {
					mergedDefaults.put((String)pairs[i], pairs[i + 1]);
				}
			} else if (defaultValues instanceof UuidEntity) {
				extractDefaultValuesFromEntity((UuidEntity)defaultValues, mergedDefaults);
			} else if (defaultValues instanceof Map) {
				mergedDefaults.putAll((Map)defaultValues);
			} else {
				// Any type other than Object[], UuidEntity or Map is rejected rather than ignored.
				throw new IllegalArgumentException("unsupported defaultValues type : " + defaultValues.getClass());
			}
		}

		if (mergedDefaults != null) {
			// The attribute name is derived from the root entity class by
			// ZStringUtils.uncapitalizeSimpleName, so the view reads the defaults under that name.
			request.setAttribute(ZStringUtils.uncapitalizeSimpleName(getRootEntityClass()), mergedDefaults);
		}
		return mergedDefaults;
	}

	/**
	 * Copies each readable property value that is not null and has a setter, skipping properties
	 * whose setter is declared on UuidEntity itself; setters declared on other superclasses are
	 * still copied.
	 */
	private void extractDefaultValuesFromEntity(UuidEntity entity, Map<String, Object> mergedDefaults) {
		CachedIntrospectionResultsProxy proxy = CachedIntrospectionResultsProxy.forClass(entity.getClass());
		for (PropertyDescriptor pd : proxy.getPropertyDescriptors()) {
			Method setter = pd.getWriteMethod();
			if (setter != null && setter.getDeclaringClass() != UuidEntity.class) {
				Object pv = ZReflectionUtils.getPropertyValue(entity, pd);
				if (pv != null) {
					mergedDefaults.put(pd.getName(), pv);
				}
			}
		}
	}
}
