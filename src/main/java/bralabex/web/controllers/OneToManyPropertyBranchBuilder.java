/*
 * Turns a one-to-many property of a controller's root entity into a OneToManyPropertyBranch. The
 * constructor resolves the property path, and the label property of the collection's element type,
 * once. Each build call then reads the collection from a given root entity, optionally filters it,
 * and adds one node per accepted child. Node labels come from the label property: a String value
 * is cast directly, and any other type is converted to String through the controller's
 * ConversionService. The builder keeps no per-call state, so one instance can serve many build
 * calls.
 */
package bralabex.web.controllers;

import java.beans.PropertyDescriptor;
import java.util.List;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;

import bralabex.core.util.Filter;
import bralabex.core.util.ZReflectionUtils;
import bralabex.data.domain.UuidEntity;
import bralabex.data.domain.support.OneToManyInfo;

public class OneToManyPropertyBranchBuilder {
	
	/**
	 * Shared target type for every label conversion, built once per class rather than per call.
	 */
	private static final TypeDescriptor stringTypeDescriptor = ZReflectionUtils.toTypeDescriptor(String.class);
	
	private final ConversionService conversionService;
	private final OneToManyInfo oneToManyInfo;
	private final String branchLabel;
	private final PropertyDescriptor nodeLabelPropertyDescriptor;
	private final TypeDescriptor nodeLabelPropertyTypeDescriptor;
	
	/**
	 * @param ctrller
	 * @param oneToManyPropertyPath
	 * @param branchLabel
	 * @param nodeLabelProperty
	 */
	public OneToManyPropertyBranchBuilder(AbstractFormCtrller<?> ctrller,String oneToManyPropertyPath,String branchLabel,String nodeLabelProperty) {
		
		// Resolves the path against the controller's root entity class; the cast assumes the path
		// names a one-to-many property.
		this.oneToManyInfo = (OneToManyInfo)OneToManyInfo.getInfo(ctrller.getRootEntityClass(),oneToManyPropertyPath);
		this.branchLabel = branchLabel;
		
		// The label property is looked up on the collection's element type, not on the root
		// entity.
		this.nodeLabelPropertyDescriptor = ZReflectionUtils.getPropertyDescriptor(this.oneToManyInfo.getTargetEntityClass(),nodeLabelProperty,true);
		// non-String labels are converted with the controller's conversion service
		if (this.nodeLabelPropertyDescriptor.getPropertyType() != String.class) {
			this.conversionService = ctrller.getConversionService();
			this.nodeLabelPropertyTypeDescriptor = ZReflectionUtils.toTypeDescriptor(nodeLabelPropertyDescriptor);
		}else {
			this.conversionService = null;
			this.nodeLabelPropertyTypeDescriptor = null;
		}
	}
	
	/**
	 * @return the oneToManyInfo
	 */
	public OneToManyInfo getOneToManyInfo() {
		return oneToManyInfo;
	}
	
	/**
	 * @return the nodeLabelPropertyDescriptor
	 */
	public PropertyDescriptor getNodeLabelPropertyDescriptor() {
		return nodeLabelPropertyDescriptor;
	}
	
	/**
	 * @param rootEntity
	 * @return
	 */
	public OneToManyPropertyBranch build(final UuidEntity rootEntity) {
		return build(rootEntity,null);
	}
	
	/**
	 * @param rootEntity
	 * @param childFilter
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <C extends UuidEntity> OneToManyPropertyBranch build(final UuidEntity rootEntity,Filter<C> childFilter) {
		OneToManyPropertyBranch branch = new OneToManyPropertyBranch(this.oneToManyInfo.getPath().getPropertyPath(), this.branchLabel);
		@SuppressWarnings("unchecked")
		List<UuidEntity> children = (List<UuidEntity>)this.oneToManyInfo.eval(rootEntity);
		for (UuidEntity child : children) {
			// A null filter accepts every child; the unchecked cast to C relies on the caller
			// passing a filter for the collection's element type.
			if ((childFilter == null) || childFilter.isAcceptable((C) child)) {
				Object lable = ZReflectionUtils.getPropertyValue(child, this.nodeLabelPropertyDescriptor);
				if (this.nodeLabelPropertyDescriptor.getPropertyType() == String.class) {
					branch.addChild(new OneToManyPropertyBranch.OneToManyPropertyNode(child, (String)lable));
				}else {
					String converted = (String)this.conversionService.convert(lable, this.nodeLabelPropertyTypeDescriptor, stringTypeDescriptor);
					branch.addChild(new OneToManyPropertyBranch.OneToManyPropertyNode(child, converted));
				}
			}
		}
		return branch;
	}

}
