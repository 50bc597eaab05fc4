/*
 * Applies grid rows edited inline in the request to a root entity's one-to-many collections.
 * update() first groups the IE- parameters into property, row and field maps and records which
 * properties carry oneToMany$deleted$ flags. For each property it then removes or soft-deletes
 * flagged elements, appends new elements for rows without an id, and writes field values into
 * existing elements matched by id. Values are written through a BeanWrapper rebuilt per property
 * with the controller's conversion service and custom editors. For new rows it publishes, as
 * request attributes, each row's index in the collection and the list itself.
 */
package bralabex.web.controllers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanWrapperImpl;

import bralabex.core.util.ZCollectionUtils;
import bralabex.core.util.ZReflectionUtils;
import bralabex.core.util.ZStringUtils;
import bralabex.data.domain.SoftDeletable;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.AbstractPropertyInfo;
import bralabex.data.domain.support.ManyToOneInfo;
import bralabex.data.domain.support.OneToManyInfo;
import bralabex.web.BadRequestException;
import bralabex.web.beans.MPropertyEditorTuple;
import bralabex.web.util.ZWebUtils;

/**
 * 
 * Update OneToMany seriously, refer {@linkplain OneToManyInfo} for details.
 */
public class OneToManyInlineEditingUpdater {

	/**
	 * Request attribute key for a map from one-to-many property to a map from row number string to
	 * the new element's index in the collection. It is set only when update() processed something.
	 */
	public static final String KEY_PERSISTED_INDICE = OneToManyInlineEditingUpdater.class.getName()
			+ ".persistedIndice";
	
	/**
	 * Request attribute key for a map from one-to-many property to the collection list that
	 * received new elements.
	 */
	public static final String KEY_OWNER_OF_PERSISTEDS = OneToManyInlineEditingUpdater.class.getName()
			+ ".ownerOfPersisteds";
	
	private static final String PARAM_PREFIX_INLINE_EDITING = "IE-";
	
	final private HttpServletRequest request;
	
	final private AbstractFormCtrller<?> ctrller;
	
	final private UuidEntity rootEntity;
	
	// oneToManyProperty=>{rowNumber=>{prop=>value}}
	private Map<String, Map<String, Map<String, Object>>> oneToManyProperty_rowProps_map;
	
	/**
	 * Created in update() only when there is something to process, and filled only for properties
	 * that had new rows.
	 */
	private Map<String, Map<String, Integer>> persistedIndice = null;
	
	private Map<String, List<?>> ownerOfPersisteds = null;
	
	// oneToMany$deleted$home=all/ids/[id1, id2, ...] in request
	private Map<String, Object> deletedParams;
	
	/**
	 * Replaced for each one-to-many property by resetRootEntityWrapper, and setProperties and
	 * setNestedPropertyValue write through whatever instance it currently wraps.
	 */
	private BeanWrapperImpl beanWrapper;
	
	public OneToManyInlineEditingUpdater(HttpServletRequest request, AbstractFormCtrller<?> ctrller, UuidEntity rootEntity) {
		this.request = request;
		this.ctrller = ctrller;
		this.rootEntity = rootEntity;
	}

	/**
	 * Both collecting steps may lazily create the shared rows map. The empty check then skips all
	 * work when no inline or deletion parameter exists, and the result maps must exist before
	 * updateSingleOneToManyField fills them.
	 */
	public void update() {
		// request attributes: oneToMany$deleted$factorys=ids => 12345690,1212ff
		// IE-oneToMany#factorys#12345690-factoryCode=xxxx&IE-oneToMany#factorys#12345690-factoryName=yyyyyyy&IE-oneToMany#factorys#12345691-factoryName=zzzzzzzzzzz
		setupRowsMaps();
		prepareForDeleteds();
		if (ZCollectionUtils.isEmpty(oneToManyProperty_rowProps_map)) {
			return;
		}
		persistedIndice = new HashMap<String, Map<String, Integer>>(4);
		ownerOfPersisteds = new HashMap<String, List<?>>(4);
		for (Map.Entry<String, Map<String, Map<String, Object>>> entry : oneToManyProperty_rowProps_map.entrySet()) {
			// oneToManyProperty => factorys
			updateSingleOneToManyField(entry.getKey(), entry.getValue());
		}
		// Published only after every property is processed, and absent when update returned early.
		request.setAttribute(KEY_PERSISTED_INDICE, persistedIndice);
		request.setAttribute(KEY_OWNER_OF_PERSISTEDS, ownerOfPersisteds);
	}
	
	/**
	 * Parses each key as oneToManyProperty-rowNum-field, where a row number starting with $ spans
	 * two dash-separated segments. Example: factorys-3-code gives property factorys, row 3, field
	 * code, and factorys-$new-7-name gives row $new-7, field name.
	 */
	private void setupRowsMaps() {
		Map<String, Object> requestParams = ZWebUtils.getParametersStartsWith(request, PARAM_PREFIX_INLINE_EDITING);
		if (requestParams.isEmpty())
			return;
		// sort the keys, to create right rowNum_props_map
		String[] originalKeys = requestParams.keySet().toArray(new String[requestParams.size()]);
		// Sorting makes all keys of one property, and within it of one row, contiguous. The single
		// pass relies on this because it only compares against the last property and row seen, and
		// a row met again would have its earlier map replaced by put.
		Arrays.sort(originalKeys);
		if (oneToManyProperty_rowProps_map == null) {
			oneToManyProperty_rowProps_map = new HashMap<String, Map<String, Map<String, Object>>>();
		}
		String lastHandled12mProperty = null;
		String lastHandledRowNum = null;
		Map<String, Object> lastHandledRowProps = null;
		Map<String, Map<String, Object>> rowNum_props_map = null;
		for (int i = 0; i < originalKeys.length; i++) {
			// factorys#1234560789-factoryCode
			String key = originalKeys[i];
			String originalKey = key;
			int firstDashIdx = key.indexOf('-');
			// A new property group starts when the key no longer begins with the last property
			// plus a dash, and the row tracker is cleared so the group's first row gets its own
			// map.
			if (lastHandled12mProperty == null
					|| !key.startsWith(new StringBuilder(lastHandled12mProperty).append("-").toString())) {
				lastHandled12mProperty = key.substring(0, firstDashIdx);
				rowNum_props_map = new HashMap<String, Map<String, Object>>();
				oneToManyProperty_rowProps_map.put(lastHandled12mProperty, rowNum_props_map);
				lastHandledRowNum = null;
			}
			key = key.substring(firstDashIdx + 1);

			// #1234560789-factoryCode
			try {
				int rowNumDashIdx = key.indexOf('-');
				// A $-prefixed row number contains a dash itself, so the row ends at the second
				// dash.
				if (key.startsWith("$")) {// $deleted-B11665DF-ADB6-4A09-A6F2-C37C0EEB68D1-id-DBB4D35D-BCE7-4CB3-86C6-C2E4D41694A7-up1040-2
					rowNumDashIdx = key.indexOf('-', rowNumDashIdx + 1);
				}
				String rowNum = key.substring(0, rowNumDashIdx);
				if (!rowNum.equals(lastHandledRowNum)) {
					lastHandledRowNum = rowNum;
					lastHandledRowProps = new HashMap<String, Object>();
					rowNum_props_map.put(rowNum, lastHandledRowProps);
				}

				String property = key.substring(rowNumDashIdx + 1);
				lastHandledRowProps.put(property, requestParams.get(originalKey));
			} catch (Exception e) {
				throw new BadRequestException(new StringBuilder("invalid inline editing key : ").append(PARAM_PREFIX_INLINE_EDITING).append(originalKey).toString());
			}
		}
	}
	
	/**
	 * Returns the text before the first $, or the whole key when there is no $ or it sits at
	 * position 0.
	 */
	private String resolveOneToManyPropertyFromDeleteFlag(String property) {
		// oneToMany$deleted$factorys
		int dashIdx = property.indexOf('$');
		if (dashIdx > 0) {
			return property.substring(0, dashIdx);
		}
		return property;
	}
	
	/**
	 * Registers an empty rows map for every property named by a deletion flag, so update() still
	 * visits properties whose rows were only deleted. Entries already made by setupRowsMaps are
	 * kept.
	 */
	private void prepareForDeleteds() {
		deletedParams = ZWebUtils.getParametersStartsWith(request, "oneToMany$deleted$");
		if (deletedParams.isEmpty())
			return;
		if (oneToManyProperty_rowProps_map == null) {
			oneToManyProperty_rowProps_map = new HashMap<String, Map<String, Map<String, Object>>>();
		}
		for (Map.Entry<String, Object> entry : deletedParams.entrySet()) {
			// oneToMany$deleted$homes
			String property = resolveOneToManyPropertyFromDeleteFlag(entry.getKey());
			if (!oneToManyProperty_rowProps_map.containsKey(property)) {
				Map<String, Map<String, Object>> map = new HashMap<String, Map<String,Object>>();
				oneToManyProperty_rowProps_map.put(property, map);
			}
		}
	}
	
	/**
	 * Nested-path auto-growing is off so the wrapper never instantiates a null intermediate object
	 * by itself. setNestedPropertyValue makes that choice instead and skips creation for empty
	 * values.
	 */
	private BeanWrapperImpl createBeanWrapper() {
		BeanWrapperImpl beanWrapper = new BeanWrapperImpl();
		beanWrapper.setConversionService(ctrller.getConversionService());
		beanWrapper.setAutoGrowNestedPaths(false);
		return beanWrapper;
	}

	/**
	 * Editors from the lifecycle listener are registered first. Then each MPropertyEditorTuple
	 * whose one-to-many property equals this collection's path is registered, keyed by the element
	 * property path with no required type.
	 */
	private void resetRootEntityWrapper(OneToManyInfo oneToManyInfo) {
		this.beanWrapper = createBeanWrapper();
		if (ctrller.getLifecycleListener() != null) {
			ctrller.getLifecycleListener().registerCustomEditors(ctrller, oneToManyInfo, beanWrapper);
		}
		MPropertyEditorTuple[] tuples = ctrller.getMPropertyEditorTuples();
		if (tuples != null) {
			for (MPropertyEditorTuple tuple : tuples) {
				if (tuple.getOneToManyProperty().equals(oneToManyInfo.getPath().getPropertyPath())) {
					beanWrapper.registerCustomEditor(null, tuple.getPropertyPath(), tuple.createEditor());
				}
			}
		}
	}
	
	/**
	 * Returns null when there are no deletion parameters or no ids were collected. Ids from every
	 * deletion parameter go into one set: a String[] adds each element, a string with a comma
	 * after position 0 is split (x1,x2 gives {x1, x2}), and any other string is added as is.
	 */
	private Set<String> findDeletedIds(String oneToManyProperty) {
		Set<String> deleted = null;
		if (deletedParams.isEmpty()) {
			return deleted;
		}
		// oneToMany$deleted$factorys=x1,x2 / oneToMany$deleted$[factorys,civils]=xx,xx/[]
		deleted = ZCollectionUtils.stringSet();
		for (Map.Entry<String, Object> entry : deletedParams.entrySet()) {
			Object v = entry.getValue();
			if (v instanceof String[]) {
				ZCollectionUtils.addAll(deleted, (String[]) v);
			} else {
				String s = (String) v;
				if (s.indexOf(',') > 0) {
					ZCollectionUtils.addAll(deleted, ZStringUtils.split(s));
				} else {
					deleted.add(s);
				}
			}
		}
		return deleted.isEmpty() ? null : deleted;
	}
	
	/**
	 * Rows without an id become new elements, ordered by numeric row number. Rows with an id are
	 * merged per id and later written into the matching existing element. Elements flagged as
	 * deleted are removed, or only marked deleted when they are SoftDeletable.
	 */
	@SuppressWarnings("unchecked")
	private void updateSingleOneToManyField(String oneToManyProperty, Map<String, Map<String, Object>> rowNumProps) {
		// rowNumProps like 1234567890 => {factoryCode=>xxxx, factoryName=>yyy}
		
		// if entry id is in deletedIdIndice, done
		// else add id in idsInGrid
		Set<String> idsInGrid = ZCollectionUtils.stringSet();
		Set<String> deleted = findDeletedIds(oneToManyProperty);
		List<TransientRow> toPersists = null;
		Map<String, Map<String, Object>> toMergesFromRequest = new HashMap<String, Map<String,Object>>();
		Object pv = null;
		for (Map.Entry<String, Map<String, Object>> entry : rowNumProps.entrySet()) {
			Map<String, Object> props = entry.getValue();
			pv = props.get("id");
			String id = null;
			if (pv instanceof String[]) {
				id = ((String[]) pv)[0];
			} else {
				id = (String) pv;
			}
			// An empty or missing id marks a row as new.
			if (ZStringUtils.isEmpty(id)) {
				toPersists = ZCollectionUtils.createIfNull(toPersists);
				toPersists.add(new TransientRow(entry.getKey(), props));
			} else {
				// merge id based rows into a single map
				// factoryWidgets#123456--id=1&factoryWidgets#123456--code=x
				if (idsInGrid.add(id)) {
					toMergesFromRequest.put(id, props);
				} else {
					// Rows sharing an id are merged into the first map seen. On a clashing field
					// the row iterated later wins, and HashMap order decides which one that is.
					Map<String, Object> prev = toMergesFromRequest.get(id);
					prev.putAll(props);
				}
			}
		}
		if (toPersists != null) {
			// Sorting by the parsed number keeps grid order: rows 9 and 10 are appended as 9 then
			// 10, whereas string order would put 10 first.
			Collections.sort(toPersists);
		}
		OneToManyInfo oneToManyInfo = (OneToManyInfo) AbstractPropertyInfo.getInfo(this.rootEntity.getClass(), oneToManyProperty);
		Class<?> mElementClass = oneToManyInfo.getConcreteTargetEntityClass();
		
		Object leafOwner = oneToManyInfo.getLeafOwner(rootEntity); 
		List<UuidEntity> mList = (List<UuidEntity>) oneToManyInfo.ensureCollectionProperty(leafOwner);
		Set<UuidEntity> toRemoves = null;
		Map<String, UuidEntity> id_dbLoadedTarget_map = ZCollectionUtils.stringMap();
		
		// 2) load targets which are not ignored or deleted
		if (!rootEntity.isNew()) { // id of dbLoadedTargets are shouldn't conflict with ids in toMergesFromRequest
			// For a persisted root only, an element is indexed when its id appears in the grid or
			// is null, and queued for removal when flagged deleted. An id that is both in the grid
			// and flagged is kept and updated, because the grid test comes first.
			for (UuidEntity e : mList) {
				if (e.getId() == null || idsInGrid.contains(e.getId())) {
					id_dbLoadedTarget_map.put(e.getId(), e);
				} else if (deleted != null && deleted.contains(e.getId())) {
					toRemoves = ZCollectionUtils.createIfNull(toRemoves);
					toRemoves.add(e);
				}
			}
		}

		/* Just 2 items handled here: existing targets and inlines. 
		 * Existing targets includes loaded directly from DB and retrieved from request. 
		 */
		
		if (ZCollectionUtils.notEmpty(toPersists) || ZCollectionUtils.notEmpty(toMergesFromRequest)) {
			// The wrapper is rebuilt only when values will be written, so a property with only
			// deletions needs none.
			resetRootEntityWrapper(oneToManyInfo);
		}

		// The many-to-one side named by mappedBy is the element's reference to its owner, and the
		// steps below use its getter and setter on each element.
		ManyToOneInfo manyToOneInfo = (ManyToOneInfo) AbstractPropertyInfo
				.getInfo(oneToManyInfo.getTargetEntityClass(), oneToManyInfo.getAnnotation().mappedBy());
		// 3) remove entities those deleted
		// SoftDeletable or not
		if (toRemoves != null && !toRemoves.isEmpty()) {
			for (UuidEntity e : toRemoves) {
				// Soft-deletable elements stay in the list with the deleted flag set. Others leave
				// the list and have the mappedBy setter invoked with ZReflectionUtils.NULL_ARGS.
				if (e instanceof SoftDeletable) {
					((SoftDeletable)e).setDeleted(Boolean.TRUE);
				} else {
					mList.remove(e);
					ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafSetter(),
							e, ZReflectionUtils.NULL_ARGS);
				}
			}
		}
		
		if (toPersists != null) {
			// LinkedHashMap keeps the sorted row order. Example: with two existing elements, rows
			// 1 and 2 map to indexes 2 and 3.
			Map<String, Integer> rowNum_id_map = new LinkedHashMap<>();
			persistedIndice.put(oneToManyProperty, rowNum_id_map);
			ownerOfPersisteds.put(oneToManyProperty, mList);
			UuidEntity owner = (UuidEntity) oneToManyInfo.getLeafOwner(rootEntity);
			for (TransientRow transientRow : toPersists) {
				UuidEntity mElement = (UuidEntity) ZReflectionUtils.newInstance(mElementClass);
				// The owner link is set before the element is added to the list and filled.
				ctrller.doSetManyToOneTarget(mElement, manyToOneInfo, owner, true);
				mList.add(mElement);
				setProperties(mElement, transientRow.props);
				rowNum_id_map.put(transientRow.rowNumString, mList.size() - 1);
			}
		}

		// BEGIN update persiseteds
		// first load entities for id_dbLoadedTarget_map cache which will be used for persisted entities
		if (toMergesFromRequest != null && !toMergesFromRequest.isEmpty()) {
			// A new root's list was not scanned above, so the referenced elements are loaded by
			// id. One with no owner yet is appended and pointed at leafOwner, and every loaded one
			// is indexed so its fields are written below.
			if (rootEntity.isNew()) { // load all entities that are not owned by previous non-managed entity
				List<?> targets = ctrller.getDao().findByIds(mElementClass, toMergesFromRequest.keySet());
				for (Object t : targets) {
					UuidEntity e = (UuidEntity)t;
					UuidEntity eOwner = (UuidEntity) ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafGetter(), e);
					if (eOwner == null) {
						mList.add(e);
						ZReflectionUtils.invokeMethod(manyToOneInfo.getLeafSetter(), e, leafOwner);
					}
					id_dbLoadedTarget_map.put(e.getId(), e);
				}
			}
			
			for (Map.Entry<String, Map<String, Object>> entry : toMergesFromRequest.entrySet()) {
				UuidEntity manyTarget = id_dbLoadedTarget_map.get(entry.getKey());
				// Ids that match neither an indexed element nor a loaded one are skipped without
				// error.
				if (manyTarget == null) {
					continue;
				}
				setProperties(manyTarget, entry.getValue());
			}
		}
	}
	
	/**
	 * The parameter, despite its name, is the element being filled. Removing id keeps the request
	 * from overwriting the identifier and also removes it from the caller's map.
	 */
	private void setProperties(UuidEntity rootEntity, Map<String, Object> properties) {
		this.beanWrapper.setWrappedInstance(rootEntity);
		properties.remove("id");
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			String property = entry.getKey();
			if (property.indexOf('.') < 0) {
				this.beanWrapper.setPropertyValue(property, entry.getValue());
			} else {
				setNestedPropertyValue(rootEntity, property, entry.getValue());
			}
		}
	}
	
	/**
	 * Example: for a.b.c where a is set but a.b is null, a non-empty value creates a.b through
	 * createAndSetManyToOne on a and then sets the full path, while an empty value sets nothing.
	 */
	private void setNestedPropertyValue(UuidEntity rootEntity, String property, Object value) {
		int idxOfExtData = property.indexOf("extData.joined_");
		if (idxOfExtData >= 0) {
			setExtDataJoinedProperty(rootEntity, property, value, idxOfExtData);
			return;
		}

		// context1.context2.propertyName
		UuidEntity owner = rootEntity;
		String subPath = "";
		String[] parts = ZStringUtils.split(property, ".");
		for (int i = 0; i < parts.length - 1; ++i) {
			if (subPath.length() > 0)
				subPath += ".";
			subPath += parts[i];
			// has nested context
			UuidEntity nextEntity = (UuidEntity) this.beanWrapper.getPropertyValue(subPath);
			if (nextEntity == null) {
				// Empty values never create intermediate objects, so an untouched nested field
				// does not produce an empty related entity.
				if (ZStringUtils.isEmpty(value)) {
					return;
				}
				nextEntity = createAndSetManyToOne(owner, parts[i]);
			}
			owner = nextEntity;
		}
		this.beanWrapper.setPropertyValue(property, value);
	}
	
	@SuppressWarnings("rawtypes")
	private void setExtDataJoinedProperty(UuidEntity rootEntity, String property, Object value, int idxOfExtData) {
		// Example: ctx.extData.joined_items.2.name gives grandFieldName items, childIndex 2,
		// collection path ctx.items and element property name.
		int grandFieldNameStartIdx = idxOfExtData + "extData.joined_".length();
		int nextDotIdx = property.indexOf('.', grandFieldNameStartIdx);
		String grandFieldName = property.substring(grandFieldNameStartIdx, nextDotIdx);
		int dotAfterChildIndex = property.indexOf('.', nextDotIdx + 1);
		int childIndex = Integer.parseInt(property.substring(nextDotIdx + 1, dotAfterChildIndex));
		if (childIndex < 0) {
			return;
		}
		String grandProperty = grandFieldName;
		if (idxOfExtData > 0) {
			// the context before the marker already ends with "."
			grandProperty = new StringBuilder(property.substring(0, idxOfExtData)).append(grandProperty).toString();
		}
		OneToManyInfo oneToManyInfo = (OneToManyInfo) OneToManyInfo.getInfo(rootEntity.getClass(), grandProperty);
		List list = (List) oneToManyInfo.eval(rootEntity);
		// A missing, empty or too short list, or a negative index, leaves the value unset without
		// error.
		if (list == null || list.isEmpty() || childIndex >= list.size()) {
			return;
		}
		String propertyPath = property.substring(dotAfterChildIndex + 1);
		// Only this path trims strings, and it writes through a fresh wrapper that has the
		// conversion service but no custom editors.
		if (value instanceof String) {
			value = ((String) value).trim();
		}
		BeanWrapperImpl bw = createBeanWrapper();
		bw.setWrappedInstance(list.get(childIndex));
		bw.setPropertyValue(propertyPath, value);
	}
	
	/**
	 * Instantiates the concrete target class and sets it on root. For a relation run as
	 * one-to-one, it also sets the inverse field on the new target back to root, so both sides
	 * reference each other.
	 */
	private UuidEntity createAndSetManyToOne(UuidEntity root, String manyToOneFieldName) {
		ManyToOneInfo info = (ManyToOneInfo) ManyToOneInfo.getInfo(root.getClass(), manyToOneFieldName);
		UuidEntity target = (UuidEntity) ZReflectionUtils.newInstance(info.getConcreteTargetClass());
		ZReflectionUtils.invokeMethod(info.getLeafSetter(), root, target);
		if (info.runAsOneToOne()) {
			ManyToOneInfo inverseInfo = (ManyToOneInfo) ManyToOneInfo.getInfo(info.getReturnType(), info.inverseManyToOneField());
			ZReflectionUtils.invokeMethod(inverseInfo.getLeafSetter(), target, root);
		}
		return target;
	}
	
	/**
	 * A new inline editing row, ordered by its row number.
	 */
	private static class TransientRow implements Comparable<TransientRow> {
		
		/**
		 * Used only for ordering, while rowNumString keeps the original text for the request
		 * attribute.
		 */
		int rowNum;
		
		String rowNumString;
		
		Map<String, Object> props;
		
		/**
		 * 
		 * @param rowNumString may start with $, then the number follows the first dash
		 * @param props
		 */
		TransientRow(String rowNumString, Map<String, Object> props) {
			this.rowNumString = rowNumString;
			String intString = rowNumString;
			// For $-prefixed rows the number follows the first dash, so $new-7 parses to 7 and a
			// plain 12 parses to 12.
			if (intString.startsWith("$")) {
				int dashIdx = intString.indexOf('-');
				intString = intString.substring(dashIdx + 1);
			}
			this.rowNum = Integer.parseInt(intString);
			this.props = props;
		}

		@Override
		public int compareTo(TransientRow x) {
			return Integer.compare(rowNum, x.rowNum);
		}
		
		@Override
		public String toString() {
			return new StringBuilder("row: ").append(rowNumString).toString();
		}
	}
}
