/*
 * Serves as the Spring MVC base for create/edit forms of one root entity type. The GET handlers
 * "cu" and "cu/{id}" build or load the root entity and store it as a request attribute. On every
 * qualifying POST, prepareModelOnRequestPost prepares the object the form binds onto: it loads the
 * entity by ".id" after an optimistic version check, or builds a transient one from m21TargetId
 * and query-string parameters. Subclass actions then call validateRootEntityForSave and
 * saveRootEntity, which run relation preparation, inline one-to-many updates, custom validation
 * and persistence in that order. Further helpers list one-to-many children, build tree branches,
 * remove unowned children and delete the root entity, which is found again through request
 * attributes.
 */
package bralabex.web.controllers;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.Predicate;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.ui.Model;
import org.springframework.util.Assert;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.VersionAware;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.ManyToOneInfo;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.data.jpa.support.CriteriaQueryHelper;
import bralabex.data.jpa.support.JunctionPredicateBuilder;
import bralabex.data.jpa.support.PredicateBuilder;
import bralabex.data.jpa.support.SimplePredicateBuilder;
import bralabex.web.service.ServiceAction;
import bralabex.web.BadRequestException;
import bralabex.web.ZMessages;
import bralabex.web.beans.MPropertyEditorTuple;
import bralabex.web.rule.PageRuleTuple;
import bralabex.web.util.ZWebUtils;

/**
 * 表单视图控制器基类实现
 *
 * @param <T> 根实体类型
 */
public abstract class AbstractFormCtrller<T extends UuidEntity>
    extends AbstractEntityViewCtrller<T> {

    /**
     * Action name given to ActionResult.prepareResultForAction by deleteRootEntity; it matches
     * that handler's mapping path.
     */
    public static final String ACTION_DELETE_ROOT_ENTITY = "deleteRootEntity"; // 删除根实体

    /**
     * The class passed in is what getRootEntityClass() returns, and every lookup, reflective
     * instantiation and property-info query in this class uses it.
     */
    public AbstractFormCtrller(Class<T> rootEntityClass) {
        super(rootEntityClass);
    }

    /**
     * 子类覆写此方法以 注册 表单中的 属性 / 运行期实体代码表 等编辑
     *
     * @return 默认返回 null
     */
    public MPropertyEditorTuple[] getMPropertyEditorTuples() {
        // Default hook returns null; subclasses override it to supply their editor tuples.
        return null;
    }

    @RequestMapping(value = "cu", method = RequestMethod.GET)
    public String showCreateView(HttpServletRequest request) {
        // The model is prepared first so that preReturnModel (true marks the create case) and the
        // listener's preShowView both find the transient root entity already in the request
        // attributes.
        prepareModelForShowCreateView(request);
        preReturnModel(request, true);
        if (getLifecycleListener() != null) {
            getLifecycleListener().preShowView(this, request);
        }
        return getViewPath(request);
    }

    /**
     * 返回一个 新的 根实体 准备显示 创建视图
     *
     */
    protected T prepareModelForShowCreateView(HttpServletRequest request) {
        // 根据请求参数构造 一个根实体
        String m21TargetId = getManyToOneTargetId(request);
        // The target id is echoed as a request attribute only when non-empty;
        // prepareTransientRootEntity reads the parameter again on its own, so both stay in step
        // through getManyToOneTargetId.
        if (ZStringUtils.notEmpty(m21TargetId)) {
            request.setAttribute("m21TargetId", m21TargetId);
        }
        T rootEntity = prepareTransientRootEntity(request);
        ZWebUtils.setAttribute(request, rootEntity);
        return rootEntity;
    }

    /**
     * 从请求参数中 构造一个 瞬时根实体（未持久化）
     *
     * 如果请求参数中包含 m21TargetId, 则在 瞬时实体中 设置其 多对一 目标对象（通过 getBasedOnManyToOneProperty 指定多对一属性）
     */
    protected T prepareTransientRootEntity(HttpServletRequest request) {
        // Two paths: with no m21TargetId a plain new instance is made by reflection; with one, the
        // entity is built around the many-to-one target it names.
        String m21TargetId = getManyToOneTargetId(request);
        T rootEntity = null;
        if (ZStringUtils.isEmpty(m21TargetId)) {
            rootEntity = ZReflectionUtils.newInstance(getRootEntityClass());
        } else {
            // A target id is meaningless without a configured property to hold it, so the request
            // is rejected as a BadRequestException, after an error log if enabled.
            if (ZStringUtils.isEmpty(getBasedOnManyToOneProperty())) {
                String msg = "[basedOnManyToOneProperty] is not specified yet";
                if (getLogger().isErrorEnabled()) getLogger().error(msg);
                throw new BadRequestException(msg);
            }
            // The cast assumes the configured property is a many-to-one; its return type tells
            // findEntityById which class to load the target from.
            ManyToOneInfo manyToOneInfo = (ManyToOneInfo) AbstractPropertyInfo.getInfo(getRootEntityClass(), getBasedOnManyToOneProperty());
            UuidEntity m21Target = findEntityById(request, manyToOneInfo.getReturnType(), m21TargetId);
            // For a many-to-one that runs as one-to-one, an existing root record already pointing
            // at the target is reused instead of creating a second one for the same target.
            if (manyToOneInfo.runAsOneToOne()) {
                // 试试看 根实体类 中 已有 目标为 m21Target 的记录？
                rootEntity = (T)getDao().findFirstByProperty(getRootEntityClass(),manyToOneInfo.getLeafPropertyName(), m21Target);
            }
            // Reached when there is no one-to-one reuse or no record was found; the new instance
            // is linked to the target with checkInverse true, so an empty inverse side on the
            // target is filled as well.
            if (rootEntity == null) {
                rootEntity = ZReflectionUtils.newInstance(getRootEntityClass());
                doSetManyToOneTarget(rootEntity, manyToOneInfo, m21Target, true);
            }
        }
        // Only new entities get placeholder many-to-one targets; a reused persistent record keeps
        // its loaded associations.
        if (rootEntity != null && rootEntity.isNew()) {
            prepareManyToOnes(request, rootEntity);
        }
        // Runs for both new and reused entities, so query parameters can also overwrite fields of
        // a reused one-to-one record.
        initEntityByRequestQueryString(request, rootEntity);
        return rootEntity;
    }

    /**
     * 准备 getReferencedManyToOnePaths() 指定的 多对一 目标（不含 基于的多对一属性）,
     * 带 "." 的路径逐级准备
     *
     */
    protected void prepareManyToOnes(HttpServletRequest request, T rootEntity) {
        String[] paths = getReferencedManyToOnePaths();
        // Null from the default getReferencedManyToOnePaths means no placeholders are created.
        if (paths == null) return;
        for (String path : paths) {
            // The based-on property is never auto-created here; its target comes only from
            // m21TargetId in prepareTransientRootEntity.
            if (path.equals(getBasedOnManyToOneProperty())) { // 不是这个
                continue;
            }
            if (path.contains("."))  {
                // Example "home.city": the first step prepares the root's home target (creating it
                // if null), and the second prepares city on that home, so each segment is resolved
                // against the previous segment's class.
                UuidEntity current = rootEntity;
                for (String segment : ZStringUtils.split(path, ".")) {
                    current = prepareManyToOneTarget(request, current, segment);
                }
            } else {
                prepareManyToOneTarget(request, rootEntity, path);
            }
        }
    }

    /**
     * 初始化实体 属性 通过 查询字符串
     *
     * 带 "." 的参数名 会先准备 路径上的 多对一 目标
     *
     * GET 请求时，使用直接 属性名 初始化 如:
     * /person/cu?name=...&sex=...&home.id=...
     *
     * POST 时: 使用 queryString$xxxxx , 如 post /person/cr
     *      queryString$name=...&queryString$xx=...
     * 也可以带 其它参数
     *
     * @see #createBeanWrapper(Object)
     */
    private void initEntityByRequestQueryString(HttpServletRequest request, T rootEntity) {
        String paramPrefix = null;
        // On POST only parameters prefixed "queryString$" are applied, because the ordinary form
        // fields are bound later by the Spring data binder; on GET every parameter is a candidate.
        if (ZWebUtils.isPostMethod(request)) {
            paramPrefix = "queryString$";
        }
        // Both are created lazily on the first plain property name and then reused for the
        // remaining parameters.
        BeanWrapperImpl rootWrapper = null;
        CachedIntrospectionResultsProxy rootProxy = null;
        @SuppressWarnings("unchecked")
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (paramPrefix != null && !name.startsWith(paramPrefix)) {
                continue;
            }
            String pv = request.getParameter(name);
            // Empty values are skipped, so they never clear defaults already on the entity.
            if (ZStringUtils.isEmpty(pv)) continue;
            if (paramPrefix != null) {
                // After the prefix is stripped, "queryString$name" is handled exactly like a GET
                // parameter "name".
                name = name.substring(paramPrefix.length());
            }
            // Control parameters and ids are never copied into the entity; with the prefix
            // stripped, "queryString$.id" becomes ".id" and is caught here too.
            switch (name) {
                case "openPanel":
                case "m21TargetId":
                    continue;
                case "id":
                case ".id":
                    continue;
            }
            // 设置 属性 : 可能是 当前 根实体 也可能是其中的 M21
            try {
                if (name.contains(".")) {
                    // 预初始化 所有路径上的 多对一
                    UuidEntity current = rootEntity;
                    // Example "home.name=X": segs is ["home","name"], the loop prepares the home
                    // target (creating one if null), and "name" is then set on that target; all
                    // segments but the last are walked as many-to-ones.
                    String[] segs = ZStringUtils.split(name, ".");
                    for (int i=0; i<segs.length - 1; i++) {
                        current = prepareManyToOneTarget(request, current, segs[i]);
                    }
                    CachedIntrospectionResultsProxy leafOwnerProxy
                            = CachedIntrospectionResultsProxy.forClass(current.getClass());
                    PropertyDescriptor pd
                            = leafOwnerProxy.getPropertyDescriptor(segs[segs.length - 1], false);
                    // A null descriptor means the leaf owner has no such property, and the
                    // parameter is left for the data binder instead of failing.
                    if (pd != null) {
                        createBeanWrapper(current).setPropertyValue(pd.getName(), pv);
                    } // else 留给 SpringMvc data binder
                } else {
                    // The root class descriptor cache is looked up once per request and shared by
                    // all plain-name parameters.
                    if (rootProxy == null) {
                        rootProxy = CachedIntrospectionResultsProxy.forClass(getRootEntityClass());
                    }
                    PropertyDescriptor pd = rootProxy.getPropertyDescriptor(name, false);
                    if (pd != null) {
                        if (rootWrapper == null) {
                            rootWrapper = createBeanWrapper(rootEntity);
                        }
                        rootWrapper.setPropertyValue(name, pv);
                    } // else 留给 SpringMvc data binder
                }
            } catch (Exception exception) {
                // A conversion or reflection failure on one parameter is only logged as a warning;
                // the remaining parameters are still processed.
                getLogger().warn("failed to init {}.{} with {}"
                    , getRootEntityClass().getSimpleName(), name, pv);
            }
        }
    }

    /**
     * 创建使用 当前 ConversionService 的 BeanWrapper
     */
    protected BeanWrapperImpl createBeanWrapper(Object obj) {
        BeanWrapperImpl wrapper = new BeanWrapperImpl(obj);
        // String parameter values are converted to each property's type through the controller's
        // ConversionService, the same one the rest of the controller uses.
        wrapper.setConversionService(getConversionService());
        return wrapper;
    }

    /**
     * 准备 实体 entity 的 多对一 属性 manyToOnePropertyName 指定的 目标实体,
     * 目标为 null 时 新建并设置到 entity 中
     *
     * @return manyToOnePropertyName 指定的目标
     */
    protected UuidEntity prepareManyToOneTarget(HttpServletRequest request, UuidEntity entity, String manyToOnePropertyName) {
        // The cast assumes the named property is a many-to-one of the entity's runtime class; its
        // getter is read reflectively.
        ManyToOneInfo manyToOneInfo = (ManyToOneInfo) AbstractPropertyInfo
                .getInfo(entity.getClass(), manyToOnePropertyName);
        UuidEntity m21Target = (UuidEntity)ZReflectionUtils.invokeMethod(
                manyToOneInfo.getLeafGetter(), entity);
        // An existing target is never replaced; only a null one gets a fresh instance of the
        // concrete target class, linked with the inverse check. Returning the target lets callers
        // walk dotted paths.
        if (m21Target == null) {
            m21Target = ZReflectionUtils.newInstance(manyToOneInfo.getConcreteTargetClass());
            doSetManyToOneTarget(entity, manyToOneInfo, m21Target, true);
        }
        return m21Target;
    }

    @RequestMapping(value = "cu/{id}", method = RequestMethod.GET)
    public String showUpdateView(HttpServletRequest request, @PathVariable String id) {
        // Same flow as showCreateView, except the entity is loaded by the path id and
        // preReturnModel is told this is not the create case.
        prepareModelForShowUpdateView(request, id);
        preReturnModel(request, false);
        if (getLifecycleListener() != null) {
            getLifecycleListener().preShowView(this, request);
        }
        return getViewPath(request);
    }

    /**
     * 准备 根实体以便 显示更新视图
     */
    protected T prepareModelForShowUpdateView(HttpServletRequest request, String id) {
        T rootEntity = findEntityById(request, getRootEntityClass(), id);
        // Code-text data for the loaded entity's many-to-one properties is loaded before the view
        // renders.
        loadManyToOneCodeTextData(rootEntity);
        ZWebUtils.setAttribute(request, rootEntity);
        return rootEntity;
    }

    /**
     * POST 请求时 准备 待绑定的 根实体：
     * 有 .id 参数时 从库中加载（并校验版本）, 否则 构造瞬时根实体
     */
    @ModelAttribute
    public void prepareModelOnRequestPost(HttpServletRequest request, Model model,
            @RequestParam(value = ".id", defaultValue = "") String id) {
        // As a @ModelAttribute method this runs before every handler of the controller, so these
        // guards leave non-POST requests, "/query12m/" URIs and batch actions without a prepared
        // root entity.
        if (!ZWebUtils.isPostMethod(request)) return;
        if (request.getRequestURI().contains("/query12m/")) return;
        if (request.getParameter("batchAction$") != null) return;

        T rootEntity = null;
        // The defaultValue makes a missing ".id" arrive as an empty string, which selects the
        // transient branch.
        if (id != null && id.length() > 0) {
            rootEntity = findEntityById(request, getRootEntityClass(), id);
            // 需要进行 版本校验
            checkVersionBeforeBind(request, rootEntity);
            loadManyToOneCodeTextData(rootEntity);
        } else {
            rootEntity = prepareTransientRootEntity(request);
        }
        if (rootEntity != null) {
            // Added without a name, the entity is stored under the conventional attribute name for
            // its class, so a handler's @ModelAttribute parameter of that type binds form fields
            // onto this instance rather than a new one.
            model.addAttribute(rootEntity); // to setup binder

            ZWebUtils.setAttribute(request, rootEntity);
        }
    }

    /**
     * 提交实体前进行 版本校验（乐观锁），当前 只针对 根实体
     *
     * @param request
     * @param rootEntity
     */
    protected void checkVersionBeforeBind(HttpServletRequest request, T rootEntity) {
        // The check applies only to VersionAware entities; a null entity version, or a missing or
        // empty "version" parameter, skips it. Example: stored version 3 with parameter "2" throws
        // ObjectOptimisticLockingFailureException, while "3" passes.
        if (!(rootEntity instanceof VersionAware)) return;
        Integer version = ((VersionAware)rootEntity).getVersion();
        if (version != null) {
            String versionParam = request.getParameter("version");
            if (ZStringUtils.notEmpty(versionParam)) {
                if (!version.toString().equals(versionParam)) {
                    throw new ObjectOptimisticLockingFailureException(getRootEntityClass(), rootEntity.getId());
                }
            }
        }
    }

    /**
     * 按 id 查找实体
     */
    protected <E extends UuidEntity> E findEntityById(HttpServletRequest request, Class<?> entityClass, String entityId) {
        // The cast to E is unchecked, so a mismatch between entityClass and the caller's expected
        // type appears as a ClassCastException at the caller.
        return (E)getService().find(entityClass, entityId);
    }

    /**
     * 返回需要准备的多对一属性路径名 数组
     *
     * 如: show form create 时， 新建实体和关联的 m21 同时显示在一个界面
     *
     * @return 返回 null 表示不加载任何多对一实体
     */
    protected String[] getReferencedManyToOnePaths() {
        // Paths may be dotted; prepareManyToOnes walks them one segment at a time.
        return null;
    }

    /**
     * 默认表单中 多对一 属性的 目标实体 ID 是以请求参数 m21TargetId 指定的
     *
     * @param request
     * @return null if not found
     */
    protected String getManyToOneTargetId(HttpServletRequest request) {
        // Overriding this changes the parameter for both prepareModelForShowCreateView and
        // prepareTransientRootEntity, since both read the id only through here.
        return request.getParameter("m21TargetId");
    }

    /**
     * 指定基于多对一属性的实体创建 多对一属性
     *
     * 瞬时根实体 通过该属性基于这个关系而构造的 方式 请求 example: /rootEntity/cu?m21TargetId=...
     *
     * @return null if ~(基于多对一属性的实体创建不可用)
     */
    protected String getBasedOnManyToOneProperty() {
        // Must be overridden whenever a request can carry m21TargetId, otherwise
        // prepareTransientRootEntity throws BadRequestException.
        return null;
    }

    /**
     * 设置 实体 entity 的 多对一 属性 的 目标对象 m21Target
     */
    protected void doSetManyToOneTarget(UuidEntity entity, ManyToOneInfo info, UuidEntity m21Target, boolean checkInverse) {
        // The setter is invoked on getLeafOwner(entity), which for a nested property may be an
        // intermediate object rather than entity itself.
        Assert.notNull(m21Target, "[m21Target] can not be null");
        Object leafOwner = info.getLeafOwner(entity);
        ZReflectionUtils.invokeMethod(info.getLeafSetter(), leafOwner, m21Target);
        if (checkInverse) {
            // When the target declares an inverse many-to-one that is still null, it is pointed
            // back at entity. The recursive call passes false, so linking stops after one step,
            // and an inverse that is already set is never overwritten.
            if (!ZStringUtils.isEmpty(info.inverseManyToOneField())) {
                // 反向多对一 为空时 同时设置
                String inverseField = info.inverseManyToOneField();
                ManyToOneInfo inverseInfo = (ManyToOneInfo) AbstractPropertyInfo
                    .getInfo(m21Target.getClass(), inverseField);
                UuidEntity inverseTarget = (UuidEntity) ZReflectionUtils.invokeMethod(
                    inverseInfo.getLeafGetter(), m21Target);
                if (inverseTarget == null) {
                    doSetManyToOneTarget(m21Target, inverseInfo, entity, false);
                }
            }
        }
    }

    /**
     * 得到浏览器提交的（未关联的） 一对多属性目标对象
     *
     * @param request
     * @return 返回 PropertyInfo 为 key 的 map
     */
    protected Map<OneToManyInfo, List<?>> queryUnassociatedOneToManyTargets(HttpServletRequest request) {
        // Keys of the returned map are used directly as property paths of the root class; the
        // values may be single ids, comma lists or arrays, which queryOneToManyTargetsByIds
        // normalises.
        Map<String , Object> propertyPath_ids_map = ZWebUtils
                .getParametersStartsWith(request, "oneToMany$unassociated$");
        if (propertyPath_ids_map.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<OneToManyInfo, List<?>> propertyInfo_targets_map
                = new HashMap<>(propertyPath_ids_map.size() + 4);
        for (Map.Entry<String, Object> entry : propertyPath_ids_map.entrySet()) {
            String propertyPath = entry.getKey();
            OneToManyInfo oneToManyInfo = (OneToManyInfo) AbstractPropertyInfo.getInfo(getRootEntityClass(), propertyPath);
            List<?> targets = queryOneToManyTargetsByIds(oneToManyInfo, entry.getValue());
            // Properties whose ids match no stored entity are left out, so callers only see
            // non-empty lists.
            if (ZCollectionUtils.notEmpty(targets)) {
                propertyInfo_targets_map.put(oneToManyInfo, targets);
            }
        }
        return propertyInfo_targets_map;
    }

    /**
     * @param oneToManyInfo 一对多属性信息
     * @param ids 待查询ids
     * @return 不返回 null
     */
    protected List<?> queryOneToManyTargetsByIds(OneToManyInfo oneToManyInfo, Object ids) {
        if (ZStringUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        // Array elements may each hold a comma list. Example {"a,b","c",""} gives [a,b,c]; an
        // element whose only comma is its first character (",a") is not split and is added whole.
        if (ids instanceof String[]) {
            String[] idArray = (String[]) ids;
            List<String> idList = new ArrayList<>();
            for (String id : idArray) {
                if (id.indexOf(',') > 0) {
                    ZCollectionUtils.addAll(idList, ZStringUtils.split(id));
                } else if (ZStringUtils.notEmpty(id)) {
                    idList.add(id);
                }
            }
            if (idList.isEmpty()) {
                return Collections.emptyList();
            }
            // A non-array value passes through unchanged into the IN predicate.
            ids = idList.toArray();
        }
        // The query selects the one-to-many target class and filters it by a single id IN
        // predicate, joined with AND.
        CriteriaQueryHelper queryHelper = new CriteriaQueryHelper(getDao(), oneToManyInfo.getTargetEntityClass(), oneToManyInfo.getTargetEntityClass());
        queryHelper.getPredicateBuilders().add(
                new SimplePredicateBuilder("id", SimplePredicateBuilder.Op.IN, ids));
        return queryHelper.where(queryHelper.junctPredicates(Predicate.BooleanOperator.AND)).getResultList();
    }

    protected void checkBindingResult(String action, HttpServletRequest request, BindingResult bindingResult) {
        // Any binding error logs the user, action and every error, then rejects the whole request,
        // so nothing is saved from a partly bound form.
        if (bindingResult.hasErrors()) {
            getLogger().error("user[{}] post bad request(action={}). failed to bind =>"
                , getCurrentUsername(request), action);
            for (ObjectError error : bindingResult.getAllErrors()) {
                    getLogger().error(error.getObjectName() + " : " + error.getDefaultMessage());
            }
            throw new BadRequestException("invalid form data format");
        }
    }

    /**
     * 处理 提交表单 中的 行内编辑一对多属性列表 （如果有）
     *
     * @param request
     * @param rootEntity
     */
    protected void updateInlineEditingOneToManys(HttpServletRequest request, T rootEntity) {
        // Inline-edited one-to-many lists are processed only when the "inline_editing" parameter
        // is non-empty.
        if(ZStringUtils.isEmpty(request.getParameter("inline_editing"))) {
            return;
        }
        new OneToManyInlineEditingUpdater(request, this, rootEntity).update();
    }

    /**
     * 根实体保存前 校验
     *
     * @param action ，可以由子类在不同的 action 中按情况进行校验
     * @param rootEntity
     * @return 校验结果
     */
    protected ActionResult validateRootEntityForSave(String action, HttpServletRequest request, T rootEntity)  {
        ActionResult actionResult = ActionResult.prepareResultForSave(action, rootEntity);
        // The result is stored as a request attribute before any validation step, so later code in
        // the same request can reach it.
        request.setAttribute("bralabex_actionResult", actionResult);
        // Order matters: relations are prepared and inline one-to-many changes applied before
        // doValidate, so validation sees the entity as it will be saved; the listener then sees
        // and may amend the final result.
        prepareEntityForValidating(request, rootEntity);
        updateInlineEditingOneToManys(request, rootEntity);
        doValidate(request, rootEntity, actionResult);
        if (getLifecycleListener() != null) {
            getLifecycleListener().postValidateRootEntityForSave(this, request, rootEntity, actionResult);
        }
        return actionResult;
    }

    /**
     * 子类覆写此方法, 对根实体进行自定义的 校验
     *
     * @param request
     * @param actionResult 例如 往 actionResult.onFailure 中写入错误信息
     */
    protected void doValidate(HttpServletRequest request, T rootEntity, ActionResult actionResult) {
    }
    /*
     * 脚本校验
     */
    @SuppressWarnings("unused")
    private void doValidateAgainstScript(HttpServletRequest request, T rootEntity, ActionResult actionResult) {
        PageRuleTuple ruleTuple = getRuleTuple(actionResult.getAction(), "\u6821\u9a8c\u6570\u636e");
        if (ruleTuple == null) return; // 无校验脚本, 不 进行 自定义校验

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("request = {}. will eval [validate] script", request.hashCode());
        }
        Object validationResult = eval(ruleTuple, request, actionResult, rootEntity);
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("request = {}. eval [validate] script with result = {}"
                , request.hashCode(), validationResult);
        }
        // 约定 校验 脚本 返回 String ： 验证失败，并返回错误提示
        // 如果返回 其它值，如 bool ，由 脚本自身中 通过操作 actionResult.success=false,true 决定
        boolean isFailed = (validationResult instanceof String)
            || !actionResult.getSuccess() || Boolean.FALSE.equals(validationResult);
        if (isFailed && !actionResult.hasMessage()) {
            actionResult.onFailure(validationResult instanceof String ? validationResult.toString() : ZMessages.invalidData);
        }
    }
    /**
     * 校验前 准备根实体
     *
     */
    protected void prepareEntityForValidating(HttpServletRequest request, T rootEntity) {
        // New entities get placeholder many-to-one targets before validation, so nested properties
        // reached through them are not null.
        if (rootEntity.isNew()) {
            // 多对一的关系
            prepareManyToOnes(request, rootEntity);
        }
        setOneToManyTargetsOwnerIfNeed(request, rootEntity);
    }
    /**
     * 为 未关联 owner 的 一对多 目标 设置 owner 并加入 owner 的集合
     *
     * @param request
     * @param rootEntity
     */
    @SuppressWarnings("unchecked")
    protected void setOneToManyTargetsOwnerIfNeed(HttpServletRequest request, T rootEntity) {
        Map<OneToManyInfo, List<?>> propertyInfo_targets_map = queryUnassociatedOneToManyTargets(request);
        for (Map.Entry<OneToManyInfo, List<?>> entry : propertyInfo_targets_map.entrySet()) {
            List<?> manysFromDb = entry.getValue();
            if (manysFromDb == null || manysFromDb.isEmpty()) {
                continue;
            }
            OneToManyInfo oneToManyInfo = entry.getKey();
            // The owner is the leaf owner of the one-to-many path, which for a nested path is an
            // intermediate entity rather than the root.
            UuidEntity owner = (UuidEntity) oneToManyInfo.getLeafOwner(rootEntity);
            // mappedBy names the many-to-one on the child side; its getter and setter decide and
            // assign each child's owner.
            String mappedBy = oneToManyInfo.getAnnotation().mappedBy();
            ManyToOneInfo manyToOneInfo = (ManyToOneInfo) AbstractPropertyInfo.getInfo(
                oneToManyInfo.getTargetEntityClass(), mappedBy);
            Collection ownerManys = oneToManyInfo.ensureCollectionProperty(owner);
            for (Object child : manysFromDb) {
                Object childOwner = ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafGetter(), child);
                // Children that already have an owner are left untouched; only ownerless ones are
                // attached and added to the owner's collection for this property.
                if (childOwner == null) { // 目标尚无 owner，设置 owner 并 关联到 owner 的集合
                    ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafSetter(), child, owner);
                    ownerManys.add(child);
                }
            }
        }
    }
    private void doPreSaveByScript(HttpServletRequest request, T rootEntity, ActionResult actionResult) {
        // 提交数据 前调用的 脚本
        PageRuleTuple ruleTuple = getRuleTuple(actionResult.getAction(), "\u4fdd\u5b58\u6570\u636e\u524d");
        if (ruleTuple != null) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("request = {}. will eval [preSave] script", request.hashCode());
            }
            eval(ruleTuple, request, actionResult, rootEntity);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("request = {}. eval [preSave] successfully", request.hashCode());
            }
        }
    }
    /**
     * 保存 根实体
     *
     * @param rootEntity
     *            根实体
     * @param actionResult
     *            当前业务操作对应的 实体校验结果对象
     */
    protected void saveRootEntity(HttpServletRequest request, T rootEntity, ActionResult actionResult) {
        // Single delegation point for saving; subclasses may override this or doSave.
        doSave(request, rootEntity, actionResult);
    }
    /**
     * 存储根实体, 子类可覆写
     *
     * @param request
     * @param rootEntity
     * @param actionResult 该参数没用，
     */
    protected void doSave(HttpServletRequest request, T rootEntity, ActionResult actionResult) {
        // persistOrMerge covers both the transient entity from prepareTransientRootEntity and one
        // loaded by ".id".
        getService().persistOrMerge(rootEntity);
    }
    @SuppressWarnings("unchecked")
    protected <R> R eval(PageRuleTuple ruleTuple, HttpServletRequest request, ActionResult actionResult, UuidEntity rootEntity) {
        // Scripts see the result as "actionResult" and the entity both as "rootEntity" and under
        // the name getEntityVarName gives it; the superclass result is cast to R unchecked.
        Map<String, Object> map = new HashMap<>();
        map.put("actionResult", actionResult);
        map.put("rootEntity", rootEntity);
        map.put(getEntityVarName(rootEntity), rootEntity);
        return (R)super.eval(ruleTuple, request, map);
    }

    /*
     * ===== one to many section =====
     *
     */

    /**
     * 查询 根实体 一对多属性 的 目标
     *
     * @param request
     * @param oneToManyProperty 一对多属性名
     * @param deletable 是否先删除请求中指定的实体
     * @param propertiesToFetch
     * @param propertiesToSelect
     * @param owner 该一对多的所有者（对应 一对多 mappedBy 指向）
     * @param unassociated 未关联到 owner 但需要显示的 目标 ids
     * @param listener
     * @return 查询结果
     */
    protected QueryResult doQueryOneToMany(HttpServletRequest request
            , String oneToManyProperty
            , boolean deletable
            , String[] propertiesToFetch
            , String[] propertiesToSelect
            , Object owner
            , String unassociated
            , ControllerQueryListener listener) {
        // The property is resolved on the root class; its info is stored as a request attribute,
        // and the query is built on the target class with the given fetch and select lists.
        OneToManyInfo info = (OneToManyInfo)AbstractPropertyInfo.getInfo(getRootEntityClass(), oneToManyProperty);
        ZWebUtils.setAttribute(request, info);
        ServletRequestQuery requestQuery = createQuery(request, info.getTargetEntityClass()
            , propertiesToFetch, propertiesToSelect, null, null);
        return execOneToManyQuery(requestQuery, info, deletable, owner, unassociated, listener);
    }
    /**
     * 执行OneToMany 查询
     *
     * @param requestQuery
     * @param info
     * @param deletable
     * @param owner
     * @param unassociated 未关联的 目标 ids
     * @param listener
     * @return
     */
    protected final QueryResult execOneToManyQuery(ServletRequestQuery requestQuery
            , OneToManyInfo info
            , boolean deletable, Object owner, String unassociated, ControllerQueryListener listener) {

        HttpServletRequest request = requestQuery.getRequest();

        DeletionResult deletionResult = null;
        if (deletable) {
            // Deletions run before the query so the list reflects them; a failed deletion returns
            // an error result without querying.
            deletionResult = deleteEntitiesPreQuery(request, info);
        }
        if (deletionResult != null && !deletionResult.getSuccess()) {
            return QueryResult.error(deletionResult);
        }
        // With "noQuery" present the call stops after any deletions and returns success with null
        // content.
        if (request.getParameter("noQuery") != null) { // 只删除，不查询
            return QueryResult.success(null);
        }
        SimplePredicateBuilder ownerFilter = null, idsFilter = null;
        if (ZStringUtils.notEmpty(owner)) { // 根实体条件
            // The owner filter matches the child-side mappedBy property, and the unassociated
            // filter matches ids.
            ownerFilter = new SimplePredicateBuilder(info.getAnnotation().mappedBy(), SimplePredicateBuilder.Op.EQ, owner);
        }
        if (ZStringUtils.notEmpty(unassociated)) { // 未关联的ids
            idsFilter = new SimplePredicateBuilder("id", SimplePredicateBuilder.Op.IN, unassociated);
        }
        // With neither filter the result is an empty list without querying, so an unfiltered
        // request never lists every target row.
        if (ownerFilter == null && idsFilter == null) {
            return QueryResult.success(Collections.emptyList());
        }
        PredicateBuilder rootPredicate = null;
        if (ownerFilter != null && idsFilter != null) {
            // With both filters they are joined by OR, so the list shows the owner's children plus
            // the submitted unassociated ones.
            rootPredicate = new JunctionPredicateBuilder(Predicate.BooleanOperator.OR,
                    new PredicateBuilder[]{ownerFilter, idsFilter});
        } else if (ownerFilter != null) {
            rootPredicate = ownerFilter;
        } else {
            rootPredicate = idsFilter;
        }
        // The predicate is added before the listener, preQuery and the lifecycle preListQuery run,
        // so each of them can add further conditions on top of it.
        requestQuery.getRootQueryHelper().getPredicateBuilders().add(rootPredicate);
        if (listener != null) {
            listener.preQuery(request, requestQuery.getRootQueryHelper());
        }
        preQuery(request, requestQuery);
        // 切面注入
        if (getLifecycleListener() != null) {
            getLifecycleListener().preListQuery(this, requestQuery);
        }
        return getOneToManyQueryResult(requestQuery, info);
    }
    /**
     * 获取query结果
     *
     * @param requestQuery
     * @return
     */
    protected QueryResult getOneToManyQueryResult(ServletRequestQuery requestQuery, OneToManyInfo info) {
        // Calling getResult runs the query; code-text data is loaded only when something was
        // found.
        QueryResult result = requestQuery.getResult();
        if (result.getTotal() > 0) {
            loadManyToOneCodeTextData(result.getContent());
        }
        // 切面注入
        if (getLifecycleListener() != null) {
            getLifecycleListener().postListQuery(this, requestQuery.getRequest(), result);
        }
        return result;
    }
    /**
     * 在查询一对多数据之前 删除请求中指定的 目标实体
     *
     * @param request
     * @param info
     *            一对多信息
     * @return 无待删除实体时 返回 null
     */
    protected DeletionResult deleteEntitiesPreQuery(HttpServletRequest request, OneToManyInfo info) {
        // Returns null when there is nothing to delete, which execOneToManyQuery treats as
        // "nothing deleted" and carries on to query.
        List<?> entitiesToDelete = findEntitiesToDeletePreQuery(request, info.getTargetEntityClass());
        if (ZCollectionUtils.notEmpty(entitiesToDelete)) {
            return deleteEntitiesPreQuery(request, entitiesToDelete);
        }
        return null;
    }
    /**
     * 构造指定的 OneToMany 属性关联树 的 分支
     *
     * @param request
     * @param rootEntity 属性树 的 根实体
     * @param oneToManyPropertyPaths 一对多属性路径名
     * @param branchLabels 一对多分支显示的 标签
     * @param childNodeLabelProperties 子节点用于显示的属性
     *
     * @return
     */
    protected List<OneToManyPropertyBranch> doBuildBranchesForTreePanel(HttpServletRequest request, UuidEntity rootEntity
            , String[] oneToManyPropertyPaths
            , String[] branchLabels
            , String[] childNodeLabelProperties) {

        List<OneToManyPropertyBranch> branches = new ArrayList<OneToManyPropertyBranch>(oneToManyPropertyPaths.length);
        // The three arrays are parallel: index i of each describes one branch, so branchLabels and
        // childNodeLabelProperties must be at least as long as oneToManyPropertyPaths.
        for (int i=0; i<oneToManyPropertyPaths.length; i++) {
            OneToManyPropertyBranchBuilder builder = new OneToManyPropertyBranchBuilder(this
                , oneToManyPropertyPaths[i], branchLabels[i], childNodeLabelProperties[i]);
            OneToManyPropertyBranch branch = builder.build(rootEntity);
            branches.add(branch);
        }
        return branches;
    }
    /**
     * 取消操作, 删除 queryUnassociatedOneToManyTargets 查询到的 未关联的 一对多目标实体
     *
     * POST: /rootEntity/cc
     *
     * @return
     */
    @RequestMapping(value = "cc", method=RequestMethod.POST)
    @ResponseBody
    public ActionResult cancelOneToManyTargets(HttpServletRequest request) {
        // Only targets whose child-side owner is still null are removed; children already attached
        // to an owner are kept. The result is a quiet success whether or not anything was removed.
        Map<OneToManyInfo, List<?>> propertyInfoTargetsMap = queryUnassociatedOneToManyTargets(request);
        if (ZCollectionUtils.isEmpty(propertyInfoTargetsMap)) {
            return ActionResult.quieteSuccess();
        }
        List<Object> allTargets = new ArrayList<Object>(propertyInfoTargetsMap.size());
        for (Map.Entry<OneToManyInfo, List<?>> entry : propertyInfoTargetsMap.entrySet()) {
            OneToManyInfo oneToManyInfo = entry.getKey();
            ManyToOneInfo manyToOneInfo = (ManyToOneInfo) AbstractPropertyInfo.getInfo(
                oneToManyInfo.getTargetEntityClass(), oneToManyInfo.getAnnotation().mappedBy());
            for (Object target : entry.getValue()) {
                // 只删除 尚无 owner 的 目标
                if (ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafGetter(), target) == null) {
                    allTargets.add(target);
                }
            }
        }
        if (allTargets.isEmpty()) {
            return ActionResult.quieteSuccess();
        }
        getService().remove(allTargets);
        return ActionResult.quieteSuccess();
    }

    /**
     * 删除 request.attributes 中定义的 根实体
     *
     * 根实体不存在 或 删除失败时, 通过 onActionFailure 处理 result
     *
     * POST: .../deleteRootEntity
     *
     */
    @RequestMapping(value = "deleteRootEntity", method = RequestMethod.POST)
    public @ResponseBody ActionResult deleteRootEntity(HttpServletRequest request) {
        ActionResult result = ActionResult.prepareResultForAction(ACTION_DELETE_ROOT_ENTITY);
        try {
            // The entity is read from request attributes, where prepareModelOnRequestPost stored
            // it before this handler ran.
            T entity = ZWebUtils.findEntity(request, getRootEntityClass());
            if (entity == null) {
                throw new IllegalStateException("can not find root entity from request.attributes by : " + getRootEntityClass());
            }
            getService().smartRemove(entity);
            return result.onSuccess(true, true);
        } catch (Exception exception) {
            // Any exception, including the missing-entity case above, goes to onActionFailure, and
            // the same result object is returned.
            onActionFailure(request, exception, result);
        }
        return result;
    }

    /**
     * 执行 流程 服务操作, 子类可覆写
     *
     * @param serviceAction
     */
    protected void doWorkflowAction(HttpServletRequest request, T rootEntity, ActionResult result, ServiceAction serviceAction) {
        // By default the service action is simply run through the service; subclasses override
        // this to do more around it.
        getService().run(serviceAction);
    }
    /**
     * 流程 服务操作 执行之后 的 自定义操作, 子类可覆写
     */
    protected void postWorkflowServiceActionRun(HttpServletRequest request, WorkflowInstance<?> wfi, WorkflowTask<?> wft, ActionResult result) {
    }
}
