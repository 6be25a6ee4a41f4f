/*
 * Builds the field-mapping metadata cache for an import target entity, keyed by mapping id.
 * loadFieldMetaCache loads the hsbs_bizdataimpfield rows and turns each one into a FieldMetaDto.
 * Rows flagged isloadbasedataid are expanded into one extra DTO per basedata record, plus an
 * optional derived DTO. After that, resolveFieldTypes visits every cached entry, expanded ones
 * included, and fills in type, alias, existence and basedata-control flags from the target
 * entity's runtime metadata. Because expansion runs first, it relies only on the entityobject
 * configured on the row.
 */
package kd.swc.hsbp.business.customimport;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsbp.business.customimport.model.FieldMetaDto;
import kd.swc.hsbp.business.customimport.model.FieldTypeEnum;
import kd.swc.hsbp.common.util.QFilterJsonUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 字段映射缓存加载与元数据解析工具类
 * <p>负责从 {@code hsbs_bizdataimpfield} 加载字段元数据，
 * 并通过 BOS 元数据回填字段类型、可用性、基础资料控制信息等标记。</p>
 * <p>同时支持基础资料字段按每条基础资料记录展开为扩展字段（FieldMetaDto），
 * 以便用于后续字段-值匹配和值的数据填充。</p>
 */
public class FieldMetaCacheHelper {
    private static final Log log = LogFactory.getLog(FieldMetaCacheHelper.class);

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private FieldMetaCacheHelper() {
    }

    /**
     * 加载字段映射配置缓存
     * <p>根据导入配置的 targetEntity 从 {@code hsbs_bizdataimpfield} 加载字段映射数据。
     * 依据 matchType 过滤 horizonlongtype，并通过实体元数据解析字段类型、
     * 别名、基础资料控制信息。</p>
     *
     * @param targetEntity 目标实体编码，为空返回空缓存
     * @param matchType    匹配方式（1 排除 horizonlongtype=2，2 排除 horizonlongtype=1）
     * @return 字段映射缓存，key 为字段映射单据体ID（hsbs_bizdataimpfield.id），
     * value 为字段映射单据体中一条元数据信息
     */
    public static Map<String, FieldMetaDto> loadFieldMetaCache(String targetEntity, String matchType) {
        // A blank target returns an empty map before any query or metadata access.
        if (SWCStringUtils.isEmpty(targetEntity)) {
            return new HashMap<>(0);
        }

        // 查询字段映射配置缓存
        QFilter importTypeFilter = new QFilter("importentity", "=", targetEntity);
        String excludeType = null;
        // Comparing from the literal keeps a null matchType safe; any value other than "1" or "2"
        // applies no horizonlongtype filter.
        if ("1".equals(matchType)) {
            excludeType = "2";
        } else if ("2".equals(matchType)) {
            excludeType = "1";
        }

        QFilter[] filters;
        if (excludeType != null) {
            QFilter horizonFilter = new QFilter("horizonlongtype", "!=", excludeType);
            filters = new QFilter[]{importTypeFilter, horizonFilter};
        } else {
            filters = new QFilter[]{importTypeFilter};
        }

        // isloadbasedataid is read straight from these rows below, so it must stay in the select
        // list.
        DynamicObject[] fieldMetas = BusinessDataServiceHelper.load(
                "hsbs_bizdataimpfield",
                "id,number,name,importentity.number,reffield,storerule,importentity.name,isloadbasedataid,importfield,entityobject,importprop,index,entrykey,importentity,enable,ismust",
                filters);

        // 将字段映射配置转换为 Map 结构
        Map<String, FieldMetaDto> fieldMetaCache = new HashMap<>(fieldMetas.length);

        for (DynamicObject fieldMeta : fieldMetas) {
            FieldMetaDto dto = FieldMetaDto.fromDynamicObject(fieldMeta);
            // An id that repeats replaces the earlier entry; expanded ids contain the separator
            // and so form a separate key space.
            fieldMetaCache.put(dto.getId(), dto);

            // 检查 isLoadBasedataId 字段
            boolean isLoadBasedataId = fieldMeta.getBoolean("isloadbasedataid");
            // At this point resolveBaseEntityId has not run, so a row whose basedata entity is
            // known only from metadata is not expanded.
            if (isLoadBasedataId) {
                // 如果需要加载ID，将会加载所有符合条件的基础资料到缓存
                expandBasedataFieldMeta(dto, fieldMetaCache);
            }
        }

        // 通过实体元数据解析字段类型，回填到 DTO 中
        resolveFieldTypes(fieldMetaCache, targetEntity);

        log.info("BizDataImport#FieldMetaCacheHelper#loadFieldMetaCache: 加载字段映射配置完成，targetEntity={}，数量={}", targetEntity, fieldMetaCache.size());
        return fieldMetaCache;
    }

    /**
     * 从实体元数据中解析字段类型，回填到 FieldMetaDto
     * <p>主实体字段直接从 MainEntityType 取；
     * 分录字段需先获取 EntryProp，再从动态集合内的实体类型中取。</p>
     * <p>同时回填基础资料控制信息（isBaseDataCtrl、orgProp），
     * 用于后续组织查看权限/使用权限筛选。</p>
     *
     * @param fieldMetaCache 字段映射缓存
     * @param targetEntity   目标实体编码
     */
    private static void resolveFieldTypes(Map<String, FieldMetaDto> fieldMetaCache,
                                           String targetEntity) {
        // When the entity has no metadata, every DTO keeps the fieldtype it got from its row or
        // from expansion, and metaPropertyExists stays untouched.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(targetEntity);
        if (mainEntityType == null) {
            log.warn("resolveFieldTypes: 无法获取目标实体元数据，targetEntity={}", targetEntity);
            return;
        }

        // 缓存 EntryProp 对应的 DynamicObjectType，避免重复获取
        Map<String, DynamicObjectType> entryEntityTypeCache = new HashMap<>();

        for (FieldMetaDto dto : fieldMetaCache.values()) {
            // 未配置导入字段时按文本处理
            String importfield = dto.getImportfield();
            // A blank importfield means there is no metadata lookup; the field is typed as TEXT
            // and its other flags stay as loaded.
            if (importfield == null || importfield.isEmpty()) {
                dto.setFieldtype(FieldTypeEnum.TEXT.getCode());
                continue;
            }

            String entryKey = dto.getEntrykey();
            // Expanded DTOs share the parent's importfield and entry key, so they resolve to the
            // same property and receive the same type and alias.
            IDataEntityProperty property = resolveProperty(mainEntityType, entryKey, importfield, entryEntityTypeCache);

            if (property != null) {
                FieldTypeEnum fieldType = FieldTypeEnum.resolveFromProperty(property);
                dto.setFieldtype(fieldType.getCode());
                dto.setMetaPropertyExists(true);
                dto.setAlias(property.getAlias());

                // 基础资料类型回填控制信息
                if (fieldType.isBaseData()) {
                    // 未指定基础资料ID时，从属性中解析基础资料实体编码
                    if (dto.getBasedataid() == null || dto.getBasedataid() <= 0) {
                        // Runs only when basedataid is missing or not positive, so expanded DTOs,
                        // which carry a record id, keep the entity set during expansion.
                        resolveBaseEntityId(property, dto);
                    }
                    // Must follow resolveBaseEntityId because it reads the entityobject that call
                    // may have just set.
                    resolveBaseDataCtrlInfo(property, dto);
                }
            } else {
                dto.setMetaPropertyExists(false);
                dto.setAlias(null);
                // 元数据中不存在，但如果配置了基础资料实体，仍标记为基础资料类型以走提示分支
                if ((dto.getBasedataid() != null && dto.getBasedataid() > 0)
                        || SWCStringUtils.isNotEmpty(dto.getEntityobject())) {
                    // Either a positive basedataid or a configured entityobject is enough to type
                    // the field as BASEDATA; otherwise it becomes TEXT.
                    dto.setFieldtype(FieldTypeEnum.BASEDATA.getCode());
                } else {
                    dto.setFieldtype(FieldTypeEnum.TEXT.getCode());
                }
            }
        }
    }

    /**
     * 从实体元数据中解析指定字段的属性对象
     * <p>主实体字段直接从 MainEntityType 取；分录字段需先获取 EntryProp 再取动态集合内的类型。</p>
     *
     * @param mainEntityType     主实体元数据对象
     * @param entryKey           分录键（非空时为分录字段）
     * @param importfield        字段编码
     * @param entryEntityTypeCache 分录动态类型缓存
     * @return 字段属性对象，未找到返回 null
     */
    private static IDataEntityProperty resolveProperty(MainEntityType mainEntityType,
                                                       String entryKey,
                                                       String importfield,
                                                       Map<String, DynamicObjectType> entryEntityTypeCache) {
        // An entry key that is null, empty or only whitespace means a main-entity field.
        if (entryKey == null || entryKey.trim().isEmpty()) {
            // 主实体字段
            return mainEntityType.getProperty(importfield);
        }
        // 分录字段：先获取 EntryProp，再从其动态集合类型中取内部字段
        DynamicObjectType entryEntityType = entryEntityTypeCache.computeIfAbsent(entryKey, k -> {
            IDataEntityProperty entryProp = mainEntityType.getProperty(k);
            // A key that is missing or not an EntryProp gives null, so every field under that key
            // stays unresolved.
            if (entryProp instanceof EntryProp) {
                return ((EntryProp) entryProp).getDynamicCollectionItemPropertyType();
            }
            return null;
        });
        if (entryEntityType != null) {
            return entryEntityType.getProperty(importfield);
        }
        return null;
    }

    /**
     * 从 MulBasedataProp / BasedataProp 中解析 baseEntityId 设置到 dto
     *
     * @param property 字段属性对象
     * @param dto      字段元数据 DTO
     */
    private static void resolveBaseEntityId(IDataEntityProperty property, FieldMetaDto dto) {
        // An empty or null base entity id leaves any existing entityobject unchanged.
        if (property instanceof MulBasedataProp) {
            String baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
            if (baseEntityId != null && !baseEntityId.isEmpty()) {
                dto.setEntityobject(baseEntityId);
            }
        } else if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp) property).getBaseEntityId();
            if (baseEntityId != null && !baseEntityId.isEmpty()) {
                dto.setEntityobject(baseEntityId);
            }
        }
    }

    /**
     * 解析字段的基础资料控制信息
     * <p>从已解析的 baseEntityId 查询基础资料是否受控，
     * 从属性对象判断字段自身是否为 BU 字段，从 IBasedataField 获取组织字段引用。</p>
     *
     * @param property 字段属性对象
     * @param dto      字段元数据 DTO，需已回填 entityobject
     */
    private static void resolveBaseDataCtrlInfo(IDataEntityProperty property,
                                                 FieldMetaDto dto) {
        String baseEntityId = dto.getEntityobject();
        // Without a basedata entity, the control flags and orgProp keep whatever values they
        // already had.
        if (baseEntityId == null || baseEntityId.isEmpty()) {
            return;
        }
        // 判断基础资料是否受控
        Boolean isCtrl = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
        // A null result from checkBaseDataCtrl counts as not controlled.
        dto.setBaseDataCtrl(Boolean.TRUE.equals(isCtrl));

        // 判断字段自身是否为 BU 字段（即组织字段本身）
        dto.setBuField(property instanceof OrgProp);

        // 获取关联的组织字段
        if (property instanceof IBasedataField) {
            // Only IBasedataField properties set orgProp, and the value may itself be null.
            String orgProp = ((IBasedataField) property).getOrgProp();
            dto.setOrgProp(orgProp);
        }
    }

    /**
     * 当字段为基础资料（isLoadBasedataId=true）时，展开字段映射配置数据
     * <p>按 storerule 过滤加载该基础资料实体的 id/number/name 数据，
     * 并为每条基础资料记录创建一条扩展字段，id 为 {父ID}&$&{基础资料ID}，
     * 编码为 {导入字段}&$&{基础资料编码}，名称取基础资料名称（无则取编码）。</p>
     * <p>若配置了 {@code reffield}（衍生属性字段），还会为每条基础资料额外创建一条
     * 衍生字段，id 为 {父ID}&$&{基础资料ID}&$&{reffield}。</p>
     *
     * @param parentDto     原始字段映射DTO
     * @param fieldMetaCache 字段映射缓存，展开后的字段映射将直接添加到此缓存中
     */
    private static void expandBasedataFieldMeta(FieldMetaDto parentDto,
                                                 Map<String, FieldMetaDto> fieldMetaCache) {
        String entityObject = parentDto.getEntityobject();
        if (entityObject == null || entityObject.isEmpty()) {
            return;
        }

        // 1. 获取基础资料实体支持的字段（id/number/name）
        Set<String> availableFields = resolveBasedataAvailableFields(entityObject);
        String selectFields = String.join(",", availableFields);

        // 2. 解析过滤条件（storerule JSON -> QFilter[]）
        String storerule = parentDto.getStorerule();
        QFilter[] storeFilters = null;
        if (storerule != null && !storerule.trim().isEmpty()) {
            // A blank storerule leaves the filters null, so every record of the basedata entity is
            // loaded.
            storeFilters = QFilterJsonUtils.fromJsonArray(storerule);
        }

        // 3. 加载基础资料列表数据
        DynamicObject[] basedataList = BusinessDataServiceHelper.load(entityObject, selectFields, storeFilters);
        // No records means no expansion; the parent DTO remains in the cache alone.
        if (basedataList == null || basedataList.length == 0) {
            return;
        }

        // 取出需要复用的常量值
        String parentId = parentDto.getId();
        String importfield = parentDto.getImportfield();
        String reffield = parentDto.getReffield();
        // Example: parentId "100", record 5 and reffield "x" give the ids "100&$&5" and
        // "100&$&5&$&x".
        String separator = "&$&";

        for (DynamicObject bd : basedataList) {
            long bdId = bd.getLong("id");
            String bdNumber = availableFields.contains("number") ? bd.getString("number") : null;
            // The name falls back to the number when absent, and it is null when the entity has
            // neither.
            String bdName = availableFields.contains("name") ? bd.getString("name") : null;

            // a) 创建基础资料扩展字段
            FieldMetaDto extDto = new FieldMetaDto();
            extDto.setId(parentId + separator + bdId);
            extDto.setBasedataid(bdId);
            extDto.setNumber(importfield + separator + bdNumber);
            extDto.setName(bdName != null ? bdName : bdNumber);
            extDto.setImportfield(importfield);
            // Expanded entries are never mandatory and always enabled, whatever the parent row
            // says.
            extDto.setMustInput(false);
            // The parent's type here comes only from its row, because resolveFieldTypes later
            // revisits this entry and sets fieldtype again.
            extDto.setFieldtype(parentDto.getFieldtype());  // 沿用父字段类型
            extDto.setEnable(true);
            extDto.setEntityobject(entityObject);
            extDto.setEntrykey(parentDto.getEntrykey());
            extDto.setImportentity(parentDto.getImportentity());
            extDto.setIndex(parentDto.getIndex());
            extDto.setReffield(reffield);
            extDto.setStorerule(storerule);

            // Entries are added while looping over the loaded array rather than the map, so the
            // map can grow safely during the outer loop.
            fieldMetaCache.put(extDto.getId(), extDto);

            // b) 若配置了 reffield，额外创建衍生字段
            if (reffield != null && !reffield.isEmpty()) {
                FieldMetaDto derivedDto = new FieldMetaDto();
                // The derived entry resolves its type through reffield as importfield, under the
                // parent's entry key.
                derivedDto.setId(parentId + separator + bdId + separator + reffield);
                derivedDto.setImportfield(reffield);
                derivedDto.setFieldtype("basedata");
                derivedDto.setBasedataid(bdId);
                derivedDto.setEntrykey(parentDto.getEntrykey());
                derivedDto.setImportentity(parentDto.getImportentity());
                derivedDto.setEntityobject(entityObject);
                derivedDto.setEnable(true);
                derivedDto.setMustInput(false);
                // Marks the entry as derived from the record, unlike the extension entry created
                // above.
                derivedDto.setDerived(true);
                fieldMetaCache.put(derivedDto.getId(), derivedDto);
            }
        }

        log.info("expandBasedataFieldMeta: 字段 {} 展开基础资料 {} 条，entityObject={}",
                parentId, basedataList.length, entityObject);
    }

    /**
     * 获取基础资料实体支持的字段集合（id/number/name）
     * <p>通过运行态实体元数据判断 number/name 字段是否存在。</p>
     *
     * @param entityObject 基础资料实体编码
     * @return 基础资料实体支持的字段集合
     */
    private static Set<String> resolveBasedataAvailableFields(String entityObject) {
        // Insertion order is kept, so the select list always starts with id, then number, then
        // name.
        Set<String> fields = new LinkedHashSet<>();
        // id 基本必须存在，不通过元数据判断
        fields.add("id");
        try {
            // 获取运行态的实体元数据，判断 number/name 字段是否在实体中
            String metaId = MetadataDao.getIdByNumber(entityObject, MetaCategory.Form);
            if (metaId != null && !metaId.isEmpty()) {
                EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(metaId, MetaCategory.Entity);
                if (meta != null) {
                    if ((meta.getFieldByKey("number")) != null) {
                        fields.add("number");
                    }
                    if ((meta.getFieldByKey("name")) != null) {
                        fields.add("name");
                    }
                }
            }
        } catch (Exception e) {
            log.error("resolveBasedataAvailableFields: 加载实体元数据失败，entityObject={}", entityObject, e);
            // Any metadata failure is logged and rethrown as a business exception with an empty
            // code, which aborts the whole cache load.
            throw new KDBizException(e,
                    new ErrorCode("", e.getMessage()));
        }
        return fields;
    }
}
