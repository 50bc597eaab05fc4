package bralabex.web.controllers;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.expression.spel.SpelEvaluationException;
import org.springframework.util.Assert;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.beans.ZBeanUtils;
import bralabex.core.context.ContextRefreshEventListener;
import bralabex.core.context.ZSpringApplicationListener;
import bralabex.core.util.WamUtils;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.CommonDao;
import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.data.jpa.support.ExistsSubqueryHelper;
import bralabex.data.jpa.support.PredicateBuilder;
import bralabex.data.jpa.support.SimplePredicateBuilder;
import bralabex.data.jpa.support.SubqueryHelper;
import bralabex.data.jpa.support.SubqueryPredicateBuilder;
import bralabex.data.util.OffsetBasedPagination;
import bralabex.data.util.PageIndexBasedPagination;
import bralabex.data.util.Pagination;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.web.BadRequestException;
import bralabex.web.util.ZWebUtils;

/**
 * a utility class which help to parse query parameters and generate {@link QueryResult}<br>
 * <br>
 * special request parameters:<br>
 * <ol>
 * <li>{@value #REQ_ATT_NO_PAGING} : when exists on request, will not do paging query</li>
 * <li>{@value #PREFIX_PAGE}, {@value #PREFIX_PAGE2} : denote a paging/pagination query</li>
 * <li>{@value #PREFIX_PREDICATE},  {@value #PREFIX_JUNC_PREDICATE} : denote a predicate</li>
 * <li>{@value #PREFIX_ORDER},  : denote an order</li>
 * </ol>
 */
public class ServletRequestQuery {
	private static Logger logger = LoggerFactory.getLogger(ServletRequestQuery.class);

	/**
	 * when exists on request, will not do paging query
	 */
	public static final String REQ_ATT_NO_PAGING = "bralabex.ServletRequestQuery.noPaging";
	
	/**
	 * 构造属性条件 prefix。<br>
	 * 对xExpr使用SpEL表达式，<br>
	 * request parameter name 格式如下:<br>
	 * <pre>
	 * {@value #PREFIX_PREDICATE}xExpr or
	 * {@value #PREFIX_PREDICATE}xExpr.attr = value or
	 * {@value #PREFIX_PREDICATE}xExpr@[lt | le | gt | ge | ane | eq | ne | ai | ni | nai | begin | bg | end | nend | in | nin | contain | ncontain] = value
	 * <br>
		说明：	<br>
		1. ai ，数组包含
		2. ne，关键字not equal，不等于 --（sql不等于 <>）
		3. ni，数组不包含
		4. nn，is not null
		5. nend,not like this% 结束不是
		6. nbeg
		7. and = , cause = is a keyword in spring
	 * </pre>
	 */
	public static final String PREFIX_PREDICATE = "p#";
	
	/**
	 * <pre>
	 * {@value #PREFIX_JUNC_PREDICATE}condition1||condition2||...conditionN=xyz<br>
	 * all conditions must starts with either {@value #PREFIX_PREDICATE} or {@value #PREFIX_EXISTS_PREDICATE},<br>
	 * all conditions must have same operator : <br>
	 * for {@value #PREFIX_PREDICATE} conditions, its operator could be: eq(=),ne(<>),ai(contains any of),ni(not any of)<br>
	 * for {@value #PREFIX_EXISTS_PREDICATE} conditions, its operator could be: eq(=),between<br>
	 * </pre>
	 */
	public static final String PREFIX_JUNC_PREDICATE = "jp#";

	/**
	 * <pre>
	 * {@value #PREFIX_EXISTS_PREDICATE}xExpr,xExpr.attr=value
	 * means 该实体属性xExpr的集合 exists and xExpr.attr = value
	 * 说明：xExpr可以指向一对多集合类型的实体属性，且为该集合的子元素添加exists子查询，子查询只会使用一个attr条件
	 * </pre>
	 */
	public static final String PREFIX_EXISTS_PREDICATE = "exists#";
	/**
	 * <pre>
	 * {@value #PREFIX_ORDER} f@a,g@d
	 * 说明：orderBy f 升序, g 降序
	 * </pre>
	 */
	public static final String PREFIX_ORDER = "o#";
	/**
	 * <pre>
	 * 第{@value #PREFIX_PAGE}页，每页{@value #PREFIX_PAGE}条记录
	 * 注3. page#，分页查询(根据总数和单页条数计算每页的开始) -- e.g 3条记录1页，数据按3条的记录顺序查询第2页，即为从4条记录查3条<br>
	 * </pre>
	 */
	public static final String PREFIX_PAGE = "page#";
	/**
	 * <pre>
	 * offset={@value #PREFIX_PAGE2}, length = {@value #PREFIX_PAGE2}<br>
	 * 从第{@value #PREFIX_PAGE2}条记录开始，查询{@value #PREFIX_PAGE2}条记录
	 * 注4. page2#，分页2查询(单纯的数据偏移--2表示从第2条开始往后查3条)<br>
	 * <br>
	 *page#与page2#是不一样的Pagination
	 * </pre>
	 */
	public static final String PREFIX_PAGE2 = "page2#";
	
	private static final String JOINED_ENTITY_INDEX="joined_$index";
	private static final String EXT_DATA_OWNER = "$owner";
	
	private static CacheableMultiselectTupleFetcher multiselectTupleFetcher;
	
	private static ServletRequestQueryListener globalDefaultListener;
	
	private static int maxPageSize = 1000;

	
	
	static {
		// The fetcher and the default listener stay null until the application context has been
		// refreshed.
		ZSpringApplicationListener.addListener (new ContextRefreshEventListener(){

			@Override
			public void postContextRefresh(ApplicationContext applicationContext) {
				Assert.notNull(LicenseUtils.context, "LicenseUtils.context is requried");
				multiselectTupleFetcher = applicationContext.getBean(CacheableMultiselectTupleFetcher.class);
				globalDefaultListener = ZBeanUtils.findBean(applicationContext, ServletRequestQueryListener.class);
			}
		});
	}

	private HttpServletRequest request;
	private Class<?> rootEntityClass;
	private CommonDao dao;
	private Set<String> acceptablePredicates;
	private CriteriaQueryHelper<?,?> rootQueryHelper;
	private CriteriaQueryHelper<?,?> rowCountQueryHelper;


	private String[] propertiesToSelect;
	private MultiselectTuple[] multiselectTuples;
	private String[] propertiesToFetch;
	/**
	 * 通过 fetch join 查询的一对多属性，最多一个
	 */
	private OneToManyInfo fetchJoinOneToManyField;
	private ServletRequestQueryListener listener;
	private boolean joinsOneToMany;

	private boolean mustDoPaging;
	private Pagination pagination;
	private int pageRows;
	
	/**
	 * id@是否已经存在？
	 */
	private boolean hasOrderById;
	
	protected ServletRequestQuery(AbstractCtrller ctrller, HttpServletRequest request, Class<?> rootEntityClass, String[] propertiesToFetch, String[] propertiesToSelect, Set<String> acceptablePredicates) {
		this(ctrller, request, rootEntityClass, propertiesToFetch, propertiesToSelect, acceptablePredicates, false, null);
	}
	
	public ServletRequestQuery(AbstractCtrller ctrller, HttpServletRequest request, Class<?> rootEntityClass, String[] propertiesToFetch, String[] propertiesToSelect, Set<String> acceptablePredicates, ServletRequestQueryListener listener) {
		this(ctrller, request, rootEntityClass, propertiesToFetch, propertiesToSelect, acceptablePredicates, false, listener);
	}
	
	public ServletRequestQuery(AbstractCtrller ctrller, HttpServletRequest request, Class<?> rootEntityClass, String[] propertiesToFetch, String[] propertiesToSelect, Set<String> acceptablePredicates, boolean mustDoPaging, ServletRequestQueryListener listener) {
		// Fetch joins and multiselect are exclusive. Each of them decides the result type of the
		// root query.
		if (ZCollectionUtils.notEmpty(propertiesToFetch) && ZCollectionUtils.notEmpty(propertiesToSelect)) {
			throw new IllegalArgumentException("can not set both [fieldsToFetch] and [fieldsToSelect]");
		}
		init(ctrller, request, rootEntityClass, propertiesToFetch, propertiesToSelect, acceptablePredicates, mustDoPaging, listener);
	}
	
	public static ServletRequestQueryListener getGlobalDefaultListener() {
		return globalDefaultListener;
	}
	
	/**
	 * note : only used to set max page size for new created instance
	 */
	public static void setMaxPageSize(int maxPageSize) {
		// Values of zero or less are ignored. The setting is static and applies to every later
		// instance.
		if (maxPageSize > 0) {
			ServletRequestQuery.maxPageSize = maxPageSize;
		}
	}
	
	private void init(AbstractCtrller ctrller, HttpServletRequest request, Class<?> rootEntityClass, String[] propertiesToFetch, String[] propertiesToSelect, Set<String> acceptablePredicates, boolean mustDoPaging, ServletRequestQueryListener listener) {
		this.request = request;
		this.dao = ctrller.getDao();
		// Multiselect results are turned into new instances of this class, so it must be concrete.
		// The query itself, built below, still uses the class as passed in.
		this.rootEntityClass = (propertiesToSelect == null) ? rootEntityClass : WamUtils.findConcreteClass(rootEntityClass);
		this.propertiesToSelect = propertiesToSelect;
		this.acceptablePredicates = acceptablePredicates;
		this.propertiesToFetch = propertiesToFetch;
		this.rootQueryHelper = new CriteriaQueryHelper(dao, (Class) rootEntityClass, propertiesToSelect != null ? Object[].class : rootEntityClass);
		this.mustDoPaging = mustDoPaging;
		// An explicit listener replaces the global default; the two are not combined.
		this.listener = (listener != null) ? listener : globalDefaultListener;
		
		if (propertiesToSelect != null) {
			// The fetcher is set only after the Spring context refresh. Before that, every
			// multiselect query fails here.
			if (multiselectTupleFetcher == null) {
				throw new IllegalStateException(CacheableMultiselectTupleFetcher.class.getName() +" is not specified yet");
			}
			
			this.multiselectTuples = new MultiselectTuple[propertiesToSelect.length];
			
			for (int i = 0; i < propertiesToSelect.length; i++) {
				multiselectTuples[i] = multiselectTupleFetcher.get(this.getRootEntityClass(), propertiesToSelect[i]);

				if (multiselectTuples[i].joinsOneToMany) {
					this.joinsOneToMany = true;
				}
				
			}
		}
		
		Assert.notNull(LicenseUtils.context, "LicenseUtils.context is requried");
		prepare();
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + rootEntityClass.getSimpleName() + ", uri: " + request.getRequestURI() + "]";
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public Class<?> getRootEntityClass() {
		return rootEntityClass;
	}
	
	public CommonDao getDao() {
		return dao;
	}
	
	public void setListener(ServletRequestQueryListener listener) {
		this.listener = listener;
	}
	
	public Pagination getPagination() {
		return pagination;
	}
	
	public CriteriaQueryHelper<?, ?> getRootQueryHelper() {
		return rootQueryHelper;
	}
	
	public CriteriaQueryHelper<?, ?> getRowCountQueryHelper() {
		return rowCountQueryHelper;
	}
	
	public String[] getFieldsToSelect() {
		return propertiesToSelect;
	}
	
	public OneToManyInfo getOneToManyFieldToFetch() {
		return fetchJoinOneToManyField;
	}
	
	public boolean getJoinsOneToMany() {
		return joinsOneToMany;
	}
	
	public int getPageRows() {
		return pageRows;
	}
	
	
	private void prepare() {
		if (logger.isTraceEnabled()) {
			logger.trace("============== ServletRequestQuery.request = " + request.hashCode());
		}
		
		prepareRootQueryJoins();
		
		Enumeration<String> paramNames = this.request.getParameterNames();
		
		//第一步 构造条件
		String paramName;
		while (paramNames != null && paramNames.hasMoreElements()) {
			paramName = paramNames.nextElement();
			
			if (paramName.startsWith(PREFIX_PREDICATE)) {
				parsePredicate(paramName);
			}
			//第二步 放进排序
			else if (paramName.startsWith(PREFIX_ORDER)) {
				// Reads all values of the order parameter itself, whatever the suffix of the
				// matched name.
				String orderStr = ZWebUtils.getParameterValuesAsString(this.request, PREFIX_ORDER);
				parseOrder(orderStr);
			}	
			//第三步 分页 参数
			else if (paramName.startsWith(PREFIX_PAGE) || paramName.startsWith(PREFIX_PAGE2)) {
				parsePaging(paramName);
			}
			//一堆属性条件
			else if (paramName.startsWith(PREFIX_EXISTS_PREDICATE)) {
				parseExistsPredicate(paramName);
			}
			else if (paramName.startsWith(PREFIX_JUNC_PREDICATE)) {
				parseJuncPredicate(paramName);
			}
		}
		// Checked only after the loop, because parameter names arrive in no fixed order.
		if (mustDoPaging && this.pagination == null) {
			throw new BadRequestException (String.format("[%s] or [%s] is required but not found from request.parameters", PREFIX_PAGE, PREFIX_PAGE2));
		}
		
		// The id ascending order goes after any requested orders. This gives paging a stable order
		// even when the other keys tie.
		if (!hasOrderById) {
			//如果参数没设置id排序，就默认一个id升序的
			this.rootQueryHelper.getOrders().add(this.rootQueryHelper.newOrder("id", true));
		}
	}
	
	/**
	 * e.g. join all fields needed, given propertiesToFetch, e.g.
	 * <pre>
	 * ["id", "organization", "organization.headPosition"]
	 * </pre>
	 */
	private void prepareRootQueryJoins() {
		if (propertiesToSelect == null && propertiesToFetch != null) {
			for (int i = 0; i < this.propertiesToFetch.length; i++) {
				this.rootQueryHelper.join(this.propertiesToFetch[i], true);
				
				AbstractPropertyInfo pathInfo = AbstractPropertyInfo.getInfo(rootEntityClass, propertiesToFetch[i]);
				
				if (pathInfo instanceof OneToManyInfo) {
					if (joinsOneToMany) {
						throw new BadRequestException("can not fetch more than 1 OneToMany field");
					}
					fetchJoinOneToManyField = (OneToManyInfo) pathInfo;
					//不管有几层，最多一对多
					joinsOneToMany = true;
				}
			}
		}
		else if (this.propertiesToSelect != null) {
			// Null means selecting whole entities, while an empty array has nothing to select and
			// is rejected.
			if (this.propertiesToSelect.length == 0) {
				throw new IllegalStateException("[fieldsToSelect] can not be empty");
			}
			
			this.rootQueryHelper.multiselect(propertiesToSelect);
		}
		
		if (listener != null) {
			listener.postPrepareRootQueryJoins(this);
		}
	}

	/**
	 * @return null when the parameter value is empty
	 */
	private SimplePredicateBuilder createSimplePredicate(String parameterName, Object parameterValue) {
		//为空则不构造该查询条件
		if (ZStringUtils.isEmpty(parameterValue)) {
			return null;
		}
		try {
			String xWithOp = parameterName.substring(PREFIX_PREDICATE.length());
			return SimplePredicateBuilder.createIfArgsOk(xWithOp, parameterValue);
		}
		catch (Exception e) {
			// Parse errors in the name or value become a bad request, not a server error.
			throw new BadRequestException(e);
		}
	}

	/**
	 * 普通条件获取判断
	 * 
	 * A
	 * A.b
	 * A@b
	 * A.b@cs
	 * A()
	 * A().b
	 * A().b@csx
	 * @param paramName
	 */
	private void parsePredicate(String paramName) {
		// A null set accepts every name. The check runs before the listener, so the listener never
		// sees a name that is not accepted.
		if (acceptablePredicates != null && !acceptablePredicates.contains(paramName)) {
			throw new BadRequestException("[" + paramName +"] is not acceptable");		
		}
		
		// When the listener returns true it has handled the parameter, and no predicate is built
		// here.
		if (listener != null && listener.parsePredicate(this, paramName)) {
			return;
		}
		
		SimplePredicateBuilder pb = createSimplePredicate(paramName, ZWebUtils.getParameterValue(this.request, paramName));
		
		if (pb != null) {
			this.rootQueryHelper.getPredicateBuilders().add(pb);
		}
	}

	/**
	 * @param parameterName
	 * @param parameterValue
	 * @return [SubqueryHelper, SimplePredicateBuilder]
	 */
	private Object[] createExistsSubqueryEntry(String parameterName, Object parameterValue) {
		try {
			String[] parts = ZStringUtils.split(parameterName.substring(PREFIX_EXISTS_PREDICATE.length()) , ", ", 2);
		
			SimplePredicateBuilder simplePb = SimplePredicateBuilder.createIfArgsOk(parts[1], parameterValue);
			if (simplePb == null) {
				return null;
			}
			
			// With no listener this passes null, and oneToManyExistsSubquery decides the deleted
			// filter itself.
			Boolean isDeletedFilterEnabled = (listener!=null) ? listener.isDeletedFilterEnabled(this, parts[0]) : null;
			ExistsSubqueryHelper<?> subqueryHelper = this.rootQueryHelper.oneToManyExistsSubquery(parts[0], isDeletedFilterEnabled);

			return new Object[]{subqueryHelper, simplePb};
		}
		catch (Exception e) {
			// Any failure, including a name with no second part, is reported as a bad request that
			// carries the name and value.
			throw new BadRequestException("invalid request parameter {" + parameterName +", "+parameterValue + "}", e);
		}
	}
	
	/**
	 * such as :<br>
	 * {@value #PREFIX_EXISTS_PREDICATE}Employee.notices,{@value #PREFIX_PREDICATE}Employee.notices.id=100
	 * @param paramName
	 */
	private void parseExistsPredicate(String paramName) {
		if (acceptablePredicates != null && !acceptablePredicates.contains(paramName)) {
			throw new BadRequestException("[" + paramName +"] is not acceptable");		
		}
		
		if (listener != null && listener.parsePredicate(this, paramName)) {
			return;
		}
		
		Object[] entry = createExistsSubqueryEntry(paramName, ZWebUtils.getParameterValue(this.request, paramName));
		if (entry != null) {
			SubqueryHelper subqueryHelper = (SubqueryHelper) entry[0];
			// putIfAbsent lets several exists# parameters on the same collection share one
			// subquery. Their conditions are ANDed when the subquery is built.
			this.rootQueryHelper.getPredicateBuilders().putIfAbsent(subqueryHelper);
			subqueryHelper.getPredicateBuilders().add((PredicateBuilder) entry[1]);
		}
	}
	
	private void parseOrder(String orderStr) {
		if (ZStringUtils.isEmpty(orderStr)) {
			return;
		}
		
		try {
			String[] array = ZStringUtils.split(orderStr, ", ");
			
			for (String entry : array) {
				// Only an entry starting with "id@" counts as an id order. Any other entry still
				// leaves the default id order to be added.
				if (!hasOrderById && entry.startsWith("id@")) {
					hasOrderById = true;
				}
				this.rootQueryHelper.getOrders().add(this.rootQueryHelper.newOrder(entry));
			}
		}
		catch (Exception e) {
			throw new BadRequestException("invalid order format: "+ orderStr, e);
		}
	}
	
	/**
	 * {@link ServletRequestQuery#PREFIX_PAGE} e.g. page#=0,100 (pageIndex-based)
	 * {@link ServletRequestQuery#PREFIX_PAGE2} e.g. page2#=0,100 (offset-based)
	 * @param parameterName
	 */
	private void parsePaging(String parameterName) {
		String pagingStr = this.request.getParameter(parameterName);
		
		// An empty value leaves pagination unset, as if the parameter were absent.
		if (ZStringUtils.isEmpty(pagingStr)) {
			return;
		}
		
		String[] parts = null;
		int pageIndexOrOffset, pageSize;
		try {
			parts = ZStringUtils.split(pagingStr, ", ", 2);
			pageIndexOrOffset = Integer.parseInt(parts[0]);
			pageSize = Integer.parseInt(parts[1]);
		}
		catch (Exception e) {
			throw new BadRequestException("invalid paging format : "+ pagingStr, e);
		}
		// The size is capped by the static maxPageSize as it stands when this request is parsed.
		
		if (pageSize > maxPageSize) {
			pageSize = maxPageSize;
		}
		
		// Only the exact name page# gives index-based paging. If several paging parameters are
		// present, the last one parsed wins.
		if (parameterName.equals(PREFIX_PAGE)) {
			pagination = new PageIndexBasedPagination(pageIndexOrOffset, pageSize);
		}
		else {
			pagination = new OffsetBasedPagination(pageIndexOrOffset, pageSize);
		}
	}

	
	/**
	 * all conditions must have same operator : 
	 * for {@value #PREFIX_PREDICATE} conditions, its operator could be: eq(=),ne(<>),ai(contains any of),ni(not any of)
	 * for {@value #PREFIX_EXISTS_PREDICATE} conditions, its operator could be: eq(=),between
	 * @param paramName
	 */
	private void parseJuncPredicate(String paramName) {
		if (acceptablePredicates != null && !acceptablePredicates.contains(paramName)) {
			throw new BadRequestException("[" + paramName +"] is not acceptable");		
		}
		if (listener != null && listener.parsePredicate(this, paramName)) {
			return;
		}
		
		Object parameterValue = ZWebUtils.getParameterValue(this.request, paramName);
		// An empty value drops the whole junction, so createSimplePredicate below is always given
		// a non-empty value.
		if (ZStringUtils.isEmpty(parameterValue)) {
			return;
		}
		
		String junc = paramName.substring(PREFIX_JUNC_PREDICATE.length());
		
		String[] pStrings = ZStringUtils.split(junc, "||");
		if (pStrings.length == 0) {
			return;
		}
		
		try {
			//all conditions are joined by OR; exists conditions on the same subquery are grouped into one OR inside that subquery
			List<PredicateBuilder> pbs = new ArrayList<>(pStrings.length);
			Map<SubqueryHelper, List<PredicateBuilder>> subquery_conditions = null;
			for (int i = 0; i < pStrings.length; i++) {
				if (pStrings[i].startsWith(PREFIX_PREDICATE)) {
					pbs.add(createSimplePredicate(pStrings[i], parameterValue));
				}
				else if (pStrings[i].startsWith(PREFIX_EXISTS_PREDICATE)) {
					Object[] entry = createExistsSubqueryEntry(pStrings[i], parameterValue);
					if (entry  != null) {
						if (subquery_conditions == null) {
							subquery_conditions = new HashMap<>(2);
						}
						SubqueryHelper subqueryHelper  = (SubqueryHelper) entry[0];
						
						 PredicateBuilder mpb = (PredicateBuilder) entry[1];
						List<PredicateBuilder> conditions = subquery_conditions.get(subqueryHelper);
						if (conditions == null) {
							// Set to false on the first condition for this subquery. This keeps it
							// out of the AND in doGetRootQueryResult and
							// copyPredicatesToRowCountQuery, because it joins the root query only
							// through the SubqueryPredicateBuilder added below.
							subqueryHelper.setConjunctToParentQuery(false);
							conditions = new ArrayList<>(3);
							subquery_conditions.put(subqueryHelper, conditions);
						}

						conditions.add(mpb);
						//refer to parseExistsPredicate
					}
				}
				
			}
			//add conditions of exists subquery
			if (subquery_conditions != null) {
				for (Map.Entry<SubqueryHelper, List<PredicateBuilder>> entry : subquery_conditions.entrySet()) {
					// All conditions on one collection are ORed inside a single EXISTS. One child
					// row then only has to match any one of them.
					entry.getKey().getPredicateBuilders().add(PredicateBuilder.or(entry.getValue()));
					pbs.add(new SubqueryPredicateBuilder(entry.getKey()));
				}
			}

			// The whole junction becomes one predicate. It is ANDed with the other root
			// predicates.
			this.rootQueryHelper.getPredicateBuilders().add(PredicateBuilder.or(pbs));
		}
		catch (Exception e) {
			throw new BadRequestException(e);
		}
	}
	
	public QueryResult getResult() {
		try {
			List<?> originalContent = doGetRootQueryResult();

			List<?> rootEntities = null;
			
			if (this.propertiesToSelect != null) {
				rootEntities = this.convertTuplesToRootEntities(originalContent);
			}
			else if (this.fetchJoinOneToManyField != null) {
				rootEntities = this.flattenOneToMany(originalContent, this.fetchJoinOneToManyField);
			}
			else {
				rootEntities = originalContent;
				// For plain entities, one row is one root entity.
				this.pageRows = originalContent.size();
			}
			
			Object rowCountQueryResult = doGetRowCountQueryResult();
			
			QueryResult queryResult = QueryResult.success(rootEntities, this.pageRows, rowCountQueryResult);

			Assert.notNull(LicenseUtils.context, "LicenseUtils.context is requried");

			return queryResult;
		}
		catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("failed to exec : "+toString(), e);
			}
			throw e;
		}
	}

	private List<?> doGetRootQueryResult() {
		Predicate rootPredicate = this.rootQueryHelper.junctPredicates(Predicate.BooleanOperator.AND);
		
		if (this.rootQueryHelper.hasSubquery()) {
			for (Map.Entry<String, SubqueryHelper<?, ?>> entry : this.rootQueryHelper.getSubqueryMap().entrySet()) {
				SubqueryHelper<?, ?> subqueryHelper = entry.getValue();
				// Only subqueries meant to be ANDed, and not already held as a predicate builder,
				// are added here. Junction subqueries have conjunctToParentQuery set to false, so
				// they appear only inside their OR.
				if (subqueryHelper.getConjunctToParentQuery() && subqueryHelper.isAvailable() && !this.rootQueryHelper.getPredicateBuilders().containsSubquery(subqueryHelper)) {
					subqueryHelper.where(subqueryHelper.junctPredicates(Predicate.BooleanOperator.AND));
					rootPredicate = rootQueryHelper.getBuilder().and(rootPredicate, subqueryHelper.buildPredicate());
				}
			}
		}
		setRootQuerySelections();
		
		//fetch join 一对多时，用 distinct 避免根实体重复
		if (fetchJoinOneToManyField != null) {
			// A fetch join over a one-to-many repeats the root once per child. Distinct keeps one
			// root each, and flattenOneToMany later expands the children.
			this.rootQueryHelper.getCriteriaQuery().distinct (true);
		}

		
		this.rootQueryHelper.where (rootPredicate).orderBy(this.rootQueryHelper.getOrders());
		
		// A multiselect that joins a one-to-many returns several rows per root. SQL offset and
		// limit would then page over rows, not roots, so paging is done by hand here.
		boolean mayNeedCustomPaging = propertiesToSelect != null && joinsOneToMany;
		List<?> content = null;
		
		if (!mayNeedCustomPaging && this.pagination != null) {
			content = this.rootQueryHelper.paging(pagination).getResultList();
		} 
		else if (mayNeedCustomPaging && this.pagination != null) {
			//select some fields, out 1 to mayNeedCustomPaging relation
			content = getResultsByCustomPaging();
		}
		else {
			content = this.rootQueryHelper.getResultList ();
		}
		
		if (logger.isTraceEnabled()) {
			logger.trace("ServletRequestQuery.request = "+ request.hashCode() + ". "+ ((this.pagination != null) ? "paging" : "total") + " query got " + content.size() + " records");
		}

		return content;
	}

	/**
	 * pages by distinct root entity id, since a joined one-to-many yields several rows per root entity
	 */
	private List<?> getResultsByCustomPaging() {
		// Sets the fetch size to five rows per wanted root entity, capped at 300. For example, a
		// length of 20 gives 100, and a length of 100 gives 300. Scrolling forward only reads as
		// far as the page needs.
		ScrollableResults results = this.rootQueryHelper.getHibernateQuery().setCacheable (false).setFetchSize(Math.min(pagination.getLength() * 5, 300)).scroll(ScrollMode.FORWARD_ONLY);
		
		List<Object[]> pageResult = new ArrayList<>(pagination.getLength());
		
		long offset = pagination.getOffset();
		String lastRootEntityId = null;
		int distinctRootEntityCount = -1, hitRootEntityCount = 0;
		
		while (results.next()) {
			Object[] row = results.get();
			// Some rows come back with the whole tuple wrapped in their first element. Unwrap it
			// so that row[0] is always the root entity id.
			if (row[0] instanceof Object[]) {
				row = (Object[]) row[0];
			}
			
			// The first selected column is the root entity id. Rows with a null or empty id are
			// skipped and never counted as a root.
			String curRootEntityId = (String) row[0];
			if (curRootEntityId == null || curRootEntityId.isEmpty()) {
				continue;
			}

			// Counting assumes that all rows of one root entity arrive next to each other. If they
			// are not adjacent, the same root is counted again.
			if (!curRootEntityId.equals(lastRootEntityId)) {
				lastRootEntityId = curRootEntityId;
				
				// The count starts at -1, so the first root gets index 0. For example, with offset
				// 20 and length 10, roots 20 to 29 are collected, and the method returns on
				// reaching root 30.
				distinctRootEntityCount++;
				
				if (distinctRootEntityCount >= offset) {
					// Returns as soon as the root after the last wanted one appears. All rows of
					// the last collected root have already been added by then.
					if (++hitRootEntityCount > pagination.getLength()) {
						hitRootEntityCount--;
						//This 1:N record has reached the page size limitation, so return directly
						results.close();
						return pageResult;
					}
				}
			}
			
			//now the id either equal to or not equal to the id of lastRow
			
			if (distinctRootEntityCount >= offset) {
				//Too old entries are not added
				pageResult.add(row);
			}
		}
		
		results.close();
		return pageResult;
	}

	/**
	 * row count query<br>
	 * return null means not do row count query for current <br>
	 * <br>
	 * when to do row count query<br>
	 * 1. page-index-based paging, and page index > 0 or the page is full<br>
	 * 2. otherwise, as decided by the listener<br>
	 */
	private Object doGetRowCountQueryResult() {
		boolean doRowCountQuery = false;
		
		// The count is skipped on the first page when it is not full, because the total is then
		// just pageRows. For example, page size 20, index 0 and 7 rows give a total of 7 without a
		// count query.
		if (pagination instanceof PageIndexBasedPagination) {
			PageIndexBasedPagination piPagination = (PageIndexBasedPagination)pagination;
			
			//第二个条件：当前页记录数刚好等于页大小
			doRowCountQuery = (piPagination.getPageIndex() > 0) || (pageRows == piPagination.getPageSize());
		}
		
		//由 listener 决定是否需要查询记录总数
		if (!doRowCountQuery && listener != null && (pagination!=null || pageRows != 0)) {
			doRowCountQuery = listener.shouldQueryRowCount(this);
		}
		
		if (!doRowCountQuery) {
			return null;
		}
		
		// A helper returned by the listener is used in place of a default one; a null result falls
		// back to a default.
		if (listener != null) {
			//listener may supply its own row count query helper
			this.rowCountQueryHelper = listener.createRowCountQueryHelper(this);
		}

		if (this.rowCountQueryHelper == null) {
			this.rowCountQueryHelper = new CriteriaQueryHelper(dao, (Class) rootEntityClass, Object[].class);
		}
		
		prepareRowCountQueryJoins();
		
		setRowCountQuerySelections();
		
		copyPredicatesToRowCountQuery();

		return this.rowCountQueryHelper.getSingleResult();
	}
	
	/**
	 * does nothing when the listener has set the selections
	 */
	private void setRootQuerySelections() {
		if (this.listener != null && this.listener.setRootQuerySelections(this)) {
			return;
		}
		if (propertiesToSelect == null) {
			this.rootQueryHelper.selectRoot();
		}
	}

	/**
	 * count of root entities
	 */
	public Selection<?> countRoot() {
		if (rowCountQueryHelper == null) {
			throw new IllegalStateException("[rowCountQueryHelper] is not created yet");
		}
		return this.rowCountQueryHelper.countRoot(this.joinsOneToMany);
	}
	
	private void prepareRowCountQueryJoins() {
		//join other paths from root query
		for (String path : this.rootQueryHelper.getJoinedPaths()) {
			this.rowCountQueryHelper.join(path);
		}
		if (listener != null) {
			listener.postPrepareRowCountQueryJoins (this);
		}
	}
	
	/**
	 * does nothing when the listener has set the selections
	 */
	private void setRowCountQuerySelections() {
		if (listener != null && listener.setRowCountQuerySelections(this)) {
			return;
		}
		this.rowCountQueryHelper.multiselect (countRoot());
	}
		
	/**
	 * 将 fieldsToSelect 查出的值，使用反射 set 进 RootEntity <br>
	 * 一对多 set 到第一个元素里
	 * @param tuples
	 * @return List<RootEntityClass>
	 */
	private List<?> convertTuplesToRootEntities(List<?> tuples) {
		if ((propertiesToSelect == null) || tuples.isEmpty()) {
			return tuples;
		}
		
		if (listener != null) {
			List<?> rootEntities = listener.convertTuplesToRootEntities(this, tuples);
			if (rootEntities != null) {
				return rootEntities;
			}
		}

		return doConvertTuplesToRootEntities(tuples);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> doConvertTuplesToRootEntities(List<?> tuples) {
		List rootEntities = new ArrayList<>(tuples.size());
		
		String lastRootId = null;
		pageRows = 0;
		
		String curRootId;
		UuidEntity rootEntity;
		int childIndex = -1;
		boolean nextDictinctRoot;

		for (Object o: tuples) {
			Object[] row = (Object[]) o;

			curRootId = (String) row[0];
			// Rows of one root must be adjacent and hold the root id in their first column. A
			// change of id starts a new root.
			nextDictinctRoot = !curRootId.equals(lastRootId);
			// One entity is created per row. Only the first row of a root is marked as owner and
			// counted in pageRows.
			rootEntity = (UuidEntity) ZReflectionUtils.newInstance(rootEntityClass);
			rootEntity.setId(curRootId);

			if (nextDictinctRoot) {
				lastRootId = curRootId;
				childIndex = -1;
				rootEntity.putExtData(EXT_DATA_OWNER, true);
				pageRows++;
			}
			childIndex++;
			
			for (int i = 0; i < multiselectTuples.length; i++) {
				//only set first child when one-to-many occurred
				if (nextDictinctRoot || multiselectTuples[i].joinsOneToMany) {
					multiselectTuples[i].setPropertyValue(rootEntity, row[i], childIndex);
				}
			}
			
			rootEntities.add(rootEntity);
		}

		return rootEntities;
	}
	
	/**
	 * copy predicates and subquery
	 */
	private void copyPredicatesToRowCountQuery() {
		if (listener == null || !this.listener.setRowCountQueryPredicateBuilders(this)) {
			this.rootQueryHelper.getPredicateBuilders().shallowCopyTo (this.rowCountQueryHelper, this.rowCountQueryHelper.getPredicateBuilders ());
		}

		Predicate predicate4RowCount = this.rowCountQueryHelper.junctPredicates (Predicate.BooleanOperator.AND);

		if (this.rootQueryHelper.hasSubquery()) {
			for (Map.Entry<String, SubqueryHelper<?, ?>> entry : this.rootQueryHelper.getSubqueryMap().entrySet()) {
				SubqueryHelper<?, ?> subqueryInRootQ = entry.getValue();
				if (subqueryInRootQ.getConjunctToParentQuery() && subqueryInRootQ.isAvailable() && !this.rootQueryHelper.getPredicateBuilders().containsSubquery(subqueryInRootQ)) {
					// Subqueries are bound to their parent query, so each one is copied onto the
					// row count query before being ANDed in.
					SubqueryHelper<?, ?> subqueryInRowCountQ = subqueryInRootQ.copySubqueryFor(rowCountQueryHelper);
					predicate4RowCount = rowCountQueryHelper.getBuilder().and(predicate4RowCount, subqueryInRowCountQ.where(subqueryInRowCountQ.junctPredicates(Predicate.BooleanOperator.AND)).buildPredicate());
				}
			}
		}
		
		this.rowCountQueryHelper.where (predicate4RowCount);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> flattenOneToMany(List originalEntities, OneToManyInfo oneToManyInfo) {
		// pageRows counts root entities before flattening, not the rows returned.
		this.pageRows = originalEntities !=null ? originalEntities.size() : 0;
		if (this.pageRows == 0) {
			return originalEntities;
		}

		String joinedEntityKey = "joined_"+ oneToManyInfo.getLeafPropertyName();
		String joinedEntityIndexKey = JOINED_ENTITY_INDEX;

		List rootEntities = new ArrayList<>(originalEntities.size() * 3);

		UuidEntity root, rootCopy;
		Collection<?> children = null;
		int childIndex = -1;

		for (Object ori: originalEntities) {
			root = (UuidEntity)ori;

			children = null;
			try {
				// A path that cannot be evaluated is treated as having no children.
				children = (Collection<?>) oneToManyInfo.eval(root);
			}
			catch (SpelEvaluationException e) {
				//no builtin association
			}
			
			if (children == null || children.isEmpty()) {
				rootEntities.add(root);
				continue;
			}

			childIndex = -1;
			for (Object child : children) {
				childIndex++;
				rootCopy = null;
				// The first child reuses the loaded root and marks it as owner. Each further child
				// gets a new instance that carries only the id.
				if (childIndex == 0) {
					rootCopy = root;
					rootCopy.putExtData(EXT_DATA_OWNER, true);
				}
				else {
					rootCopy = (UuidEntity) ZReflectionUtils.newInstance(root.getClass());
					rootCopy.setId(root.getId());
				}
				rootCopy.putExtData(joinedEntityKey, child);
				// Each copy records its child and that child's position, so callers can match rows
				// back to their children.
				rootCopy.putExtData(joinedEntityIndexKey, childIndex);
				
				rootEntities.add(rootCopy);
			}
		}

		return rootEntities;
	}
	
	
	public static class MultiselectTuple {
		private Class<?> rootEntityClass;
		private String property;

		/**
		 * <pre>
		 * only one of uniquePd and pds is available
		 * uniquePd   : property name does not contain any "."
		 * pds :           has ".", one descriptor per segment
		 * e.g. property is "A.b.c", then pds are [A, A.b, A.b.c]
		 * </pre>
		 */
		private PropertyDescriptor uniquePd, pds[];
		private Class<?>[] getterReturnConcreteType;

		private boolean joinsOneToMany;
		
		public MultiselectTuple(Class<?> rootEntityClass, String property) {
			this.rootEntityClass = rootEntityClass;
			this.property = property;
			parse();
		}

		private void parse() {
			if (!property.contains(".")) {
				this.uniquePd = CachedIntrospectionResultsProxy.getPropertyDescriptor(rootEntityClass, property, true);
			}
			else {
				String[] segments = ZStringUtils.split(property, ".");
				this.pds = new PropertyDescriptor[segments.length];
				// Only the segments before the leaf need a concrete type, so "A.b.c" gives two
				// entries.
				this.getterReturnConcreteType = new Class[segments.length - 1];

				Class<?> ownerCls = rootEntityClass;
				for (int i = 0; i < segments.length; i++) {
					pds[i] = CachedIntrospectionResultsProxy.getPropertyDescriptor(ownerCls, segments[i], true);

					//for collection type, the owner of next segment is the element type
					if (Collection.class.isAssignableFrom(pds[i].getPropertyType())) {
						// Through a collection, the next segment is resolved on its element type,
						// and the tuple counts as joining a one-to-many.
						ownerCls = ZReflectionUtils.resolveReturnCollectionArgType(pds[i].getReadMethod());
						this.joinsOneToMany = true;
					}
					else {
						ownerCls = pds[i].getPropertyType();
					}

					if (i < getterReturnConcreteType.length) {
						//e.g. A.b.c, A and A.b return type
						//the former coll may contains subclass element
						this.getterReturnConcreteType[i] = WamUtils.findConcreteClass(ownerCls);
					}
				}
			}
		}
		
		@Override
		public String toString() {
			return property+"@"+rootEntityClass.getSimpleName();
		}
		
		/**
		 * populate fetched value to rootEntity<br>
		 * may need to fill association if parent of leaf field is null <br>
		 * a temporary field put to rootEntity for matching joined element to r
		 * <br>
		 * @param rootEntity
		 * @param value
		 * @param childIndex child index for current joined_X 
		 */
		public void setPropertyValue(UuidEntity rootEntity, Object value, int childIndex) {
			// A null value leaves the entity's default in place and creates no intermediate
			// objects.
			if (value == null) {
				return;
			}

			//only name
			if (this.uniquePd != null) {
				ZReflectionUtils.invokeMethod (this.uniquePd.getWriteMethod(), rootEntity, value);
				return;
			}
			
			Object owner = rootEntity;
			for (int i = 0; i < pds.length - 1; i++) {
				PropertyDescriptor pd= pds[i];
				
				Object propertyValue = ZReflectionUtils.invokeMethod(pd.getReadMethod(), owner);
				
				if (propertyValue == null) {
					// Creates missing intermediate associations so that the leaf value has an
					// owner to be set on.
					propertyValue = getDefaultValueForAssociation(pd.getReadMethod(), getterReturnConcreteType[i]);
					ZReflectionUtils.invokeMethod(pd.getWriteMethod(), owner, propertyValue);
				}

				if (propertyValue instanceof Collection) {
					@SuppressWarnings("unchecked")
					Collection<Object> col = (Collection<Object>) propertyValue;
					// An empty collection gets one new element. A non-empty one uses its first
					// element, so each entity carries at most one child per collection.
					if (col.isEmpty()) {
						Object element = ZReflectionUtils.newInstance(getterReturnConcreteType[i]);
						col.add(element);
						owner = element;
					}
					else {
						owner =  ZCollectionUtils.getFirstElement(col);
					}
					// Stored under "joined_" plus the segment name, so the joined child can be
					// found without walking the collection.
					rootEntity.putExtData("joined_"+ pd.getName(), owner);
				}
				else {
					owner = propertyValue;
				}
			}
			
			ZReflectionUtils.invokeMethod(this.pds[pds.length -1].getWriteMethod(), owner, value);
			
			if (joinsOneToMany) {
				rootEntity.putExtData(JOINED_ENTITY_INDEX, childIndex);
			}
		}
		
		private Object getDefaultValueForAssociation(Method getter, Class<?> getterReturnTypeArg) {
			Class<?> cls = getter.getReturnType();
			// Entity-typed getters get a new concrete instance. Others get the default
			// implementation for their collection type.
			if (UuidEntity.class.isAssignableFrom(cls)) {
				return ZReflectionUtils.newInstance(getterReturnTypeArg);
			}
			return ZCollectionUtils.getDefaultImplementor(cls);
		}
	}
}
