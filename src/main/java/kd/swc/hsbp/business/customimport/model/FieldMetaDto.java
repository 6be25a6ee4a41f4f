/*
 * Carries the metadata of one import field, mostly copied from a platform DynamicObject by
 * fromDynamicObject, plus flags that callers fill in afterwards through setters. fromDynamicObject
 * leaves fieldtype, basedataid, derived, metaPropertyExists, alias, baseDataCtrl, orgProp and
 * buField at their defaults. Whoever resolves those must set them before isRealField, isDerived or
 * the other flags are relied on.
 */
package kd.swc.hsbp.business.customimport.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 字段元数据传输对象
 */
public class FieldMetaDto {
    
    private String id;
    private String number;
    private String name;
    private String importfield;  // 导入字段标识
    private String fieldtype;    // 字段类型
    private String entityobject; // 实体标识
    /**
     * basedataid starts at 0 rather than null, and fromDynamicObject never sets it, so callers see
     * 0 until setBasedataid is used.
     */
    private Long basedataid = 0L;  // 基础资料id
    private String importprop;   // 导入属性
    private Integer index;       // 顺序号
    private String entrykey;     // 分录标识
    private String importentity; // 导入实体标识
    /**
     * mustInput and enable are boxed. fromDynamicObject fills them from getBoolean, but a setter
     * may store null, and unboxing a null result throws a NullPointerException.
     */
    private Boolean mustInput;  // 是否必填项
    private Boolean enable;      // 是否启用
    private String reffield;
    private String storerule;
    /**
     * derived may be null. isDerived reads null as false, while getDerived returns the value
     * exactly as stored.
     */
    private Boolean derived;

    //是否根据 importProp 找到元数据中的属性
    private boolean metaPropertyExists;
    // 字段映射别名
    private String alias;
    // 是否基础资料控制强管控
    private boolean baseDataCtrl;

    // 基础资料控制强管控设置后，第一层组织字段
    private String orgProp;

    private boolean buField;
    
    // Getters and Setters
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getImportfield() { return importfield; }
    public void setImportfield(String importfield) { this.importfield = importfield; }
    
    public String getFieldtype() { return fieldtype; }
    public void setFieldtype(String fieldtype) { this.fieldtype = fieldtype; }
    
    public String getEntityobject() { return entityobject; }
    public void setEntityobject(String entityobject) { this.entityobject = entityobject; }
    
    public Long getBasedataid() { return basedataid; }
    public void setBasedataid(Long basedataid) { this.basedataid = basedataid; }
    
    public String getImportprop() { return importprop; }
    public void setImportprop(String importprop) { this.importprop = importprop; }
    
    public Integer getIndex() { return index; }
    public void setIndex(Integer index) { this.index = index; }
    
    public String getEntrykey() { return entrykey; }
    public void setEntrykey(String entrykey) { this.entrykey = entrykey; }
    
    public String getImportentity() { return importentity; }
    public void setImportentity(String importentity) { this.importentity = importentity; }
    
    public Boolean getEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = enable; }

    public Boolean getMustInput() { return mustInput; }
    public void setMustInput(Boolean mustInput) { this.mustInput = mustInput; }
    public String getReffield() {
        return reffield;
    }

    public void setReffield(String reffield) {
        this.reffield = reffield;
    }

    public String getStorerule() {
        return storerule;
    }

    public void setStorerule(String storerule) {
        this.storerule = storerule;
    }

    public Boolean getDerived() {
        return derived;
    }

    public void setDerived(Boolean derived) {
        this.derived = derived;
    }

    public boolean isDerived() {
        return Boolean.TRUE.equals(this.derived);
    }

    public boolean isMetaPropertyExists() {
        return metaPropertyExists;
    }

    public void setMetaPropertyExists(boolean metaPropertyExists) {
        this.metaPropertyExists = metaPropertyExists;
    }

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }

    /**
     * Returns true only when the importProp lookup succeeded and a non-empty alias is set. For
     * example, metaPropertyExists true with a null alias gives false, and an alias with
     * metaPropertyExists false also gives false.
     */
    public boolean isRealField() {
        return this.metaPropertyExists && this.alias != null && !this.alias.isEmpty();
    }

    public boolean isBaseDataCtrl() {
        return baseDataCtrl;
    }

    public void setBaseDataCtrl(boolean baseDataCtrl) {
        this.baseDataCtrl = baseDataCtrl;
    }

    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    public boolean isBuField() {
        return buField;
    }

    public void setBuField(boolean buField) {
        this.buField = buField;
    }

    /**
     * 从 DynamicObject 构建
     */
    public static FieldMetaDto fromDynamicObject(DynamicObject dy) {
        // Each call builds a new instance, and dy must not be null because every following line
        // reads from it.
        FieldMetaDto dto = new FieldMetaDto();
        // The numeric id becomes its decimal string, so id 1024 is stored as "1024".
        dto.setId(String.valueOf(dy.getLong("id")));
        dto.setNumber(dy.getString("number"));
        dto.setName(dy.getString("name"));
        dto.setImportfield(dy.getString("importfield"));
        // Dotted paths read the number of the referenced entity rather than its id, here and for
        // importentity.
        dto.setEntityobject(dy.getString("entityobject.number"));
        dto.setImportprop(dy.getString("importprop"));
        // getInt returns a primitive, which is boxed into the Integer index.
        dto.setIndex(dy.getInt("index"));
        dto.setEntrykey(dy.getString("entrykey"));
        dto.setImportentity(dy.getString("importentity.number"));
        dto.setEnable(dy.getBoolean("enable"));
        // The source column for mustInput is named ismust, not mustInput.
        dto.setMustInput(dy.getBoolean("ismust"));
        dto.setReffield(dy.getString("reffield"));
        dto.setStorerule(dy.getString("storerule"));
        return dto;
    }
}
