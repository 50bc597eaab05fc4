/*
 * Scans a bean class's properties once, when constructed, and reads annotations on each getter to
 * index three relations. These are many-to-one properties to code-text table names, primary
 * properties to their secondary display properties, and code-text properties back to the primary
 * that lists them. The maps are filled only in init and are only read afterwards.
 * fetchManyToOneTableMap turns stored table names into tables on each call. isEmpty tells the
 * fetcher whether the class needs an extension at all.
 */
package bralabex.web.beans;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import bralabex.core.beans.CachedIntrospectionResultsProxy;
import bralabex.data.codetext.CodeTextInfo;
import bralabex.data.codetext.CodeTextTable;
import bralabex.data.codetext.CodeTextUtils;
import bralabex.data.jpa.ManyToOneExtension;
import bralabex.data.jpa.SecondaryProperties;

/**
 * 描述Bean属性的扩展信息。
 * 
 */
public final class IntrospectionExtensionData {

	private final CachedIntrospectionResultsProxy proxy;

	/**
	 * Stores table names rather than tables, so the table is looked up fresh each time it is
	 * fetched.
	 */
	private final Map<PropertyDescriptor, String> manyToOneTableNameMap = new HashMap<>();
	private final Map<PropertyDescriptor, PropertyDescriptor[]> primarySecondariesMap = new HashMap<>();
	/**
	 * Keyed by the code-text property, with the primary property that lists it as a secondary as
	 * the value.
	 */
	private final Map<PropertyDescriptor, PropertyDescriptor> codetextPrimaryMap = new HashMap<>();

	public IntrospectionExtensionData(Class<?> beanClass) {
		this.proxy = CachedIntrospectionResultsProxy.forClass(beanClass);

		this.init();
	}

	@Override
	public String toString() {
		return getBeanClass().getSimpleName() + " " + getClass().getSimpleName();
	}

	public CachedIntrospectionResultsProxy getProxy() {
		return proxy;
	}

	public Class<?> getBeanClass() {
		return proxy.getBeanClass();
	}

	@SuppressWarnings("deprecation")
	private void init() {

		// 预取用得到的一些信息
		Method getter = null;
		// Keyed by secondary name; if two primaries list the same name, the later one scanned
		// wins.
		Map<String, PropertyDescriptor> secondaryPrimaryMap = new HashMap<>();
		for (PropertyDescriptor property : proxy.getPropertyDescriptors()) {
			getter = property.getReadMethod();
			if (getter != null) {
				// ManyToOne
				ManyToOneExtension manyToOneExtension = getter.getAnnotation(ManyToOneExtension.class);
				// An empty oneCodeTextTable counts as no table, so the property is left out.
				if (manyToOneExtension != null && manyToOneExtension.oneCodeTextTable().length() > 0) {
					manyToOneTableNameMap.put(property, manyToOneExtension.oneCodeTextTable());
				}

				// 关联显示属性（非CodeText的）
				SecondaryProperties sps = getter.getAnnotation(SecondaryProperties.class);
				if (sps != null) {
					String[] names = sps.value();
					PropertyDescriptor[] spArray = new PropertyDescriptor[names.length];
					for (int i = 0; i < names.length; i++) {
						// The array keeps the annotation's order, and names.length entries are
						// always written, one per listed name.
						spArray[i] = proxy.getPropertyDescriptor(names[i], true);
						secondaryPrimaryMap.put(names[i], property);
					}

					primarySecondariesMap.put(property, spArray);
				}

			}
		}
		// A second pass, since a primary may come after its code-text property.
		for (PropertyDescriptor property : proxy.getPropertyDescriptors()) {
			getter = property.getReadMethod();
			if (getter != null) {
				CodeTextInfo codeTextInfo = getter.getAnnotation(CodeTextInfo.class);
				// A property gets a primary only if it has CodeTextInfo and some primary lists its
				// name in SecondaryProperties; otherwise it is skipped.
				if (codeTextInfo != null) {
					// secondary
					PropertyDescriptor primary = secondaryPrimaryMap.get(property.getName());
					if (primary != null) {
						codetextPrimaryMap.put(property, primary);
					}
				}
			}
		}
	}

	/**
	 * 获取多对一的属性到关联的一方的代码文本表的映射。在调用此方法时会重新获取表，即表里的值如果发生了变化将会使用新值。
	 */
	public Map<PropertyDescriptor, CodeTextTable> fetchManyToOneTableMap() {
		if (manyToOneTableNameMap.isEmpty()) {
			// An unmodifiable shared map, so callers must not add to the result.
			return Collections.emptyMap();
		}

		Map<PropertyDescriptor, CodeTextTable> map = new HashMap<>(manyToOneTableNameMap.size());
		for (Map.Entry<PropertyDescriptor, String> entry : manyToOneTableNameMap.entrySet()) {
			// Each call asks the code-text fetcher again, so changed table contents show up on the
			// next call.
			map.put(entry.getKey(), CodeTextUtils.getFetcher().get(entry.getValue()));
		}
		return map;
	}

	public Map<PropertyDescriptor, PropertyDescriptor[]> getPrimarySecondariesMap() {
		// Returns the internal map itself, not a copy, so changes made by callers would alter this
		// object.
		return primarySecondariesMap;
	}

	/**
	 * 获取指定属性的关联显示属性
	 */
	public PropertyDescriptor[] getSecondaryProperties(PropertyDescriptor primary) {
		// Returns null for a property that has no SecondaryProperties annotation.
		return primarySecondariesMap.get(primary);
	}

	/**
	 * 获取codetext属性对应的主属性
	 */
	public PropertyDescriptor getPrimaryProperty(PropertyDescriptor codetextProperty) {
		return codetextPrimaryMap.get(codetextProperty);
	}

	/**
	 * Package-private; only true when none of the three maps got an entry during init.
	 */
	boolean isEmpty() {
		return manyToOneTableNameMap.isEmpty() && primarySecondariesMap.isEmpty()
				&& codetextPrimaryMap.isEmpty();
	}
}
