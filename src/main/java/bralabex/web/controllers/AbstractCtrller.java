package bralabex.web.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;

import bralabex.bpm.exec.WorkflowEngineFactory;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.UserFetcher;
import bralabex.data.domain.UuidEntity;
import bralabex.data.jpa.CommonDao;
import bralabex.web.service.CommonService;
import bralabex.web.service.ServiceRequirement;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.domain.User;
import bralabex.sysmgt.license.LicenseUtils;
import bralabex.web.beans.PropertyEditorTuple;
import bralabex.web.codetext.CodeTextTagUtils;
import bralabex.web.rule.PageRuleTuple;
import bralabex.web.rule.Rules;
import bralabex.web.util.ZWebUtils;

/**
 * Abstraction of common Controller logic.
 * <ul>
 * <li>Support &amp; use {@linkplain ControllerLifecycleListener} as default.</li>
 * <li>Support JRebel reload.</li>
 * <li>Display view page by GET request.</li>
 * <li>Support ajax response.</li>
 * <li>Support rule engine by JavaScript.</li>
 * </ul>
 *
 */
public abstract class AbstractCtrller implements InitializingBean {
    protected static final String REDIRECT = "redirect:/";
    /** 校验数据 */
    public static final String PR_TIMING_VALIDATE = "校验数据";
    /** 保存数据前 */
    public static final String PR_TIMING_PRE_SAVE = "保存数据前";
    /** 保存数据 */
    public static final String PR_TIMING_SAVE = "保存数据";
    /** logger. */
    private Logger logger;
    /**
     * indicate this controller is prepared or not, used to avoid initializing JRebel reloaded Controller incorrectly.
     */
    private boolean isPrepared = false;
    @Resource
    private CommonDao readWriteDao;
    @Resource
    private CommonDao readOnlyDao;
    @Resource
    private SysmgtDao sysmgtDao;
    /** [service] only used for Ajax or GET request only! */
    @Resource
    private CommonService service;
    @Resource
    private ServiceRequirement requirement;
    @Resource
    private UserFetcher<User> userFetcher;
    @Resource
    private ControllerExceptionTranslator exceptionTranslator;
    @Resource
    private WorkflowEngineFactory workflowEngineFactory;
    @Autowired(required = false)
    private ControllerLifecycleListener lifecycleListener;
    @Autowired(required = false)
    private Rules rules;
    @Autowired
    private ObjectMapper objectMapper;
    /** to get [DefaultFormattingConversionService]. */
    @Autowired
    private ConversionService conversionService;
    /** Methods holder to invoke. */
    private Method[] customPreReturnModelMethods;

    /**
     * @return logger of this class.
     */
    public final Logger getLogger() {
        // Keyed by the runtime subclass, so log lines carry the concrete controller's name. This
        // lazy init is unsynchronized, and a race at worst repeats the lookup.
        if (this.logger == null) {
            this.logger = LoggerFactory.getLogger(getClass());
        }

        return this.logger;
    }

    /**
     * @return the {@link #service}.
     */
    public CommonService getService() {
        return this.service;
    }

    /**
     * @param service
     *            the {@link #service} to set.
     */
    public void setService(CommonService service) {
        this.service = service;
    }

    /**
     * @return the commonDao
     */
    public CommonDao getDao() {
        return this.readWriteDao;
    }

    /**
     * @return the {@link #readWriteDao}
     */
    public CommonDao getReadWriteDao() {
        return this.readWriteDao;
    }

    /**
     * @param readWriteDao
     *            the {@link #readWriteDao} to set.
     */
    public void setReadWriteDao(CommonDao readWriteDao) {
        this.readWriteDao = readWriteDao;
    }

    /**
     * @return the {@link #readOnlyDao}.
     */
    public CommonDao getReadOnlyDao() {
        return this.readOnlyDao;
    }

    /**
     * @return the {@link #sysmgtDao}.
     */
    public SysmgtDao getSysmgtDao() {
        return this.sysmgtDao;
    }

    /**
     * @return the {@link #userFetcher} defined in app.
     */
    public UserFetcher<User> getUserFetcher() {
        return this.userFetcher;
    }

    /**
     * Get current logged-in user username in system.
     *
     * @param request
     * @return current logged-in user username in system.
     */
    public String getCurrentUsername(HttpServletRequest request) {
        User user = getCurrentUser(false);
        if (user != null) {
            return user.getName();
        }

        // The lookup is told not to throw, so a request without a logged-in user gets this
        // placeholder name. The request argument is not used.
        return "unknown-user";
    }

    /**
     * @return current user logged in.
     */
    public User getCurrentUser() {
        return getCurrentUser(true);
    }

    /**
     * @param throwOnNotFound
     *            throw exception when user is not found, otherwise null will be returned.
     * @return current user logged in.
     */
    public User getCurrentUser(boolean throwOnNotFound) {
        return this.userFetcher.getCurrentUser(throwOnNotFound);
    }

    /**
     * @return the {@link #exceptionTranslator}.
     */
    public ControllerExceptionTranslator getExceptionTranslator() {
        return this.exceptionTranslator;
    }

    /**
     * @return the {@link #workflowEngineFactory}.
     */
    public WorkflowEngineFactory getWorkflowEngineFactory() {
        return this.workflowEngineFactory;
    }

    /**
     * @return the {@link #lifecycleListener}.
     */
    public ControllerLifecycleListener getLifecycleListener() {
        return this.lifecycleListener;
    }

    /**
     * @param value
     * @return JSON string of [value].
     */
    public String toJson(Object value) {
        try {
            return this.objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            // Wraps the checked Jackson exception so callers need no throws clause. The message
            // includes the value's toString.
            throw new IllegalStateException("failed to get json content from : " + value, e);
        }
    }

    /**
     * @return the {@link #conversionService}.
     */
    public ConversionService getConversionService() {
        return this.conversionService;
    }

    /**
     * @return the filters to use for <b>initializing</b> code text tag.
     */
    protected Object getCodeTextTagItemsFilters() {
        return null;
    }

    /**
     * @param request
     * @return view path of this controller.
     */
    protected String getViewPath(HttpServletRequest request) {
        throw new UnsupportedOperationException("[viewPath] is not specified yet");
    }

    /**
     * dummy method to display view page on GET request. The return value, view path, is given by
     * {@link #getViewPath(HttpServletRequest)}.
     *
     * @param request
     * @return view path.
     */
    @GetMapping
    public String showView(HttpServletRequest request) {
        // The license is checked on every GET before any model preparation or listener call.
        LicenseUtils.assertLicenseValidity();

        // A plain view has no create/edit mode, so null is passed on unchanged to every
        // @PreReturnModel method.
        preReturnModel(request, null);
        if (getLifecycleListener() != null) {
            getLifecycleListener().preShowView(this, request);
        }

        return getViewPath(request);
    }

    /**
     * call-back before returning model and view to view layer.
     *
     * @param request
     * @param showCreateView
     */
    protected void preReturnModel(HttpServletRequest request, Boolean showCreateView) {
        // Order matters: query-string attributes and tag filters are in place before the custom
        // methods run, so those methods can read or override them.
        putQueryStringToAttributes(request, showCreateView);
        CodeTextTagUtils.addTagItemsFilter(request, getCodeTextTagItemsFilters());

        invokeCustomPreReturnModelMethods(request, showCreateView);
    }

    /**
     * invoke methods with signature [void preXxx(HttpServletRequest request, Boolean showCreateView)]. And these
     * methods must be annotated by {@link PreReturnModel}.
     *
     * @param request
     * @param showCreateView
     */
    protected void invokeCustomPreReturnModelMethods(HttpServletRequest request, Boolean showCreateView) {
        // init the methods
        if (this.customPreReturnModelMethods == null) {
            // [methods] datas
            List<Method> methods = null;
            // Discovery runs once per instance and the result is cached. Both collections stay
            // null until the first match, and a controller with no match gets the shared empty
            // array.
            Set<String> methodNames = null;

            // iterate to find tat methods
            Class<?> clazz = getClass();
            // Walks from the runtime class upward and stops at Object or at the first class in the
            // bralabex.web. package. Framework base classes, this one included, are never scanned,
            // and a concrete controller inside that package gets no custom methods at all.
            while (clazz != Object.class && !(clazz.getName().startsWith("bralabex.web."))) {
                for (Method method : clazz.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(PreReturnModel.class)) {
                        // Excluded even when annotated, so that an annotated override of
                        // preReturnModel is never invoked from inside itself.
                        if (!method.getName().equals("preReturnModel")) {
                            // Methods are deduplicated by name only. Subclasses are scanned first,
                            // so a subclass method hides a same-named superclass method, and
                            // overloads of an already-seen name are dropped. getDeclaredMethods
                            // gives no fixed order, so the call order within one class is not
                            // defined.
                            if (methodNames == null || !methodNames.contains(method.getName())) {
                                // init [methods]
                                if (methods == null) {
                                    methods = new ArrayList<Method>(4);
                                    methodNames = new HashSet<String>(4);
                                }

                                // add to result
                                methods.add(method);
                                methodNames.add(method.getName());
                            }
                        }
                    }
                }

                // next iteration
                clazz = clazz.getSuperclass();
            }
            if (methods != null) {
                // The cache is written without synchronization. Concurrent first calls may each
                // build an equal array.
                this.customPreReturnModelMethods = methods.toArray(new Method[methods.size()]);
            } else {
                this.customPreReturnModelMethods = ZReflectionUtils.EMPTY_METHOD_ARRAY;
            }
        }

        // The license is checked on every call, not only when the methods are first discovered.
        LicenseUtils.assertLicenseValidity();

        // now invoke it
        if (this.customPreReturnModelMethods.length > 0) {
            for (Method method : this.customPreReturnModelMethods) {
                try {
                    // Lets private methods be invoked. Each method must accept exactly
                    // (HttpServletRequest, Boolean). Any other signature, and any exception the
                    // method throws, surfaces wrapped in IllegalStateException.
                    method.setAccessible(true);
                    method.invoke(this, request, showCreateView);
                } catch (Exception e) {
                    throw new IllegalStateException("failed to invoke " + method, e);
                }
            }
        }
    }

    // write query-string to request-attribute
    protected void putQueryStringToAttributes(HttpServletRequest request, Boolean showCreateView) {
        String queryString = request.getQueryString();
        // A null or empty query string is skipped. Otherwise each parameter becomes a request
        // attribute under its own name and replaces any attribute with that name.
        if (ZStringUtils.notEmpty(queryString)) {
            Map<String, String> params = ZWebUtils.extractParameters(queryString);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                request.setAttribute(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // reset state when controller class is reloaded by JRebel
        if (this.isPrepared && (getLifecycleListener() == null || !getLifecycleListener().resetStateOnReload(this))) {
            resetStateOnJRebelReloadedClass();
        }
        this.isPrepared = true;
    }

    /**
     * reset state on JRebel reloaded class.
     */
    protected void resetStateOnJRebelReloadedClass() {

        // [findOriginalClass]: declared fields are not found on JRebel reloaded class.
        Class<?> ctrllerClass = getClass();
        // Abstract classes are skipped because no transient instance can be created from them.
        if (ZReflectionUtils.isAbstract(ctrllerClass)) {
            return;
        }
        // The reloaded class exposes no declared fields, so the fields are read from the original
        // class.
        ctrllerClass = ZReflectionUtils.findOriginalClass(ctrllerClass);

        // for super-class controller seperated controller
        Class<?> superCtrllerClass = ctrllerClass.getSuperclass();

        // for JRebel reloaded controller
        Object transientCtrller = ZReflectionUtils.newInstance(ctrllerClass);
        // A fresh, non-injected instance supplies the initial field values, which are copied into
        // this instance.
        Object managedCtrller = this;

        boolean isDebugEnabled = getLogger().isDebugEnabled();

        // super-class controller, reset all non-static super-class fields
        if (!superCtrllerClass.getName().startsWith("bralabex.web.")) {
            // Only the direct superclass is handled, and only when it lies outside bralabex.web.
            // Unlike the subclass loop below, injected fields here are not exempt.
            for (Field field : superCtrllerClass.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    if (isDebugEnabled) {
                        getLogger().debug("reset " + field.getName());
                    }

                    Object newValue = ZReflectionUtils.getFieldValue(field, transientCtrller);
                    ZReflectionUtils.setFieldValue(field, managedCtrller, newValue);
                }
            }
        }

        // child-class controller, reset all child-class fields except for @Resource, @Autowired annotated
        for (Field field : ctrllerClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // Injected fields are kept so this instance keeps its dependencies. The transient
                // instance was never injected.
                if (!field.isAnnotationPresent(Autowired.class) && !field.isAnnotationPresent(Resource.class)) {
                    if (isDebugEnabled) {
                        getLogger().debug("reset " + field.getName());
                    }

                    // child-class by reflect
                    Object newValue = ZReflectionUtils.getFieldValue(field, transientCtrller);
                    ZReflectionUtils.setFieldValue(field, managedCtrller, newValue);
                }
            }

        }
    }

    /**
     * write details if success to response.
     *
     * @param request
     * @param actionResult
     * @return the actionResult as the response for convenient calling in inherited class.
     */
    protected ActionResult onActionSuccess(HttpServletRequest request, ActionResult actionResult) {
        // Default hook: returns the result unchanged.
        return actionResult;
    }

    /**
     * write error details when [exception] is captured to response.
     *
     * @param request
     * @param exception
     * @param actionResult
     * @return the processed actionResult, onFailure information is added.
     */
    protected ActionResult onActionFailure(HttpServletRequest request, Throwable exception, ActionResult actionResult) {
        if (getLogger().isErrorEnabled()) {
            // The concatenation prints a null action as "null" instead of failing.
            getLogger().error("" + actionResult.getAction() + " failed", exception);
        }

        return actionResult.onFailure(this, exception);
    }

    /**
     * do batch action on multiple entities.
     *
     * @param actionResult
     * @param request
     * @param clazz
     * @param ids
     * @param handler
     */
    protected void doBatchAction(ActionResult actionResult, HttpServletRequest request, Class<?> clazz, String ids,
            BatchActionHandler handler) {
        // Checked before anything is touched, so an invalid call leaves actionResult unchanged.
        if (handler == null) {
            throw new IllegalArgumentException("[handler] is required");
        }

        actionResult.setBatchAction(true);

        if (getLifecycleListener() != null) {
            getLifecycleListener().preDoBatchAction(this, request, clazz, ids, handler);
        }

        // do action
        try {
            // Handler exceptions are recorded in actionResult through onActionFailure and are not
            // rethrown, so callers must inspect actionResult. Exceptions from the listener above
            // are not caught.
            handler.handle(request, actionResult, getService(), clazz, ids);
        } catch (Exception e) {
            onActionFailure(request, e, actionResult);
        }
    }

    /**
     * @return the {@link PropertyEditor} used to initialize [dataBinder].
     */
    protected PropertyEditorTuple[] getPropertyEditorTuples() {
        return null;
    }

    /**
     * @return allowedFields when binding request properties to title entity.
     */
    protected String[] getAllowedFields() {
        return null;
    }

    /**
     * @return disallowedFields when binding request properties to title entity.
     */
    protected String[] getDisallowedFields() {
        return null;
    }

    /**
     * initialize binder.
     *
     * @param binder
     */
    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        Object target = binder.getTarget();
        // Only entity binding targets are configured. A null target and non-entity targets keep
        // Spring's defaults.
        if (!(target instanceof UuidEntity)) {
            return;
        }

        // The license is checked only for entity binding.
        LicenseUtils.assertLicenseValidity();

        // avoid auto grow nested paths, empty child entity is useless
        binder.setAutoGrowNestedPaths(false);

        // avoid auto grow collection limit, empty child entity is useless
        binder.setAutoGrowCollectionLimit(0);

        // Without a list, no allow-list restriction applies.
        if (getAllowedFields() != null) {
            // don't need to specify [id], because bindings are performed
            // on uuid-entity, and [id] field is in this uuid-entity.
            binder.setAllowedFields(getAllowedFields());
        }

        // The default forbids binding only "id". A custom list replaces that default, so it must
        // name "id" itself if id should stay unbindable.
        if (getDisallowedFields() != null) {
            binder.setDisallowedFields(getDisallowedFields());
        } else {
            binder.setDisallowedFields(new String[] { "id" });
        }

        // initialize binder for customized edit lifecycle
        if (this.lifecycleListener != null) {
            // Listener editors are registered before the controller's own tuples.
            this.lifecycleListener.registerCustomEditors(this, binder);
        }

        // customize binder
        PropertyEditorTuple[] tuples = getPropertyEditorTuples();
        if (tuples != null) {
            for (PropertyEditorTuple triple : tuples) {
                // A null required type binds the editor by property path alone.
                binder.registerCustomEditor(null, triple.getPropertyPath(), triple.createEditor());
            }
        }
    }

    /**
     * @return the rules for this page.
     */
    protected Rules getRules() {
        return this.rules;
    }

    /**
     * @return the {@link PageRuleTuple} for controller.
     */
    protected PageRuleTuple[] getRuleTuples() {
        return null;
    }

    /**
     * get {@link PageRuleTuple} by [owner] and [timing].
     *
     * @param owner
     * @param timing
     * @return {@link PageRuleTuple} satisfy [owner] and [timing]
     */
    protected PageRuleTuple getRuleTuple(String owner, String timing) {
        PageRuleTuple[] tuples = getRuleTuples();
        if (tuples != null) {
            // The first tuple matching owner and timing wins, so the order of the array decides.
            for (PageRuleTuple t : tuples) {
                if (t.matches(owner, timing)) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * evaluate js rule defined in ruleTuple by [bindings].
     *
     * @param ruleTuple
     * @param request
     * @param bindings
     * @return result of js evaluation.
     */
    @SuppressWarnings("unchecked")
    protected <T> T eval(PageRuleTuple ruleTuple, HttpServletRequest request, Map<String, Object> bindings) {
        // The tuple's binding map is shared and mutated, so evaluation is serialized per tuple.
        // Entries from earlier calls remain unless overwritten.
        synchronized (ruleTuple) {
            Map<String, Object> vars = ruleTuple.getBindings();
            if (bindings != null) {
                vars.putAll(bindings);
            }

            // the basic objects
            vars.put("ctrller", this);
            // The fixed keys are written after the caller's bindings, so callers cannot override
            // ctrller, request, dao, service, requirement or rules.
            vars.put("request", request);
            vars.put("dao", this.readWriteDao);
            vars.put("service", this.service);
            vars.put("requirement", this.requirement);

            // rules
            vars.put("rules", this.rules);

            // ready to invoke
            return (T) ruleTuple.getEvaluator().eval();
        }
    }

}
