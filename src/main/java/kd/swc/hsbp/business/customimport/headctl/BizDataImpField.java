/*
 * Holds one importable field of a business entity as a serializable bean of plain getters and
 * setters with no logic of its own. HeadDynMappingControl keeps these keyed by id, turns each into
 * dropdown options, and reads importField back to report which fields a header mapping uses. A
 * field flagged to load a basedata id that also has a non-null baseDataMap is offered only through
 * its nested entries, each as parentId&$&nestedId, and never by itself.
 */
package kd.swc.hsbp.business.customimport.headctl;

import java.io.Serializable;
import java.util.Map;

/**
 * Must stay serializable, with serializable contents, because HeadDynMappingControl holds a map of
 * these and is itself Serializable.
 */
public class BizDataImpField implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 字段实体的id
	 */
    private Long id;
    /**
     * 字段的number
     */
    private String number;
    /**
     * 字段的中文名
     */
    private String name;
    /**
	 * 所属的实体的number
	 */
    private String importEntity;
    /**
     * 字段的number
     */
    private String importField;
    /**
     * 字段是否必填
     */
    private boolean isMust;
    /**
	 * 所属的实体对象的number（包含分录）
	 */
    private String entityObject;
    /**
     * 所属实体的number ： 揭示其所属的业务实体
     */
    private String entityName;
    /**
	 * 所属字段的number （分录）
	 */
    private String importProp;
    /**
     * 是否为基础数据id
     */
    private boolean isLoadBasedataId;
    /**
     * 基础资料对象 属性
     */
    private Map<Long, BizDataImpField> baseDataMap;
    /**
	 * 横向长文编码类型的属性
	 */
    private String horizonLongType;
    /**
	 * 分录编号
	 */
    private String entryKey;
    /**
	 * 字段位置
	 */
    private int index;
    /**
	 * 是否可用
	 */
    private boolean enable;

    /**
     * 字段分组
     */
    private String group;


    /**
     * The id becomes the option id in HeadDynMappingControl through String.valueOf, so a null id
     * yields the text "null" there rather than failing.
     */
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImportEntity() {
        return this.importEntity;
    }

    public void setImportEntity(String importEntity) {
        this.importEntity = importEntity;
    }

    public String getImportField() {
        return this.importField;
    }

    public void setImportField(String importField) {
        this.importField = importField;
    }

    /**
     * The accessor pair is isMust/setMust for the field isMust, so bean tooling that derives
     * property names sees a property called must.
     */
    public boolean isMust() {
        return this.isMust;
    }

    public void setMust(boolean must) {
        this.isMust = must;
    }

    public String getEntityObject() {
        return this.entityObject;
    }

    public void setEntityObject(String entityObject) {
        this.entityObject = entityObject;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getImportProp() {
        return this.importProp;
    }

    public void setImportProp(String importProp) {
        this.importProp = importProp;
    }

    /**
     * HeadDynMappingControl expands the field into its nested entries only when this is true and
     * baseDataMap is non-null; in every other case the field itself becomes one text option.
     */
    public boolean isLoadBasedataId() {
        return this.isLoadBasedataId;
    }

    public void setLoadBasedataId(boolean loadBasedataId) {
        this.isLoadBasedataId = loadBasedataId;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes this field's options. The
     * option ids are built from the nested fields' own ids and names, not from the map keys.
     */
    public Map<Long, BizDataImpField> getBaseDataMap() {
        return this.baseDataMap;
    }

    public void setBaseDataMap(Map<Long, BizDataImpField> baseDataMap) {
        this.baseDataMap = baseDataMap;
    }

    public String getHorizonLongType() {
        return this.horizonLongType;
    }

    public void setHorizonLongType(String horizonLongType) {
        this.horizonLongType = horizonLongType;
    }

    public String getEntryKey() {
        return this.entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The group is copied onto every option built from this field, including each nested basedata
     * option.
     */
    public String getGroup() {return this.group;}

    public void setGroup(String group) {this.group = group;}
}
