/*
 * Routes values to per-type converters found through ServiceLoader, and offers static helpers to
 * convert, format and look them up. A static block fills three shared maps once, when the class is
 * initialised: converters by data-type name, converters by Java class, and the main class for each
 * data-type name. Export code reads properties with getValueByProp and then formats or converts
 * them; each helper picks a converter by name or by class and hands the work to its convert, toStr
 * or format. Converter subclasses extend this class, so they also carry these static helpers.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.business.api.DataConverter;

public abstract class BaseDataConverter<T> implements DataConverter<T> {
	
	/**
	 * Keyed by BaseDataTypeEnum name; a later converter for the same name replaces an earlier one.
	 */
	private static final Map<String, DataConverter> DATA_CONVERTER_MAP_NAME = new ConcurrentHashMap<String, DataConverter>();
	/**
	 * Keyed by each converter's type argument plus any extra classes its enum constant lists, such
	 * as primitive types.
	 */
	private static final Map<Class, DataConverter> DATA_CONVERTER_MAP_CLASS = new ConcurrentHashMap<Class, DataConverter>();
	/**
	 * Maps each data-type name to its converter's type argument; mainClassOf reads it.
	 */
	private static final Map<String, Class> DATA_TYPE_MAIN_CLASS = new ConcurrentHashMap<String, Class>();

	
	static {
		ServiceLoader<DataConverter> load = ServiceLoader.load(DataConverter.class);
		Iterator<DataConverter> iterator = load.iterator();
		while (iterator.hasNext()) {
			DataConverter<?> next = iterator.next();
			// Reads T from the superclass declaration, so each registered converter must directly
			// extend a parameterized class such as BaseDataConverter<BigDecimal>; otherwise the
			// cast fails during class initialisation.
			ParameterizedType type = (ParameterizedType) next.getClass().getGenericSuperclass();
			Type actualTypeArgument = type.getActualTypeArguments()[0];
			Class<?> clazz = (Class) actualTypeArgument;
			BaseDataTypeEnum baseDataTypeEnum = next.applyFor();
			DATA_CONVERTER_MAP_NAME.put(baseDataTypeEnum.name(), next);
			
			DataConverter<?> dataConverter = DATA_CONVERTER_MAP_CLASS.get(clazz);
			// With equal priorities the converter loaded first keeps the class; DateConverter and
			// DateTimeConverter both claim Date with priority 0.
			if (dataConverter == null || dataConverter.priority() < next.priority()) {// 优先级高的覆盖优先级低的
				DATA_CONVERTER_MAP_CLASS.put(clazz, next);
			}
			DATA_TYPE_MAIN_CLASS.put(baseDataTypeEnum.name(), clazz);
			
			Class<?>[] clazzArr = baseDataTypeEnum.getClazz();
			if (clazzArr != null) {
				// Extra classes are written without a priority check, so Timestamp.class always
				// ends up with the DATE_TIME converter.
				for (Class<?> clz : clazzArr) {
					DATA_CONVERTER_MAP_CLASS.put(clz, next);
				}
			}
		}
	}
	
	public static boolean canApplyFor(String clazz) {
		return DATA_CONVERTER_MAP_NAME.containsKey(clazz);
	}
	
	public static boolean canApplyFor(Class clazz) {
		return DATA_CONVERTER_MAP_CLASS.containsKey(clazz);
	}
	
	/**
	 * Strings and null come back unchanged. An exact-class lookup runs first; failing that, any
	 * registered supertype is used, and when several match, the last one met in map iteration
	 * wins, which has no fixed order. Types with no match fall back to Object.toString.
	 */
	public static String toString(Object object) {
		if (object != null && !(object instanceof String)) {
			Class<?> clazz = object.getClass();
			DataConverter dataConverter = DATA_CONVERTER_MAP_CLASS.get(clazz);
			if (dataConverter == null) {
				for (Map.Entry<Class, DataConverter> entry : DATA_CONVERTER_MAP_CLASS.entrySet()) {
					if (entry.getKey().isAssignableFrom(clazz)) {
						dataConverter = entry.getValue();
					}
				}
			}
			if (dataConverter == null) {
				return object.toString();
			}
			return dataConverter.toStr(object);
		}
		return (String) object;
	}
	
	/**
	 * Looks up by data-type name, such as "INTEGER"; an unknown name gives null without touching
	 * the value.
	 */
	public static <T> T convert(Object object, String clazz) {
		DataConverter<T> dataConverter = DATA_CONVERTER_MAP_NAME.get(clazz);
		if (dataConverter == null) {
			return null;
		}
		return dataConverter.convert(object);
	}
	
	/**
	 * Null and values already of the target type pass through without a converter. For a boxed
	 * value, a primitive target such as int.class never passes that test, so it relies on the
	 * enum's extra classes to find a converter. Unregistered targets give null.
	 */
	public static <T> T convert(Object object, Class<T> clazz) {
		if(object == null || clazz.isAssignableFrom(object.getClass())) {
			return (T) object;
		}
		DataConverter<T> dataConverter = DATA_CONVERTER_MAP_CLASS.get(clazz);
		if (dataConverter == null) {
			return null;
		}
		return dataConverter.convert(object);
	}
	
	/**
	 * Uses the same lookup as the two-argument form, but null input, an unregistered target or a
	 * null result all give defValue; exceptions thrown by a converter still propagate.
	 */
	public static <T> T convert(Object object, Class<T> clazz, T defValue) {
		if(object == null) {
			return defValue;
		}
		if(clazz.isAssignableFrom(object.getClass())) {
			return (T) object;
		}
		DataConverter<T> dataConverter = DATA_CONVERTER_MAP_CLASS.get(clazz);
		if (dataConverter == null) {
			return defValue;
		}
		T convert = dataConverter.convert(object);
		if(convert == null) {
			return defValue;
		}
		return convert;
	}
	
	/**
	 * Gives null when no converter is registered; the date converters also return null here.
	 */
	public static <T> T defaultValue(Class<T> clazz) {
		DataConverter<T> dataConverter = DATA_CONVERTER_MAP_CLASS.get(clazz);
		if (dataConverter == null) {
			return null;
		}
		return dataConverter.defaultValue();
	}
	
	/**
	 * The #NULL token returns null before the object is read. Read failures on a DynamicObject are
	 * rethrown as KDBizException with the cause's message. Objects that are neither DynamicObject
	 * nor Map, including null, give null. Localised strings are reduced to the current locale's
	 * value.
	 */
	public static Object getValueByProp(Object object, String valueProp) {
		Object result = null;
		if (DefaultFixValuePropEnum.NULL.getValueProp().equals(valueProp)) {
			return null;
		}

		if (object instanceof DynamicObject) {
			try {
				result = ((DynamicObject) object).get(valueProp);
			} catch (Exception e) {
				throw new KDBizException(
						ResManager.loadKDString("获取值异常：{0}", "BaseDataConverter_0", "sit-sitbp-common", e.getMessage()));
			}
		} else if (object instanceof Map) {
			result = ((Map) object).get(valueProp);
		}
		if (result instanceof ILocaleString) {
			result = ((ILocaleString) result).getLocaleValue();
		}

		return result;
	}
	
	/**
	 * Walks a property path one step at a time: (row, "org", "name") reads org from row, then name
	 * from that. A null at any step stays null. A call with exactly one property binds to the
	 * single-String overload instead.
	 */
	public static Object getValueByProp(Object object, String... valueProps) {
		Object result = object;
		for (String valueProp : valueProps) {
			result = getValueByProp(result, valueProp);
		}
		return result;
	}
	
	// 格式为空时返回原始值，否则返回数组，[0]：格式化后的值字符串，[1]：原始值，为空时取该类型的默认值
	public static Object getValueFormFront(Object object, String valueProp, Class clazz, String format) {
		Object result = getValueByProp(object, valueProp);
		if (StringUtils.isEmpty(format)) {
			return result;
		}
		// Worked case: a null value with Integer.class and a pattern goes to formats, where
		// convert(null) is null and IntegerConverter.format returns null, so the result is [null,
		// 0].
		return new Object[] { formats(result, clazz, format), result == null ? defaultValue(clazz) : result };
	}
	
	/**
	 * Looks up only the value's exact class; a subclass falls through to toString, which does
	 * search supertypes.
	 */
	public static String formats(Object value, String format) {
		if (value != null) {
			DataConverter dataConverter = DATA_CONVERTER_MAP_CLASS.get(value.getClass());
			if (dataConverter != null) {
				return dataConverter.format(value, format);
			}
		}
		return toString(value);
	}
	
	/**
	 * The value is passed to the named converter as it is, without calling convert first.
	 */
	public static String formats(Object value, String clazz, String format) {
		DataConverter dataConverter = DATA_CONVERTER_MAP_NAME.get(clazz);
		if (dataConverter == null) {
			return toString(value);
		}
		return dataConverter.format(value, format);
	}
	
	/**
	 * Runs convert(value, clazz) before formatting, so the converter's format receives that result
	 * rather than the raw value.
	 */
	public static String formats(Object value, Class clazz, String format) {
		DataConverter dataConverter = DATA_CONVERTER_MAP_CLASS.get(clazz);
		if (dataConverter == null) {
			return toString(value);
		}
		return dataConverter.format(convert(value, clazz), format);
	}
	
	
	/**
	 * Empty or unknown names default to String.class.
	 */
	public static Class<?> mainClassOf(String dataType) {
		Class<?> result;
		if(!StringUtils.isEmpty(dataType)) {
			result = DATA_TYPE_MAIN_CLASS.get(dataType);
			if(result != null) {
				return result;
			}
		}
		return String.class;
	}
	
	/**
	 * Uses an exact-class lookup; unregistered classes are reported as "STRING".
	 */
	public static String dataTypeOf(Class<?> clazz) {
		DataConverter dataConverter = DATA_CONVERTER_MAP_CLASS.get(clazz);
		if(dataConverter == null) {
			return BaseDataTypeEnum.STRING.name();
		}
		return dataConverter.applyFor().name();
	}

	/**
	 * Both getInstance forms return null for unregistered keys.
	 */
	public static <T> DataConverter<T> getInstance(Class<T> clazz){
		return DATA_CONVERTER_MAP_CLASS.get(clazz);
	}
	
	public static <T> DataConverter<T> getInstance(String clazz){
		return DATA_CONVERTER_MAP_NAME.get(clazz);
	}

}
