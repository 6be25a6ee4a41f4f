/*
 * Caches the salary parameters of the "perbankcard" type as one map in an application cache and
 * reads two boolean flags from it. setBankCardCacheMap always reloads and overwrites the cached
 * map. getBankCardParam reads the cache, and on a miss loads the map under a distributed lock
 * before returning it. The flag getters go through getBankCardParam and treat a missing map or key
 * as false.
 */
package kd.swc.hsbp.business.perbankcard;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 是否走审核流程缓存设置类
 */
public class PerBankcardServiceHelper {
	/**
	 * One string serves as the cache region, the cache key and the distributed lock name, so all
	 * three refer to the same entry.
	 */
	private static final String HSBS_BANKCARD_PARAM = "hsbs_bankcardparam";


	/**
	 * 单据类型
	 */
	private static final String PERBANKCARD = "perbankcard";

	/**
	 * 设置是否走审核缓存
	 */
	public static void setBankCardCacheMap() {
		Map<String,Object>paramMap=SWCSalaryParameterServiceHelper.getSalaryParam(PERBANKCARD);
		final ISWCAppCache appCache = SWCAppCache.get(HSBS_BANKCARD_PARAM);
		appCache.put(HSBS_BANKCARD_PARAM,paramMap);
	}

	/**
	 * 获取是否走审核缓存
	 */
	public static Map getBankCardParam() {

		final ISWCAppCache appCache = SWCAppCache.get(HSBS_BANKCARD_PARAM);
		// Lock-free fast path: once any caller has filled the cache, every later call returns
		// here.
		Map<String,Object> bankcardparam = appCache.get(HSBS_BANKCARD_PARAM, Map.class);
		if (bankcardparam != null) {
			return bankcardparam;
		}
		final DLock lock = DLock.create(HSBS_BANKCARD_PARAM);

		try {
			if (lock.tryLock(5000)) {
				// Re-read after taking the lock, because another holder may have filled the cache
				// while this caller waited.
				bankcardparam = appCache.get(HSBS_BANKCARD_PARAM, Map.class);
				if (bankcardparam== null) {
					//如果没有参数 查询再去查询一次
					bankcardparam=SWCSalaryParameterServiceHelper.getSalaryParam(PERBANKCARD);
					if(bankcardparam!=null) {
						appCache.put(HSBS_BANKCARD_PARAM, bankcardparam);
						return bankcardparam;
					}else {
						// An empty map is cached when no parameters exist, so later calls take the
						// fast path instead of querying again.
						bankcardparam = new HashMap<>(16);
						appCache.put(HSBS_BANKCARD_PARAM, bankcardparam);
						return bankcardparam;
					}

				}
                return bankcardparam;
            }
        } finally {
            lock.unlock();
            lock.close();
        }
		// Reached only when the lock is not obtained within 5000 ms; the value is then the null
		// from the first read.
		return bankcardparam;
	}

	private static Boolean getParamKeyStatus(String key) {
		Map bankcardparam= getBankCardParam();
		if (bankcardparam == null) {
			return Boolean.FALSE;
		}
		// Example: a cached map {needaudit=true} makes getAuditStatus return true and
		// getUpdateSettingStatus return false.
		return (Boolean)bankcardparam.getOrDefault(key, Boolean.FALSE);
	}

	public static Boolean getAuditStatus() {
		return getParamKeyStatus("needaudit");
	}

	public static Boolean getUpdateSettingStatus() {
		return getParamKeyStatus("needupdateset");
	}

}
