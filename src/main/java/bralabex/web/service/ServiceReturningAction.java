package bralabex.web.service;

/**
 * 为方便用户进行批量数据操作，本框架提供了 run(...) 方法，其支持返回值。
 * 
 * @see ServiceRequirement
 * @see bralabex.web.service.CommonService#run(ServiceReturningAction)
 */
public interface ServiceReturningAction {
	
	/**
	 * 运行一组用户代码，并返回结果。
	 * 
	 * @param requirement
	 * @return
	 */
	public Object run(ServiceRequirement requirement);
	
}
