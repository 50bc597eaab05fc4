package bralabex.web.controllers;

import java.util.List;

import bralabex.data.jpa.support.CriteriaQueryHelper;

/**
 * <p>
 * The event call-back listener interface for dealing with {@link ServletRequestQuery}
 * </p>
 *  
 */
public interface ServletRequestQueryListener {

	/**
	 * call-back method that is invoked after {@link ServletRequestQuery} has prepared the joins of its root query
	 * 
	 * @param requestQuery
	 */
	void postPrepareRootQueryJoins(ServletRequestQuery requestQuery);
	
	/**
	 * call-back method for parsing a predicate of the given property
	 * 
	 * @param requestQuery
	 * @param property
	 * @return true if the property has been handled
	 */
	boolean parsePredicate(ServletRequestQuery requestQuery,String property) ;
	
	/**
	 * query to determine if the filter of deleted-flag should be enabled.
	 * 
	 * @param requestQuery
	 * @param property
	 * @return true if the filter of deleted-flag should be enabled
	 */
	Boolean isDeletedFilterEnabled(ServletRequestQuery requestQuery,String property);
	
	/**
	 * hook operation for setting the selections of the root query
	 * @param requestQuery
	 */
	boolean setRootQuerySelections(ServletRequestQuery requestQuery);
	
	/**
	 * call-back method that is invoked while {@link ServletRequestQuery} is trying to convert the query image-data(usually <tt>Tuple</tt>s) to root-query's entities objects
	 * 
	 * @param requestQuery
	 * @param images
	 * @return
	 */
	List<?> convertTuplesToRootEntities(ServletRequestQuery requestQuery,List<?> images);
	
	/**
	 * call-back method that is invoked while {@link ServletRequestQuery} is deciding if the row count query should be processed.
	 * 
	 * @param requestQuery
	 * @return true if the row count query should be executed
	 */
	boolean shouldQueryRowCount(ServletRequestQuery requestQuery);
	
	/**
	 * call-back method that is invoked after {@link ServletRequestQuery} has prepared the joins of its row count query
	 * 
	 * @param requestQuery
	 */
	void postPrepareRowCountQueryJoins(ServletRequestQuery requestQuery);
	
	/**
	 * hook operation for creating the query helper of the row count query
	 * 
	 * @param requestQuery
	 */
	CriteriaQueryHelper<?,?> createRowCountQueryHelper(ServletRequestQuery requestQuery);
	
	/**
	 * hook operation for setting the predicate builders of the row count query
	 * 
	 * @param requestQuery
	 */
	boolean setRowCountQueryPredicateBuilders(ServletRequestQuery requestQuery);
	
	/**
	 * hook operation for setting the selections of the row count query
	 * 
	 * @param requestQuery
	 */
	boolean setRowCountQuerySelections(ServletRequestQuery requestQuery);
	
}
