/*
 * Bundles the collaborators handed to ServiceAction and ServiceReturningAction: the main DAO, the
 * system-management DAO, the conversion service, the application context, the current-user fetcher
 * and a workflow engine factory. The container injects all of them through @Resource fields or
 * setters, so every getter returns null on an instance created with new.
 */
package bralabex.web.service;

import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.core.convert.ConversionService;

import bralabex.bpm.exec.WorkflowEngine;
import bralabex.bpm.exec.WorkflowEngineFactory;
import bralabex.bpm.domain.WorkflowInstance;
import bralabex.bpm.domain.WorkflowTask;
import bralabex.data.UserFetcher;
import bralabex.data.jpa.CommonDao;
import bralabex.sysmgt.SysmgtDao;
import bralabex.sysmgt.domain.User;

public class ServiceRequirement {
	
	@Resource
	private ConversionService conversionService;

	@Resource
	private WorkflowEngineFactory workflowEngineFactory;
	@Resource
	private ApplicationContext applicationContext;
	
	@Resource
	private UserFetcher<User> userFetcher;
	
	private CommonDao dao;
	
	private SysmgtDao sysmgtDao;
	
	public CommonDao getDao() {
		return dao;
	}
	
	/**
	 * Selects the bean named readWriteDao by name instead of matching by type.
	 */
	@Resource(name="readWriteDao")
	public void setDao(CommonDao dao) {
		this.dao = dao;
	}
	
	public UserFetcher<User> getUserFetcher() {
		return userFetcher;
	}
	
	public ConversionService getConversionService() {
		return conversionService;
	}
	
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	
	public WorkflowEngineFactory getWorkflowEngineFactory() {
		return workflowEngineFactory;
	}
	
	/**
	 * Delegates to the injected factory. The type bounds tie the instance class and the task class
	 * to each other.
	 */
	public <Wfi extends WorkflowInstance<Wft>, Wft extends WorkflowTask<Wfi>>
			WorkflowEngine<Wfi, Wft> buildWorkflowEngine(Class<Wfi> workflowInstClass,
					Class<Wft> workflowTaskClass) {
		return workflowEngineFactory.buildEngine(workflowInstClass, workflowTaskClass);
	}
	
	public SysmgtDao getSysmgtDao() {
		return sysmgtDao;
	}
	
	@Resource
	public void setSysmgtDao(SysmgtDao sysmgtDao) {
		this.sysmgtDao = sysmgtDao;
	}
	
}
