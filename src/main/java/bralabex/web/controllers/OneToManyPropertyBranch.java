/*
 * Models a two-level tree: a branch for one one-to-many property, whose id is the property path,
 * holding a flat list of leaf nodes, one per child entity. The branch reports itself as a parent.
 * Each node takes its id from its entity and its name from the label given when it is built.
 * Children keep the order in which addChild is called.
 */
package bralabex.web.controllers;

import java.util.ArrayList;
import java.util.List;

import bralabex.data.domain.UuidEntity;

/**
 * <p>
 * A branch node holding the child nodes of a one-to-many property.
 * </p>
 */
public class OneToManyPropertyBranch {

	private final String oneToManyProperty;
	private final String name;
	private final List<OneToManyPropertyNode> children;

	public OneToManyPropertyBranch(String oneToManyProperty,String label) {
		this.oneToManyProperty = oneToManyProperty;
		// A null label falls back to "???", so getName and toString never yield a null name.
		this.name = (label==null)? "???" : label;
		this.children = new ArrayList<OneToManyPropertyNode>();
	}

	@Override
	public String toString() {
		return new StringBuilder("branchNode: ").append(name).toString();
	}
	
	public String getId() {
		return oneToManyProperty;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean getIsParent() {
		return true;
	}
	
	public List<OneToManyPropertyNode> getChildren() {
		return this.children;
	}
	
	public void addChild(OneToManyPropertyNode child) {
		this.children.add(child);
	}

	public static class OneToManyPropertyNode {

		private final String name;
		private final UuidEntity entity;

		public OneToManyPropertyNode(UuidEntity entity,String label) {
			this.entity = entity;
			this.name = (label==null)? "???" : label;
		}

		@Override
		public String toString() {
			return new StringBuilder("childNode: ").append(name).toString();
		}
		
		public String getName() {
			return name;
		}
		
		public String getId() {
			// Reads the id from the entity on each call instead of storing it when the node is
			// built.
			return entity.getId();
		}
		
	}
	
}
