/*
 * Maps platform entity property classes to a short code and to the processor type used for their
 * values. resolveFromProperty first compares the property's exact class name, then falls back to
 * the first constant whose class the property's class can be assigned to, and otherwise returns
 * TEXT. getByClassName matches exact names only and returns null on a miss, while fromCode falls
 * back to TEXT.
 */
package kd.swc.hsbp.business.customimport.model;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public enum FieldTypeEnum {
    
    /**
     * Declaration order matters, because the subclass pass in resolveFromProperty and the loop in
     * fromCode both return the first hit. If one listed class extends another, the subtype must
     * stay above its supertype. MUL_BASEDATA uses the same basedata processor type as BASEDATA.
     */
    MUL_BASEDATA("kd.bos.entity.property.MulBasedataProp", "mulbasedata", "basedata"),
    BASEDATA("kd.bos.entity.property.BasedataProp", "basedata", "basedata"),
    BIG_INT("kd.bos.entity.property.BigIntProp", "bigint", "bigint"),
    INTEGER("kd.bos.entity.property.IntegerProp", "integer", "integer"),
    DECIMAL("kd.bos.entity.property.DecimalProp", "decimal", "decimal"),
    BOOLEAN("kd.bos.entity.property.BooleanProp", "boolean", "boolean"),
    MUL_COMBO("kd.bos.entity.property.MulComboProp", "mulcombo", "mulcombo"),
    COMBO("kd.bos.entity.property.ComboProp", "combo", "combo"),
    DATE("kd.bos.entity.property.DateProp", "date", "date"),
    /**
     * DATE_TIME has the same code, date, as DATE, so fromCode("date") always returns DATE and
     * never DATE_TIME.
     */
    DATE_TIME("kd.bos.entity.property.DateTimeProp", "date", "date"),
    TEXT("kd.bos.entity.property.TextProp", "text", "text");
    
    private final String className;
    private final String code;
    private final String processorType;
    
    /**
     * 构造函数
     */
    FieldTypeEnum(String className, String code, String processorType) {
        this.className = className;
        this.code = code;
        this.processorType = processorType;
    }
    
    // Getters
    public String getClassName() {
        return className;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getProcessorType() {
        return processorType;
    }
    
    /**
     * 根据 IDataEntityProperty 类型推断字段类型
     * 使用精确类名匹配，避免继承关系导致的误判
     */
    public static FieldTypeEnum resolveFromProperty(IDataEntityProperty property) {
        // A null property gives TEXT without any inspection.
        if (property == null) {
            return TEXT;
        }
        
        // 首先尝试精确匹配类名
        String propClassName = property.getClass().getName();
        
        for (FieldTypeEnum type : values()) {
            if (propClassName.equals(type.className)) {
                return type;
            }
        }
        
        // 如果精确匹配失败，按枚举顺序尝试子类匹配
        for (FieldTypeEnum type : values()) {
            try {
                // Each listed class is loaded by name on every call that reaches this pass, and a
                // class that cannot be found is skipped.
                Class<?> targetClass = Class.forName(type.className);
                if (targetClass.isAssignableFrom(property.getClass())) {
                    return type;
                }
            } catch (ClassNotFoundException ignored) {
                // 类不存在，继续下一个
            }
        }
        
        // 默认返回文本类型
        return TEXT;
    }
    
    /**
     * 根据字符串类名获取枚举
     */
    public static FieldTypeEnum getByClassName(String className) {
        if (className == null) {
            return null;
        }
        
        for (FieldTypeEnum type : values()) {
            if (type.className.equals(className)) {
                return type;
            }
        }
        
        return null;
    }
    
    /**
     * 根据 code 获取枚举
     */
    public static FieldTypeEnum fromCode(String code) {
        // Null, empty and unknown codes all give TEXT, so a caller cannot tell a miss from a real
        // text field.
        if (code == null || code.isEmpty()) {
            return TEXT;
        }
        
        for (FieldTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        
        return TEXT;
    }
    
    /**
     * 判断是否为基础资料类型
     */
    public boolean isBaseData() {
        return this == BASEDATA || this == MUL_BASEDATA;
    }
    
    /**
     * 判断是否为数字类型
     */
    public boolean isNumeric() {
        return this == BIG_INT || this == INTEGER || this == DECIMAL;
    }
    
    /**
     * 判断是否为枚举类型
     */
    public boolean isCombo() {
        return this == COMBO || this == MUL_COMBO;
    }
}
