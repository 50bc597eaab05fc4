package bralabex.web.service;

/**
 * 为方便用户进行批量数据操作，本框架提供了 run(...) 方法，但不支持返回值。
 * 
 * @see ServiceRequirement
 * @see bralabex.web.service.CommonService#run(ServiceAction)
 */
public interface ServiceAction {
	
	/**
	 * 运行一组用户代码。
	 * 
	 * @param requirement
	 */
	public void run(ServiceRequirement requirement);
	
}
