/*
 * Applies grid edits posted for the one-to-many collections of a root entity. Editable-panel
 * request parameters are parsed into a map of collection path to row sequence to property values,
 * and delete-flag parameters add collection paths and supply the ids to drop. For each collection,
 * rows without an id become new elements, rows with an id are merged into existing elements, and
 * flagged elements are removed or soft-deleted. update is the only entry point: it runs both
 * parsing steps before the per-collection work, then publishes the new id of each transient row as
 * a request attribute.
 */
package bralabex.web.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.trie.PatriciaTrie;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.Assert;

import bralabex.core.util.StringPatriciaTrieSet;
import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.ManyToOneInfo;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.web.BadRequestException;
import bralabex.web.util.ZWebUtils;

public class GridEditingOneToManysUpdater {

  /**
   * A grid row without an id, ordered by the number in its sequence, so new elements are created
   * in row order rather than in the string order of their keys.
   */
  private static class TransientRow implements Comparable<TransientRow> {
    int rowSeq;
    String rowSeqString;
    Map<String, Object> props;

    TransientRow(String rowSeqString, Map<String, Object> props) {
      this.rowSeqString = rowSeqString;
      String intString = rowSeqString;
      // A transient sequence keeps only the part after its first dash, while a plain sequence such
      // as "5" is parsed whole; a non-numeric remainder makes parseInt throw
      // NumberFormatException.
      if (intString.startsWith("$")) {
        // example $ABCD-37 => 37
        int dashIdx = intString.indexOf('-');
        intString = intString.substring(dashIdx + 1);
      }
      this.rowSeq = Integer.parseInt(intString);
      this.props = props;
    }

    @Override
    public int compareTo(TransientRow x) {
      return Integer.compare(rowSeq, x.rowSeq);
    }

    @Override
    public String toString() {
      return new StringBuilder("row: ").append(rowSeqString).toString();
    }
  }

  // request attribute key of the map from transient row seq to persisted id,
  // used for resolving grid rows that were sent with a temporary id
  public static final String KEY_PERSISTED_IDS =
      new StringBuilder(GridEditingOneToManysUpdater.class.getName()).append(".persistedIds")
          .toString();

  /**
   * Prefixes of the request parameters read here: the first for row values, the second for delete
   * flags.
   */
  private static final String PARAM_PREFIX_EDITABLE_PANEL = "EP-";
  private static final String PARAM_PREFIX_DELETED = "EP$deleted$";

  private final HttpServletRequest request;
  private final AbstractFormCtrller<?> ctrller;
  private final UuidEntity rootEntity;

  /**
   * Maps collection path to row sequence to property path to raw parameter value; it stays null
   * until one of the parsing steps finds a parameter.
   */
  private Map<String, Map<String, Map<String, Object>>>
      oneToManyFieldPath_rowSeqProps_map;

  // this map is used for getting linked transientId and persistedId
  private Map<String, Map<String, String>> persistedIds = null;

  /**
   * Assigned by prepareForDeleteds, which must run before findDeletedIds reads it.
   */
  private Map<String, Object> deletedRequestParams;

  private BeanWrapperImpl helperSubWrapper; // to update nested prop

  public GridEditingOneToManysUpdater(
      HttpServletRequest request, AbstractFormCtrller<?> ctrller, UuidEntity rootEntity) {

    Assert.notNull(request);
    Assert.notNull(ctrller);
    Assert.notNull(rootEntity);

    this.request = request;
    this.ctrller = ctrller;
    this.rootEntity = rootEntity;
  }

  /**
   * prepareForDeleteds may create the map when only delete flags were sent, and the early return
   * leaves KEY_PERSISTED_IDS unset when neither kind of parameter is present.
   */
  public void update() {
    setup12mRowsMap();
    prepareForDeleteds();
    if (ZCollectionUtils.isEmpty(oneToManyFieldPath_rowSeqProps_map)) return;


    persistedIds = new PatriciaTrie<Map<String, String>>();
    for (Entry<String, Map<String, Map<String, Object>>> entry : oneToManyFieldPath_rowSeqProps_map
        .entrySet())
      updateSingleOneToManyField(entry.getKey(), entry.getValue());
    // Set only after every collection has been processed; it holds one row sequence to id map for
    // each collection that received new rows.
    request.setAttribute(KEY_PERSISTED_IDS, persistedIds);
  }

  // 12mPath--><rowSeq, <field, value>>
  private void setup12mRowsMap() {
    Map<String, Object> requestParams =
        ZWebUtils.getParametersStartsWith(request, PARAM_PREFIX_EDITABLE_PANEL);
    if (requestParams.isEmpty()) return;
    String[] keys = requestParams.keySet().toArray(new String[requestParams.size()]);
    // Sorting places all keys of one path next to each other, and within a path all keys of one
    // row, so the loop only has to detect changes; for example items-1-b sorts before items-10-a
    // because '-' sorts before '0'.
    Arrays.sort(keys);


    if (oneToManyFieldPath_rowSeqProps_map == null)
      oneToManyFieldPath_rowSeqProps_map = new PatriciaTrie<Map<String, Map<String, Object>>>();


    String lastHandled12mFieldPath = null;
    String lastHandledRowSeq = null;
    Map<String, Object> lastHandledRowProps = null;
    Map<String, Map<String, Object>> rowSeq_props_map = null;
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];
      String keyBak = key;
      int firstDashIdx = key.indexOf('-');
      // A new path starts when the key no longer begins with the current path plus a dash, and the
      // row tracker is reset so the first row of that path gets its own map.
      if (lastHandled12mFieldPath == null || !key.startsWith(lastHandled12mFieldPath + "-")) {
        lastHandled12mFieldPath = key.substring(0, firstDashIdx);

        rowSeq_props_map = new PatriciaTrie<Map<String, Object>>();
        oneToManyFieldPath_rowSeqProps_map.put(lastHandled12mFieldPath, rowSeq_props_map);

        lastHandledRowSeq = null;
      }
      key = key.substring(firstDashIdx + 1);

      try {
        int seqDashIdx = key.indexOf('-');
        // Transient sequences contain a dash themselves, so the split moves to the second dash:
        // $ABCD-37-name gives row $ABCD-37 and field name, while 5-name gives row 5.
        if (key.startsWith("$")) seqDashIdx = key.indexOf('-', seqDashIdx + 1); // new record
        String rowSeq = key.substring(0, seqDashIdx);

        if (!rowSeq.equals(lastHandledRowSeq)) {
          lastHandledRowSeq = rowSeq;

          lastHandledRowProps = new PatriciaTrie<Object>();
          rowSeq_props_map.put(lastHandledRowSeq, lastHandledRowProps);
        }
        String fieldPath = key.substring(seqDashIdx + 1);
        // keyBak is the untrimmed key, which is the key requestParams is indexed by.
        lastHandledRowProps.put(fieldPath, requestParams.get(keyBak));
      } catch (Exception e) {
        // Any key whose parts cannot be cut out, such as one with no dash after the row sequence,
        // rejects the whole request.
        throw new BadRequestException(
            new StringBuilder("invalid EP key : ")
                .append(PARAM_PREFIX_EDITABLE_PANEL).append(keyBak).toString());
      }
    }
  }

  /**
   * Cuts a delete-flag key at its first '$', so items$x gives items; a key with no '$', or one
   * that starts with '$', is returned unchanged.
   */
  private String resolveOneToManyFieldPathFromDeleteFlag(String fieldPath) {
    int dashIdx = fieldPath.indexOf('$');
    if (dashIdx > 0) return fieldPath.substring(0, dashIdx);
    return fieldPath;
  }

  private void prepareForDeleteds() {
    deletedRequestParams = ZWebUtils.getParametersStartsWith(request, PARAM_PREFIX_DELETED);
    if (deletedRequestParams.isEmpty()) return;

    if (oneToManyFieldPath_rowSeqProps_map == null)
      oneToManyFieldPath_rowSeqProps_map = new PatriciaTrie<Map<String, Map<String, Object>>>();
    for (Entry<String, Object> entry : deletedRequestParams.entrySet()) {
      String fieldPath = resolveOneToManyFieldPathFromDeleteFlag(entry.getKey());
      // Registers an empty row map for a path that has delete flags but no rows, so update still
      // visits that path to apply removals.
      if (!oneToManyFieldPath_rowSeqProps_map.containsKey(fieldPath)) {
        Map<String, Map<String, Object>> map = new PatriciaTrie<Map<String, Object>>();
        oneToManyFieldPath_rowSeqProps_map.put(fieldPath, map);
      }
    }
  }


  /**
   * The wrapper converts string request values to property types through the controller's
   * conversion service.
   */
  private BeanWrapperImpl createBeanWrapper() {
    BeanWrapperImpl wrapper = new BeanWrapperImpl();
    wrapper.setConversionService(ctrller.getConversionService());
    return wrapper;
  }

  // return real deleted ids list
  private Set<String> findDeletedIds(String oneToManyFieldPath) {
    Set<String> deleted = null;
    // Returns null, not an empty set, both when there are no delete parameters and when they carry
    // no ids; the caller tests for null before looking up ids.
    if (deletedRequestParams.isEmpty()) return deleted;
    deleted = ZCollectionUtils.createStringSet();
    for (Entry<String, Object> entry : deletedRequestParams.entrySet()) {
      Object v = entry.getValue();
      // A multi-valued parameter adds each of its values, and a single value is split when it has
      // a comma after its first character; otherwise it is added as one id.
      if (v instanceof String[]) {
        ZCollectionUtils.addAll(deleted, (String[]) v);
      } else {
        String s = (String) v;
        if (s.indexOf(',') > 0) ZCollectionUtils.addAll(deleted, ZStringUtils.split(s));
        else deleted.add(s);
      }

    }
    return deleted.isEmpty() ? null : deleted;
  }

  // rows of newly added records carry a transient identifier (e.g. $ABC-3)
  // instead of an id; it is used to help updating when rows are newly added
  private void updateSingleOneToManyField(
      String oneToManyFieldPath, Map<String, Map<String, Object>> rowSeqProps) {

    Set<String> idsInGrid = new StringPatriciaTrieSet();


    // new added records, need transient id from grid
    List<TransientRow> toPersists = null;

    Set<String> deleted = findDeletedIds(oneToManyFieldPath);
    Map<String, Map<String, Object>> toMergesFromRequest = new PatriciaTrie<Map<String, Object>>();

    // Rows with an empty id are new and the rest are keyed by id, so when two rows share an id
    // only the later row's properties remain.
    for (Entry<String, Map<String, Object>> entry : rowSeqProps.entrySet()) {
      Map<String, Object> props = entry.getValue();
      String id = (String) props.get("id");

      if (ZStringUtils.isEmpty(id)) {
        toPersists = ZCollectionUtils.createIfNull(toPersists);
        toPersists.add(new TransientRow(entry.getKey(), props));
      } else {

        idsInGrid.add(id);

        toMergesFromRequest.put(id, props);
      }
    }


    // Sorting by the numeric sequence makes new elements enter the collection in grid order, for
    // example row 2 before row 10.
    if (toPersists != null) Collections.sort(toPersists);


    // lets start about 1m field
    final OneToManyInfo oneToManyInfo =
        (OneToManyInfo) AbstractPropertyInfo.getInfo(rootEntity.getClass(), oneToManyFieldPath);
    final Class<?> mElementClass = oneToManyInfo.getConcreteTargetEntityClass();


    // navigate to 1m owner
    Object leafOwner = oneToManyInfo.getLeafOwner(rootEntity);
    // navigate to 1m field
    @SuppressWarnings("unchecked")
    Collection<UuidEntity> mCollection =
        ((Collection<UuidEntity>) oneToManyInfo.ensureCollectionProperty(leafOwner));


    // prepare dao load data in case updating existed data
    Set<UuidEntity> toRemoves = null;
    Map<String, UuidEntity> id_dbLoadedTarget_map = new PatriciaTrie<UuidEntity>();
    // For a persisted root the collection already holds the existing elements, so matching and
    // deletion are resolved against it; for a new root the matching elements are loaded from the
    // DAO further down.
    if (!rootEntity.isNew()) {
      // firstly checking more for deleting because these records are attached into collection
      for (UuidEntity e : mCollection) {
        if (e.getId() == null) continue; // not persisted yet: kept, and no row names it by id
        // An element that is both in the grid and flagged for deletion is kept and merged, and an
        // element in neither set is left untouched.
        if (idsInGrid.contains(e.getId()))
          id_dbLoadedTarget_map.put(e.getId(), e);
        else if (deleted != null && deleted.contains(e.getId())) {
          toRemoves = ZCollectionUtils.createIfNull(toRemoves);
          toRemoves.add(e);
        }

      }
    }


    // setup data manipulator
    final BeanWrapperImpl rootWrapper = createBeanWrapper();

    UuidEntity m21Target;
    // The element-to-owner back-reference, looked up on the element class through the collection's
    // mappedBy property.
    final ManyToOneInfo manyToOneInfo =
        (ManyToOneInfo) AbstractPropertyInfo.getInfo(
            oneToManyInfo.getTargetEntityClass(), oneToManyInfo.getAnnotation().mappedBy());

    if (toRemoves != null && !toRemoves.isEmpty()) {
      // Soft-deletable elements stay in the collection marked as deleted; other elements are taken
      // out of the collection and have their back-reference setter invoked with NULL_ARGS.
      for (UuidEntity e : toRemoves)
        if (e instanceof SoftDeletable) {
          ((SoftDeletable) e).setDeleted(Boolean.TRUE);
        } else {
          mCollection.remove(e);
          ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafSetter(), e, ZReflectionUtils.NULL_ARGS);
        }
    }


    if (toPersists != null) {
      List<UuidEntity> tempToPersists = new ArrayList<UuidEntity>(toPersists.size());
      Map<String, String> rowseq_id_map = new PatriciaTrie<String>();
      persistedIds.put(oneToManyFieldPath, rowseq_id_map);

      m21Target = (UuidEntity) oneToManyInfo.getLeafOwner(rootEntity);
      for (TransientRow transientRow : toPersists) {
        UuidEntity mElement = (UuidEntity) ZReflectionUtils.newInstance(mElementClass);
        // Each new element is linked to the owner and added to the collection before its row
        // values are copied in.
        ctrller.doSetManyToOneTarget(mElement, manyToOneInfo, m21Target, true);
        mCollection.add(mElement);
        setProperties(rootWrapper, mElement, transientRow.props);
        tempToPersists.add(mElement);

        // New elements are persisted here only when the root is persisted; for a new root the
        // recorded id is whatever getId returns at this point.
        if (!rootEntity.isNew()) ctrller.getDao().persist(mElement);
        rowseq_id_map.put(transientRow.rowSeqString, mElement.getId());
      }
    }
    if (toMergesFromRequest == null || toMergesFromRequest.isEmpty()) return;


    // A new root's collection was not scanned above, so rows that name existing ids are loaded by
    // those ids.
    if (rootEntity.isNew()) {
      // we must retrieve db data, because it has no collection ensuring like above
      List<?> targets = ctrller.getDao().findByIds(mElementClass, toMergesFromRequest.keySet());

      // putting existing m into collection because of the future manipulation of children rows
      for (Object t : targets) {
        UuidEntity e = (UuidEntity) t;
        UuidEntity eOwner =
            (UuidEntity) ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafGetter(), e);

        // Only loaded elements without an owner are attached to this owner; elements that already
        // have one are merged but left where they are.
        if (eOwner == null) {
          mCollection.add(e);
          ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafSetter(), e, leafOwner);
        }
        id_dbLoadedTarget_map.put(e.getId(), e);
      }
    }


    for (Entry<String, Map<String, Object>> entry : toMergesFromRequest.entrySet()) {
      UuidEntity manyTarget = id_dbLoadedTarget_map.get(entry.getKey());

      // Ids that were neither found in the collection nor loaded are skipped without an error.
      if (manyTarget == null) continue;
      setProperties(rootWrapper, manyTarget, entry.getValue());
    }
  }

  private void setProperties(
      BeanWrapperImpl rootWrapper, UuidEntity entity, Map<String, Object> properties) {
    rootWrapper.setWrappedInstance(entity);
    // Removing id and realityId keeps them from being written to the entity, and the removal also
    // changes the caller's row map.
    properties.remove("id");
    properties.remove("realityId");
    for (Entry<String, Object> entry : properties.entrySet()) {
      final String fieldPath = entry.getKey();
      // Single-segment paths are set directly, and dotted paths go through setNestedPropertyValue
      // so that missing intermediate objects can be created.
      if (fieldPath.indexOf('.') < 0) rootWrapper.setPropertyValue(fieldPath, entry.getValue());
      else setNestedPropertyValue(entity, fieldPath, entry.getValue());
    }
  }

  // ensure when setting many-to-one as interim
  // creating new instance will be invoked if needed
  private void setNestedPropertyValue(UuidEntity root, String fieldPath, Object value) {
    // A separate, lazily created wrapper leaves rootWrapper on the entity whose remaining
    // properties are still being set.
    if (helperSubWrapper == null) helperSubWrapper = createBeanWrapper();

    UuidEntity owner = root;
    helperSubWrapper.setWrappedInstance(root);
    String[] segs = ZStringUtils.split(fieldPath, ".");
    // Walks every segment except the last, following or creating each intermediate object; for
    // example customer.address.city with a null customer creates the customer, then the address if
    // it is also null, and finally sets city.
    for (int i = 0; i < segs.length - 1; i++) {
      UuidEntity next = (UuidEntity) helperSubWrapper.getPropertyValue(segs[i]);
      if (next == null) {
        // An empty value never creates an intermediate object; the whole assignment is dropped
        // instead.
        if (ZStringUtils.isEmpty(value)) return;
        next = setManyToOne(owner, segs[i]);
      }
      helperSubWrapper.setWrappedInstance(next);
      owner = next;
    }
    helperSubWrapper.setPropertyValue(segs[segs.length - 1], value);
  }

  /**
   * Creates an instance of the many-to-one's concrete target, stores it on the owner and returns
   * it, so the walk can continue into it.
   */
  private UuidEntity setManyToOne(UuidEntity root, String fieldName) {
    ManyToOneInfo info = (ManyToOneInfo) ManyToOneInfo.getInfo(root.getClass(), fieldName);
    UuidEntity target = (UuidEntity) ZReflectionUtils.newInstance(info.getConcreteTargetClass());
    ZReflectionUtils.invokeMethod(info.getLeafSetter(), root, target);
    // When the many-to-one runs as one-to-one, the inverse property on the new target is pointed
    // back at the owner so that both sides stay linked.
    if (info.runAsOneToOne()) {
      ManyToOneInfo inverseInfo =
          (ManyToOneInfo) ManyToOneInfo.getInfo(info.getReturnType(), info.inverseManyToOneField());
      ZReflectionUtils.invokeMethod(inverseInfo.getLeafSetter(), target, root);
    }
    return target;
  }
}
