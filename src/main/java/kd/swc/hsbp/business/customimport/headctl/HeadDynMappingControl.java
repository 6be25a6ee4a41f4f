/*
 * Keeps the state of a header-to-field mapping control for a custom import: the header column
 * tree, the importable fields keyed by id, and the column-to-field mapping sent to the front end.
 * Two derived maps are built lazily and cached: column key to full column name, and option id to
 * option name. setHeadColumns and setImpFieldMap each drop the matching cache so it is rebuilt.
 * autoMappingHead fills the mapping from a saved template first and then by name, and
 * pushToControl packages headers, options, mapping and the refresh/clear flags for the control.
 */
package kd.swc.hsbp.business.customimport.headctl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.form.control.CustomControl;
import kd.swc.hsbp.business.customimport.model.HeaderNode;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;

public class HeadDynMappingControl implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 表格自定义控件
	 * 当前表格模板的 表头列对象集合
	 */
	private List<HeaderNode> headColumns;

	/**
	 * 当前导入业务实体所有可导入的字段属性集合
	 */
	private Map<Long, BizDataImpField> impFieldMap;

	/**
	 * 表头与字段组合字段的 映射关系
	 * 单选映射表达：
	 * 		1：单值
	 * 			字段单选映射： key = headIndex ，value = ["fieldId"]
	 * 			字段多选映射： key = headIndex ，value = ["fieldId1","fieldId2"]
	 * 		2：组合值
	 * 			值1：字段属性是数据中心的基础资料时：[数据中心字段属性的id]&$&[基础资料的字段属性的id]
	 * 			组合字段单选映射： key = headIndex ，value = ["fieldId1&$&fieldId2"]
	 * 			组合字段多选映射： key = headIndex ，value = ["fieldId1&$&fieldId3","fieldId5&$&fieldId2"]
	 */
	private Map<String, List<String>> headToCombFullIdRel;

	/**
	 * key：headIndex，value - 列表头映射全称 [表头1&$&表头2]
	 */
	private Map<String, String> colFullIndexToFullNameMap;

	/**
	 * key：字段id 组合 label  [fieldId] 或 [fieldId&$&basedataId]
	 */
	private Map<String, String> combFullIdToNameMap;

	/**
	 * 是否刷新
	 */
	private boolean isRefresh;
	/**
	 * 是否清除表头
	 */
	private boolean isClear;


	/**
	 * 导入文件url
	 */
	private String url;

	/**
	 * sheet页
	 */
	private String sheet;

	/**
	 * 表头开始行
	 */
	private String headstartrow;

	/**
	 * 表头行数
	 */
	private String headrownum;

	/**
	 * 保险机构匹配类型
	 */
	private String insuranceMatchType;

	/**
	 * key:sheet页名  value:sheet坐标
	 */
	private Map<String,String> sheetNameToIndexMap;

	public HeadDynMappingControl() {
	}

	/**
	 * Sets isRefresh so the next push redraws, and isClear false so the control keeps its headers;
	 * the derived caches start empty and are built on first use.
	 */
	public HeadDynMappingControl(List<HeaderNode> columnNodes, Map<Long, BizDataImpField> impFieldMap) {
		this.headColumns = columnNodes;
		this.impFieldMap = impFieldMap;
		this.isRefresh = true;
		this.isClear = false;
	}


	/**
	 * 当前表格表头 智能匹配 关联业务实体的 字段属性
	 */
	public void autoMappingHead(){
		// Passing null skips template matching, so columns are matched by name only.
		autoMappingHead(null);
	}

	/**
	 * Each option id goes to at most one column, because every pick is recorded in usedFullIds and
	 * later columns skip it. Columns are visited in header order, so earlier columns win a
	 * contested id. For a single column, template matches take precedence over name matches. The
	 * whole mapping is replaced, and a column with no match gets no entry. With no headers or no
	 * fields the method returns early and leaves any earlier mapping untouched.
	 */
	public void autoMappingHead(Map<String, Set<String>> existColFullNameToCombFullId) {

		if (headColumns == null || headColumns.isEmpty()
				|| impFieldMap == null || impFieldMap.isEmpty()) {
			return;
		}

		Map<String, String> colKeyToFullNameMap = getColFullIndexToFullNameMap(); // colKey → 列全名
		Map<String, String> fullIdToCombNameMap = getCombFullIdToNameMap();       // combFullId → 字段名（leaf）
		// Reverse lookup from option name to id. When two options share a name only one id is
		// kept, whichever the HashMap iteration puts last, so name matching can never reach the
		// other.
		Map<String, String> combNameToFullIdMap = Maps.newHashMapWithExpectedSize(16);
		for (Map.Entry<String, String> entry : fullIdToCombNameMap.entrySet()) {
			combNameToFullIdMap.put(entry.getValue(), entry.getKey());
		}

		Set<String> usedFullIds = new HashSet<>();
		Map<String, List<String>> result = new LinkedHashMap<>();

		for (Map.Entry<String, String> entry : colKeyToFullNameMap.entrySet()) {
			String colKey    = entry.getKey();
			String fullName  = entry.getValue();

			// An empty result also comes back when every template id for this column is gone from
			// the current options or already taken; name matching is then tried.
			List<String> matched = pickFromTemplate(fullName, existColFullNameToCombFullId, fullIdToCombNameMap, usedFullIds);
			if (!matched.isEmpty()) {
				result.put(colKey, matched);
				continue;
			}
			String autoId = pickByName(fullName, combNameToFullIdMap, usedFullIds);
			if (autoId != null) {
				result.put(colKey, Collections.singletonList(autoId));
				// pickByName does not record its pick, so it is recorded here; pickFromTemplate
				// records its own picks.
				usedFullIds.add(autoId);
			}
		}
		headToCombFullIdRel = result;
	}

	/**
	 * 从模板中匹配到对应的字段数据
	 * @param fullName 列名
	 * @param existColFullNameToCombFullId 模板中列对应所有字段的信息
	 * @param fullIdToCombNameMap 字段name对象
	 * @param usedFullIds 已经加入的字段集合
	 * @return 匹配到预期的字段
	 */
	private List<String> pickFromTemplate(String fullName, Map<String, Set<String>> existColFullNameToCombFullId, Map<String, String> fullIdToCombNameMap, Set<String> usedFullIds) {
		// Keeps only template ids that still exist among the current options and are not yet
		// taken. Each kept id is marked as used at once, so it cannot also be picked for a later
		// column.
		if (existColFullNameToCombFullId == null || existColFullNameToCombFullId.isEmpty()) {
			return Collections.emptyList();
		}
		Set<String> fullIds = existColFullNameToCombFullId.get(fullName);
		if (fullIds == null || fullIds.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> validIds = Lists.newArrayListWithExpectedSize(10);
		for (String fullId : fullIds) {
			if (fullId != null
					&& fullIdToCombNameMap.containsKey(fullId)
					&& !usedFullIds.contains(fullId)) {
				validIds.add(fullId);
				usedFullIds.add(fullId);
			}
		}
		return validIds;
	}

	/**
	 * 从结构中按照字段名称获取相关字段
	 * @param fullName 字段名称
	 * @param nameToFullIdMap 结构数据
	 * @param usedFullIds 指定字段集合
	 * @return 字段信息
	 */
	private String pickByName(String fullName, Map<String, String> nameToFullIdMap, Set<String> usedFullIds) {
		// 取叶子名（去掉组名前缀）
		String leafName = fullName;
		// For example, "Salary&$&Base" first tries the leaf "Base", then the joined "SalaryBase";
		// a name without the separator is looked up as-is both times.
		int sepIdx = fullName.lastIndexOf("&$&");
		if (sepIdx >= 0) {
			leafName = fullName.substring(sepIdx + "&$&".length());
		}
		String matchedId = nameToFullIdMap.get(leafName);
		if (matchedId != null && !usedFullIds.contains(matchedId)) {
			return matchedId;
		}
		matchedId = nameToFullIdMap.get(fullName.replace("&$&", ""));
		if (matchedId != null && !usedFullIds.contains(matchedId)) {
			return matchedId;
		}
		return null;
	}


	/**
	 * 清空映射关系
	 *
	 * @param customControl
	 */
	public void clear(CustomControl customControl) {
		// With headers and fields dropped, a later autoMappingHead returns at once until new
		// headers and fields are set.
		this.headColumns = null;
		this.impFieldMap = null;
		this.headToCombFullIdRel = null;
		this.colFullIndexToFullNameMap = null;
		this.combFullIdToNameMap = null;
		this.isRefresh = true;
		// isClear stays true for later pushes until setClear(false) is called.
		this.isClear = true;

		pushToControl(customControl);
	}

	/**
	 * 获取已经映射的字段信息
	 *
	 * @return String类型的id
	 */
	public Set<String> getHasMappedImpFields() {
		Set<String> result = new HashSet<>();
		if (this.headToCombFullIdRel == null
				|| this.headToCombFullIdRel.isEmpty()
				|| this.impFieldMap == null) {
			return result;
		}
		for (List<String> fullIds : this.headToCombFullIdRel.values()) {
			if (fullIds == null) {
				continue;
			}
			for (String fullId : fullIds) {
				if (fullId == null || fullId.isEmpty()) {
					continue;
				}
				// Keeps the text before the first '&', so "12&$&34" gives field id 12: the nested
				// basedata id is ignored and the parent field's importField is reported.
				int sepIdx = fullId.indexOf('&');
				String fieldIdStr = sepIdx >= 0 ? fullId.substring(0, sepIdx) : fullId;
				Long fieldId = BaseDataConverter.convert(fieldIdStr, Long.class, 0L);
				// Ids with no matching field are skipped, and the set drops duplicates when
				// several columns map to the same field.
				BizDataImpField field = this.impFieldMap.get(fieldId);
				if (field != null && field.getImportField() != null) {
					result.add(field.getImportField());
				}
			}
		}
		return result;
	}

	public void pushToControl(CustomControl customControl) {
		// A null control is a no-op, so state changes made without a control are kept for a later
		// push.
		if (customControl == null) {
			return;
		}
		customControl.setData(transToCustomControlData());
	}

	/**
	 * 将控件所需的 data 构建一次，提供给前端使用。
	 *
	 * @return
	 */
	public Map<String, Object> transToCustomControlData() {
		// Options are rebuilt from impFieldMap on every call rather than read from the cached name
		// map. The mapping may be null when nothing has been mapped yet.
		Map<String, Object> data = new HashMap<>();
		// 表头列
		data.put("headColumns", convertHeaderNodesToColumns(this.headColumns));
		// 下拉框
		data.put("colCombItems", cusDataImpFieldToJSONArray(this.impFieldMap));
		// 映射关系
		data.put("headAndCombItemRel", this.headToCombFullIdRel);
		// 清空/刷新标识
		data.put("isRefresh", this.isRefresh);
		data.put("isClear", this.isClear);
		return data;
	}


	/**
	 * HeaderNode → data
	 * 将 HeaderNode 列表转换为表格的 headColumns 格式（JSONArray）。
	 *
	 * @param nodes HeaderNode 列表（树形结构）
	 * @return headColumns 格式的 JSONArray
	 */
	private JSONArray convertHeaderNodesToColumns(List<HeaderNode> nodes) {
		JSONArray columns = new JSONArray();
		if (nodes == null || nodes.isEmpty()) {
			return columns;
		}
		for (HeaderNode node : nodes) {
			columns.add(convertHeaderNodeToColumn(node));
		}
		return columns;
	}

	/**
	 * HeaderNode-单个节点
	 *
	 * @param node
	 * @return
	 */
	private JSONObject convertHeaderNodeToColumn(HeaderNode node) {
		final JSONObject column = new JSONObject();
		column.put("visible", true);
		column.put("dataIndex", node.getKey());
		column.put("headerName", node.getName());
		// Width is 120 per colSpan unit, so colSpan 3 gives 360.
		column.put("width", node.getColSpan() * 120);
		column.put("header", node.getName());
		column.put("colIndex", node.getColIndex());

		// Children are converted recursively, so the JSON keeps the whole header tree and not just
		// the leaves that get mapped.
		final List<HeaderNode> children = node.getChildren();
		if (children != null && !children.isEmpty()) {
			final JSONArray childColumns = new JSONArray();
			for (HeaderNode child : children) {
				childColumns.add(convertHeaderNodeToColumn(child));
			}
			column.put("children", childColumns);
		}
		return column;
	}

	/**
	 * BizDataImpField → data (cols) id-labels 格式 JSONArray
	 * <p>
	 * 每个 BizDataImpField 若有 baseDataMap，则展开为 {fieldId}&$&{basedataId} -> basedataName
	 * 否则直接输出 {fieldId} -> name，保证所有字段类型都能在下拉中被选择。
	 *
	 * @param fieldMap fieldId -> BizDataImpField
	 * @return colCombItems 格式的 JSONArray
	 */
	private JSONArray cusDataImpFieldToJSONArray(Map<Long, BizDataImpField> fieldMap) {
		final JSONArray options = new JSONArray();
		if (fieldMap == null || fieldMap.isEmpty()) {
			return options;
		}
		for (BizDataImpField impField : fieldMap.values()) {
			String fieldId = String.valueOf(impField.getId());
			// Must build ids the same way as getCombFullIdToNameMap, because mapped ids are
			// checked against that map. A flagged field with an empty baseDataMap yields no option
			// at all.
			if (impField.isLoadBasedataId() && impField.getBaseDataMap() != null) {
				for (BizDataImpField baseField : impField.getBaseDataMap().values()) {
					String baseDataId = fieldId + "&$&" + baseField.getId();
					options.add(buildOptionJson(baseDataId, baseField.getNumber(), baseField.getName(), "basedata", impField.getGroup()));
				}
			} else {
				options.add(buildOptionJson(fieldId, impField.getNumber(), impField.getName(), "text", impField.getGroup()));
			}
		}
		return options;
	}

	private JSONObject buildOptionJson(String id, String number, String name, String fieldType, String group) {
		final JSONObject option = new JSONObject();
		option.put("id", id);
		option.put("number", number);
		option.put("name", name);
		option.put("fieldType", fieldType);
		option.put("group",group);
		return option;
	}

	/**
	 * 根据当前表头结构获取 [colKey -> colFullName] 映射，colKey 为 HeaderNode 的 key，colFullName 为 HeaderNode 的全名路径。
	 *
	 * @return key：表头索引 ；value：表头完整名称
	 */
	public Map<String, String> getColFullIndexToFullNameMap() {
		// Cached until setHeadColumns or setColFullIndexToFullNameMap replaces it. The
		// LinkedHashMap keeps header order, and autoMappingHead visits columns in that order.
		if (colFullIndexToFullNameMap != null) {
			return colFullIndexToFullNameMap;
		}
		Map<String, String> map = new LinkedHashMap<>();
		if (headColumns != null) {
			for (HeaderNode node : headColumns) {
				collectColFullName(node, null, map);
			}
		}
		colFullIndexToFullNameMap = map;
		return map;
	}

	/**
	 * 递归收集叶子节点（或空组）的列全名，key 为该 node 自身的 key。
	 * 使用 {@link HeaderNode#getMatchName(String)} 生成全名。
	 *
	 * @param node       当前树节点
	 * @param parentName 父节点名称（顶层节点传 null）
	 * @param map        待填充的 key -> 列全名映射
	 */
	private void collectColFullName(HeaderNode node, String parentName, Map<String, String> map) {
		String fullName = node.getMatchName(parentName);
		// Non-group nodes and groups without children are mapped, and any children of a non-group
		// node are ignored. Children receive this node's plain name, not its full name, as their
		// parent name.
		if (!node.isGroup() || node.getChildren() == null || node.getChildren().isEmpty()) {
			map.put(node.getKey(), fullName);
		} else {
			for (HeaderNode child : node.getChildren()) {
				collectColFullName(child, node.getName(), map);
			}
		}
	}

	/**
	 * key：字段id 组合 label
	 */
	private Map<String, String> getCombFullIdToNameMap() {
		// Cached until setImpFieldMap or setCombFullIdToNameMap replaces it. The empty map
		// returned when there are no fields is not cached, so it is rebuilt on each call.
		if (this.combFullIdToNameMap != null) {
			return this.combFullIdToNameMap;
		}
		Map<String, String> map = new HashMap<>();
		if (this.impFieldMap == null || this.impFieldMap.isEmpty()) {
			return map;
		}
		for (BizDataImpField impField : this.impFieldMap.values()) {
			String fieldId = String.valueOf(impField.getId());
			if (impField.isLoadBasedataId() && impField.getBaseDataMap() != null) {
				for (BizDataImpField baseField : impField.getBaseDataMap().values()) {
					map.put(fieldId + "&$&" + baseField.getId(), baseField.getName());
				}
			} else {
				map.put(fieldId, impField.getName());
			}
		}
		this.combFullIdToNameMap = map;
		return map;
	}


	/* ---------- getter / setter ---------- */

	public List<HeaderNode> getHeadColumns() {
		return headColumns;
	}

	public void setHeadColumns(List<HeaderNode> headColumns) {
		this.headColumns = headColumns;
		// Drops the cached column-name map so it is rebuilt from the new headers; the existing
		// mapping is kept as it is.
		this.colFullIndexToFullNameMap = null;
	}

	public Map<Long, BizDataImpField> getImpFieldMap() {
		return impFieldMap;
	}

	public void setImpFieldMap(Map<Long, BizDataImpField> impFieldMap) {
		this.impFieldMap = impFieldMap;
		// Drops the cached option-name map; the mapping keeps its ids even if they no longer exist
		// among the new fields.
		this.combFullIdToNameMap = null;
	}

	public Map<String, List<String>> getHeadToCombFullIdRel() {
		return headToCombFullIdRel;
	}

	public void setHeadToCombFullIdRel(Map<String, List<String>> headToCombFullIdRel) {
		this.headToCombFullIdRel = headToCombFullIdRel;
	}

	/**
	 * getColFullIndexToFullNameMap uses a non-null value from here as-is and does not rebuild it
	 * from the headers.
	 */
	public void setColFullIndexToFullNameMap(Map<String, String> colFullIndexToFullNameMap) {
		this.colFullIndexToFullNameMap = colFullIndexToFullNameMap;
	}

	public void setCombFullIdToNameMap(Map<String, String> combFullIdToNameMap) {
		this.combFullIdToNameMap = combFullIdToNameMap;
	}

	public boolean isRefresh() {
		return isRefresh;
	}

	public void setRefresh(boolean refresh) {
		isRefresh = refresh;
	}

	public boolean isClear() {
		return isClear;
	}

	public void setClear(boolean clear) {
		isClear = clear;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Stores the given local file path as the url.
	 */
	public void setUrl(String localFilePath) {
		this.url = localFilePath;
	}

	public String getSheet() {
		return sheet;
	}

	public void setSheet(String sheet) {
		this.sheet = sheet;
	}

	public String getHeadstartrow() {
		return headstartrow;
	}

	public void setHeadstartrow(String headstartrow) {
		this.headstartrow = headstartrow;
	}

	public String getHeadrownum() {
		return headrownum;
	}

	public void setHeadrownum(String headrownum) {
		this.headrownum = headrownum;
	}

	public String getInsuranceMatchType() {
		return insuranceMatchType;
	}

	public void setInsuranceMatchType(String insuranceMatchType) {
		this.insuranceMatchType = insuranceMatchType;
	}

	public Map<String, String> getSheetNameToIndexMap() {
		return sheetNameToIndexMap;
	}

	public void setSheetNameToIndexMap(Map<String, String> sheetNameToIndexMap) {
		this.sheetNameToIndexMap = sheetNameToIndexMap;
	}



	@Override
	public String toString() {
		// Calling toString builds and caches the two derived maps if they are not yet present.
		return "HeadDynMappingControl{" +
				"colFullIndexToFullNameMap=" + getColFullIndexToFullNameMap() +
				", combFullIdToNameMap=" + getCombFullIdToNameMap() +
				", headToCombFullIdRel=" + this.headToCombFullIdRel +
				'}';
	}
}
