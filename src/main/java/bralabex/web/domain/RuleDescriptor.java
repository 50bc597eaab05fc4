/*
 * A mutable bean that holds one name; its no-argument constructor and setter let bean binding
 * create and fill it.
 */
package bralabex.web.domain;

/**
 * Describes a rule to run; its name is the name of the RuleHandler bean that runs it.
 */
public class RuleDescriptor {

	private String name;

	public RuleDescriptor() {
	}

	public RuleDescriptor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
