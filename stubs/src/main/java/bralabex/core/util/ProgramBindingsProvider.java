/*
 * Replacement for the maker's bralabex.core.util.ProgramBindingsProvider (the core module cannot
 * be had), written from its only implementation, SimpleProgramBindingsProvider.
 */
package bralabex.core.util;

import java.util.Map;

/**
 * Gives a program (a script) the values it may read.
 */
public interface ProgramBindingsProvider {
	Map<String, Object> getBindings();

	Map<String, Object> getBindings(Object programContext);
}
