/*
 * Gives Spring-managed code one place to reach the application context and a fixed set of injected
 * helper beans. Spring fills the helper fields by autowiring and hands over the context through
 * setApplicationContext. It then runs init once that setup is done. The getBean variants pass
 * straight through to the stored context. The getters return the injected helpers unchanged, so
 * callers share the same singleton instances instead of wiring each helper themselves.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.cache.UserCacheHelper;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;

import java.util.Collection;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** 应用Bean上下文操作辅助 */
public class AppBeanContext implements ApplicationContextAware {

	/**
	 * Stays null until Spring calls setApplicationContext, so every lookup method works only on an
	 * instance that Spring itself created and initialised.
	 */
	private ApplicationContext applicationContext;

	// 消息提示操作辅助
	@Autowired
	private MessageHelper messageHelper;

	// request操作辅助
	@Autowired 
	private RequestHelper requestHelper;

	// 配置文件操作辅助
	@Autowired
	private ConfigHelper configHelper;

	// 模型缓存操作辅助
	@Autowired 
	private ModelCacheHelper modelCacheHelper;

	//后台检查操作辅助
	@Autowired 
	private CheckHelper checkHelper;

	//后台UUID操作辅助
	@Autowired
	private UuidHelper uuidHelper;

	//后台数据操作辅助
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	//表Map键转换帮助类
	@Autowired
	private ColumnMapHelper columnMapHelper;

	//类型转换帮助类
	@Autowired
	private ConvertHelper convertHelper;

	//Sql转换帮助类
	@Autowired
	private SqlConvertHelper sqlConvertHelper;

	//数据格式化辅助类
	@Autowired
	private FormatHelper formatHelper;

	//参数表操作辅助
	@Autowired
	private ParamHelper paramHelper;

	//拦截操作辅助
	@Autowired
	private InterceptHelper interceptHelper;

	//用户缓存操作辅助
	@Autowired
	private UserCacheHelper userCacheHelper;

	//集群操作辅助
	@Autowired
	private ClusterHelper clusterHelper;

	/** 组件加载完成后执行的方法 */
	@PostConstruct
	public void init() {
		// Runs once after Spring has finished injecting the helper fields above.
		CoreUtils.version6_5_0();
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * @说明 根据名称获取指定bean
	 * @param name
	 */
	public Object getBean(final String name) throws BeansException {
		// Throws a BeansException such as NoSuchBeanDefinitionException when no bean has this
		// name.
		return applicationContext.getBean(name);
	}

	/**
	 * @说明 尝试根据名称获取spring bean，获取失败时返回null
	 * @param name
	 */
	public Object tryGetBean(final String name) {
		// Null is the result both when the name is unknown and when creating the bean fails,
		// because any BeansException is swallowed. Other runtime exceptions still reach the
		// caller.
		Object beanObject = null;

		try {
			beanObject = getBean(name);
		} catch (BeansException e) {}

		return beanObject;
	}

	/**
	 * @说明 根据名称获取指定bean
	 * @param name
	 */
	public <T> T getBean(final String name, final Class<T> requiredType)
			throws BeansException {
		// Also throws when a bean with this name exists but cannot be returned as requiredType.
		return applicationContext.getBean(name, requiredType);
	}

	/**
	 * @说明 根据名称获取指定bean
	 * @param name
	 */
	public Object getBean(final String name, final Object... args)
			throws BeansException {
		// The args are explicit creation arguments, which Spring applies only when it builds a new
		// instance, not when it returns an existing singleton.
		return applicationContext.getBean(name, args);
	}

	/**
	 * @说明 根据类型获取指定bean
	 * @param requiredType
	 */
	public <T> T getBean(final Class<T> requiredType) throws BeansException {
		// Fails when no bean matches the type, or when several match and none is marked primary.
		return applicationContext.getBean(requiredType);
	}

	/**
	 * @说明 根据类型获取指定bean
	 * @param requiredType
	 */
	public <T> T getBean(final Class<T> requiredType, final Object... args)
			throws BeansException {
		return applicationContext.getBean(requiredType, args);
	}

	/**
	 * @说明 根据类型获取bean名称Map
	 * @param requiredType
	 */
	public <T> Map<String, T> getBeansOfType(Class<T> requiredType) throws BeansException {
		// Keys are bean names; the map is empty rather than null when nothing matches.
		return applicationContext.getBeansOfType(requiredType);
	}

	/**
	 * @说明 根据类型获取bean列表
	 * @param requiredType
	 */
	public <T> Collection<T> getBeanListOfType(Class<T> requiredType) throws BeansException {
		Map<String, T> map = applicationContext.getBeansOfType(requiredType);
		// Returns only the bean instances, dropping the names; the collection is empty when no
		// bean matches.
		return map.values();
	}

	public final MessageHelper getMessageHelper() {
		return messageHelper;
	}

	public final RequestHelper getRequestHelper() {
		return requestHelper;
	}

	/**
	 * The getter name differs from the field: it returns the autowired configHelper.
	 */
	public final ConfigHelper getServerConfigHelper() {
		return configHelper;
	}

	public final ModelCacheHelper getModelCacheHelper() {
		return modelCacheHelper;
	}

	public final CheckHelper getCheckHelper() {
		return checkHelper;
	}

	public final UuidHelper getUuidHelper() {
		return uuidHelper;
	}

	public final MasterDaoHelper getMasterDaoHelper() {
		return masterDaoHelper;
	}

	public final ColumnMapHelper getColumnMapHelper() {
		return columnMapHelper;
	}

	public final ConvertHelper getConvertHelper() {
		return convertHelper;
	}

	public final SqlConvertHelper getSqlConvertHelper() {
		return sqlConvertHelper;
	}

	public final FormatHelper getFormatHelper() {
		return formatHelper;
	}

	public UserCacheHelper getUserCacheHelper() {
		return userCacheHelper;
	}

	public ParamHelper getParamHelper() {
		return paramHelper;
	}

	public InterceptHelper getInterceptHelper() {
		return interceptHelper;
	}

	public ClusterHelper getClusterHelper() {
		return clusterHelper;
	}

	/**@覆盖 */
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		// Spring calls this as an ApplicationContextAware bean, before init runs.
		this.applicationContext = applicationContext;
	}

}
