/*
 * Discovers implementations through java.util.ServiceLoader: one overload collects the
 * implementations themselves, the other asks each loader for its supported items and indexes them
 * by code.
 */
package kd.swc.hsbp.business.api;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.orm.util.CollectionUtils;

public interface ResourceLoader<T>{
	/**
	 * 返回支持的资源
	 */
	List<T> support();
	
	public static <T> void load(Class<T> resLoaderClass, List<T> items){
		ServiceLoader<T> load = ServiceLoader.load(resLoaderClass);
		Iterator<T> iterator = load.iterator();
		while (iterator.hasNext()){
			T next = iterator.next();
			items.add(next);
		}
	}
	
	public static <K,R extends CodeEntity<K>,  L extends ResourceLoader<R>> void load(Class<L> resLoaderClass, Map<K, R> itemMap){
		ServiceLoader<L> load = ServiceLoader.load(resLoaderClass);
		Iterator<L> iterator = load.iterator();
		while (iterator.hasNext()){
			L next = iterator.next();
			List<R> support = next.support();
			// Loaders whose support list is null or empty are skipped.
			if (CollectionUtils.isEmpty(support)) {
				continue;
			}
			for(R obj : support) {
				// A later item with the same code replaces an earlier one, so the winner depends
				// on ServiceLoader iteration order.
				itemMap.put(obj.getCode(), obj);
			}
		}
	}
	
}
