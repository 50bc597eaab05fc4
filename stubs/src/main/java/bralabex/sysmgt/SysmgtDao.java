/*
 * Replacement for the maker's bralabex.sysmgt.SysmgtDao (the system-management module cannot be had),
 * written from its callers, which only inject it.
 */
package bralabex.sysmgt;

/**
 * Reads the system-management entities.
 */
public class SysmgtDao {
}
