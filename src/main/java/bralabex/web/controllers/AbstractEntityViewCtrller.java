package bralabex.web.controllers;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.util.Assert;

import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.bpm.exec.TaskQuery;
import bralabex.bpm.exec.support.TaskOwnerKind;
import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.core.beans.IntrospectionExtension;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.web.beans.IntrospectionExtensionData;
import bralabex.data.beans.ManyToOnePropertyCodeTextLoader;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.util.ZEntityUtils;
import bralabex.sysmgt.util.ZSecurityUtils;
import bralabex.web.util.ZWebUtils;

/**
 * Abstract {@linkplain Controller}, a handy superClass for entity detail or browse view.
 *
 */
public abstract class AbstractEntityViewCtrller<T extends UuidEntity> extends AbstractCtrller {
    /** root entity class of this controller's attached page. */
    private final Class<T> rootEntityClass;
    /**
     * to load code text data for manyToOne property.
     */
    @Resource
    private ManyToOnePropertyCodeTextLoader manyToOnePropertyCodeTextLoader;

    /**
     * Default constructor.
     *
     * @param rootEntityClass
     */
    public AbstractEntityViewCtrller(Class<T> rootEntityClass) {
        super();
        // Stored as given, without a null check.
        this.rootEntityClass = rootEntityClass;
    }

    /**
     * @return the {@link #rootEntityClass}.
     */
    public Class<T> getRootEntityClass() {
        return this.rootEntityClass;
    }

    /**
     * @return the {@link #manyToOnePropertyCodeTextLoader}.
     */
    public ManyToOnePropertyCodeTextLoader getManyToOnePropertyCodeTextLoader() {
        return this.manyToOnePropertyCodeTextLoader;
    }

    /*=============================== workflow support methods ===============================*/
    /**
     * find the task to handle.
     *
     * @param workflowInstanceClass
     * @param workflowTaskClass
     * @param workflowInstanceId
     * @param stateName
     * @param ownerKind
     * @return the only unhandled task found, throw exception if none or more than 1 tasks are found.
     */
    protected <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>> Wft findTaskToHandle(
            Class<Wfi> workflowInstanceClass, Class<Wft> workflowTaskClass, String workflowInstanceId,
            String stateName, TaskOwnerKind ownerKind) {
        // A null id is rejected before any engine is built.
        Assert.notNull(workflowInstanceId, "[workflowInstanceId] is required");

        // build workflow engine & [wfi]
        Wfi wfi = ZEntityUtils.newEntityWithId(workflowInstanceClass, workflowInstanceId);

        // query task
        TaskQuery<Wfi, Wft> taskQuery = getWorkflowEngineFactory().<Wfi, Wft>buildEngine(workflowInstanceClass,
                workflowTaskClass).createTaskQuery();
        // Only unhandled tasks of this one workflow instance are considered.
        taskQuery.setWfi(wfi).setHandled(false);
        // A null stateName or ownerKind applies no filter on that criterion.
        if (stateName != null) {
            taskQuery.setStateNames(stateName);
        }
        if (ownerKind != null) {
            // FEATURE matches tasks owned by any feature code authorized for the current user.
            // USER matches tasks owned by the user. Other kinds add no owner filter.
            if (ownerKind == TaskOwnerKind.FEATURE) {
                Collection<String> features = ZSecurityUtils.getAuthorizedFeatureCodes(Integer.valueOf(3));
                taskQuery.setOwner(features);
            } else if (ownerKind == TaskOwnerKind.USER) {
                // Throws when no user is logged in.
                taskQuery.setOwner(getCurrentUser());
            }
        }

        List<Wft> tasks = taskQuery.getResultList();
        // Exactly one task is required. Zero and several both throw, and the count appears in the
        // message.
        if (tasks.size() != 1) {
            throw new IllegalStateException(tasks.size() + " tasks found, but we expect only 1 task");
        }

        return tasks.get(0);
    }

    /*=============================== CRUD methods ===============================*/
    /**
     * see {@link ZWebUtils#anyoneExists(HttpServletRequest, CommonDao, UuidEntity, String, boolean)}.
     *
     * @param request
     * @param root
     * @param oneToManyProperty
     * @param strictMode
     * @return
     */
    public boolean anyoneExists(HttpServletRequest request, UuidEntity root, String oneToManyProperty,
            boolean strictMode) {
        return ZWebUtils.anyoneExists(request, getDao(), root, oneToManyProperty, strictMode);
    }

    /**
     * see {@link ZWebUtils#findOneToMany(HttpServletRequest, CommonDao, UuidEntity, String)}.
     *
     * @param request
     * @param root
     * @param oneToManyProperty
     * @return
     */
    public List<T> findOneToMany(HttpServletRequest request, UuidEntity root, String oneToManyProperty) {
        return ZWebUtils.findOneToMany(request, getDao(), root, oneToManyProperty);
    }

    /**
     * calculate entity variable name by rule the first character is lower case, and others are attached from entity
     * class.
     *
     * @param entity
     * @return
     */
    protected static String getEntityVarName(Object entity) {
        // Uses the original class rather than a runtime subclass. For example, an OrderItem entity
        // gives "orderItem".
        return ZStringUtils.uncapitalizeSimpleName(ZReflectionUtils.findOriginalClass(entity.getClass()));
    }

    /**
     * The method to find entities <b>to-delete</b>. This method is called before query {@link #createQuery} is called,
     * while after preparing method {@link #preQuery}.
     *
     * @param request
     * @param entityClass
     * @return the entities of [entityClass] whose ids are given in [request].
     */
    protected List<?> findEntitiesToDeletePreQuery(HttpServletRequest request, Class<?> entityClass) {
        // The ids come from the request parameter "delete$".
        String idsToDelete = ZWebUtils.getParameterValuesAsString(request, "delete$");
        return getReadWriteDao().findByIds(entityClass, idsToDelete);
    }

    /**
     * The method to create the query attached for {@link ServletRequestQuery}.
     *
     * @param request
     * @param rootEntityClass
     * @return the new instance created according to [entityClass] and [request].
     */
    protected ServletRequestQuery createQuery(HttpServletRequest request, Class<?> rootEntityClass,
            String[] propertiesToFetch, String[] propertiesToSelect, Set<String> acceptablePredicates,
            ServletRequestQueryListener listener) {
        boolean mustDoPaging = false;
        // Only list controllers can force paging, and only when the request has no noPaging
        // attribute. With that attribute set, mustDoPaging stays false.
        if (this instanceof AbstractListCtrller) {
            // avoid doing paging if no paging marker is found in request attributes
            if (request.getAttribute("bralabex.ServletRequestQuery.noPaging") == null) {
                mustDoPaging = ((AbstractListCtrller) this).getMustDoPaging();
            }
        }

        return new ServletRequestQuery(this, request, rootEntityClass, propertiesToFetch, propertiesToSelect,
                acceptablePredicates, mustDoPaging, listener);
    }

    /**
     * The method to delete entities. This method is called before query is called, while after preparing method.
     *
     * @param request
     * @param entitiesToDelete
     * @return the result of delete result.
     */
    protected DeletionResult deleteEntitiesPreQuery(HttpServletRequest request, List<?> entitiesToDelete) {
        // call life cycle listener when customizing needed
        if (getLifecycleListener() != null) {
            // A non-null result from the listener replaces the default deletion entirely.
            DeletionResult deleteResult = getLifecycleListener().preDeleteEntitiesOnQuery(this, request,
                    entitiesToDelete);
            if (deleteResult != null) {
                return deleteResult;
            }
        }

        // With an empty list nothing is removed, but SUCCESS is still returned.
        if (entitiesToDelete.size() > 0) {
            // [entitiesToDelete] are all [WorkflowTask]
            if (WorkflowTask.class.isInstance(entitiesToDelete.get(0))) {
                // Tasks come first, then their instances. An instance shared by several tasks is
                // added once per task.
                List<Object> wfEntities = new ArrayList<Object>(entitiesToDelete.size() * 2);

                wfEntities.addAll(entitiesToDelete);

                // also remove the workflow instance of each task
                for (Object item : entitiesToDelete) {
                    wfEntities.add(((WorkflowTask<?>) item).getWorkflowInstance());
                }

                getService().smartRemove2(wfEntities);
            } else {
                getService().smartRemove2(entitiesToDelete);
            }
        }

        return DeletionResult.SUCCESS;
    }

    /**
     * find the action by exposed parameters to a standard action.
     *
     * @param request
     * @return empty-string if none.
     */
    protected String findActionName(HttpServletRequest request) {
        // A missing "action" parameter yields an empty string, never null.
        return ZStringUtils.emptyIfNull(request.getParameter("action"));
    }

    /**
     * prepare before selecting entities to browse.
     *
     * @param request
     * @param requestQuery
     */
    protected void preQuery(HttpServletRequest request, ServletRequestQuery requestQuery) {
    }

    protected void loadManyToOneCodeTextData(Object entityData) {
        // Raw casts: list elements are assumed to be UuidEntity when loaded below.
        @SuppressWarnings("unchecked")
        List<Object> entityList = null;
        UuidEntity singleEntity = null;
        // Accepts a List, a single UuidEntity or an Object[]. Null returns quietly, and any other
        // type throws.
        if (entityData instanceof List) {
            entityList = (List<Object>) entityData;
        } else if (entityData instanceof UuidEntity) {
            singleEntity = (UuidEntity) entityData;
        } else if (entityData instanceof Object[]) {
            // Arrays.asList gives a fixed-size view backed by the array.
            entityList = Arrays.asList((Object[]) entityData);
        } else {
            if (entityData == null) {
                return;
            } else {
                throw new IllegalArgumentException("unsupported entityData : " + entityData);
            }
        }

        // sample entity class
        Class<?> entityClass = null;
        if (entityList != null) {
            // for list
            if (!entityList.isEmpty()) {
                // The loader may narrow the list or return null, so the result is re-checked next.
                entityList = (List<Object>) getManyToOnePropertyCodeTextLoader().resolveEntityToLoad(entityList);
            }

            if (entityList != null && !entityList.isEmpty()) {
                // The first element's original class is used for the whole list, so all elements
                // are assumed to share it.
                entityClass = ZReflectionUtils.findOriginalClass(entityList.get(0).getClass());
            } else {
                // null or empty, nothing to do
                return;
            }
        } else {
            // for single
            if (singleEntity != null) {
                singleEntity = (UuidEntity) getManyToOnePropertyCodeTextLoader().resolveEntityToLoad(singleEntity);
            }

            if (singleEntity != null) {
                entityClass = ZReflectionUtils.findOriginalClass(singleEntity.getClass());
            } else {
                // nothing to do
                return;
            }
        }

        // get always-fetched many to one [codeTextTable]
        IntrospectionExtension introspectionExtension = CachedIntrospectionResultsProxy.getExtension(entityClass);
        // Without an introspection extension, the loader's fallback handles the whole data, list
        // or single entity.
        if (introspectionExtension == null) {
            entityData = (singleEntity != null ? singleEntity : entityList);
            getManyToOnePropertyCodeTextLoader().doFallbackLoad(entityClass, entityData);
        } else {
            IntrospectionExtensionData introspectionExtData =
                    (IntrospectionExtensionData) introspectionExtension
                    .getExtData0(IntrospectionExtensionData.class);
            Map<PropertyDescriptor, CodeTextTable> manyToOneTableMap = introspectionExtData.fetchManyToOneTableMap();

            // load
            if (singleEntity == null) {
                ManyToOnePropertyCodeTextLoader loader = getManyToOnePropertyCodeTextLoader();
                for (Object ent : entityList) {
                    loader.load((UuidEntity) ent, introspectionExtData, manyToOneTableMap);
                }
            } else {
                getManyToOnePropertyCodeTextLoader().load(singleEntity, introspectionExtData, manyToOneTableMap);
            }
        }
    }

    /**
     * load many to one code text to joined entity.
     *
     * @param entityList
     * @param extDataJoinedKey
     */
    protected void loadJoinedEntityManyToOneCodeTextData(List<?> entityList, String extDataJoinedKey) {
        // A null or empty list is ignored. Entities without a joined entity are skipped.
        if (entityList != null && !entityList.isEmpty()) {
            IntrospectionExtensionData introspectionExtData = null;
            Map<PropertyDescriptor, CodeTextTable> manyToOneTableMap = null;

            // load data
            ManyToOnePropertyCodeTextLoader loader = getManyToOnePropertyCodeTextLoader();
            for (Object ent : entityList) {
                UuidEntity joinedEntity =
                        (UuidEntity) (((UuidEntity) ent).getExtData(extDataJoinedKey));
                if (joinedEntity == null) {
                    continue;
                } else {
                    // Metadata is looked up once, from the first joined entity found, and reused
                    // for all. If that class has no extension, nothing at all is loaded.
                    if (introspectionExtData == null) {
                        IntrospectionExtension introspectionExtension =
                                CachedIntrospectionResultsProxy.getExtension(joinedEntity.getClass());
                        if (introspectionExtension == null) {
                            return;
                        }

                        introspectionExtData =
                                (IntrospectionExtensionData)
                                introspectionExtension.getExtData0(IntrospectionExtensionData.class);
                        manyToOneTableMap = introspectionExtData.fetchManyToOneTableMap();
                    }

                    loader.load(joinedEntity, introspectionExtData, manyToOneTableMap);
                }
            }
        }
    }
}
