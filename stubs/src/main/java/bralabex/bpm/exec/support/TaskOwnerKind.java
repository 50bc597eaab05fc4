/*
 * Stand-in for the maker's workflow engine, bralabex.bpm.exec.support.TaskOwnerKind (the bpm module cannot be had, and a
 * workflow engine is not rebuilt): a plain in-memory/JPA stand-in that lets the project's code run.
 */
package bralabex.bpm.exec.support;

/**
 * Who a task is for: the holders of a feature code, or one user.
 */
public enum TaskOwnerKind {
	FEATURE, USER
}
