/*
 * Copies the physical table structure of an entity from its source database route to a target
 * route. The table names come from runtime entity metadata: the main table, its "_l" and "_r3"
 * companions, its split tables, its entry tables and its multi-basedata tables. For each name that
 * exists at the source, the code creates the target table with its primary key, indexes and column
 * comments when the target table is absent. It then adds any columns and indexes the target lacks.
 * Routes come from entity metadata or from the fixed "swc"/"hr" keys, and isSameDB compares two
 * routes by the sharing id of their first writable DB config.
 */
package kd.swc.hsbp.business.servicehelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.CreateIndexSqlInfo;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.PkInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 归档类——创建表
 *
 */
public class SWCTableManageHelper {

	private static final Log log = LogFactory.getLog(SWCTableManageHelper.class);

	public static DBRoute getObjectiveRoute() {
		DBRoute route = new DBRoute("swc");
		return route;
	}

	public static DBRoute getOriginRoute() {
		DBRoute route = new DBRoute("hr");
		return route;
	}

	/**
	 * 判断两个route是否同一sharingId
	 * 
	 * @param dbRoute1
	 * @param dbRoute2
	 * @return
	 */
	public static boolean isSameDB(DBRoute dbRoute1, DBRoute dbRoute2) {
		// Each lookup throws KDBizException when its route has no writable config, so false means
		// both ids were resolved and differ.
		return StringUtils.equals(getSharingId(dbRoute1), getSharingId(dbRoute2));
	}

	/**
	 * 获取 sharingId
	 * 
	 * @param dbRoute
	 * @return
	 */
	private static String getSharingId(DBRoute dbRoute) {

		// Fetches the configs for the current tenant, account and route key, and keeps the first
		// one that is not read-only, so the sharing id always comes from a writable database.
		DBConfig dbConfig = DBExtensionsRegister
				.getDBConfigs(RequestContext.get().getTenantId(), dbRoute.getRouteKey(),
						RequestContext.get().getAccountId(), true)
				.stream().filter(conf -> !conf.isReadOnly()).findFirst().orElse(null);

		if (dbConfig == null) {
			throw new KDBizException("get DB config error");
		}

		String sharingId = dbConfig.getSharingId();

		return sharingId;

	}

	public static List<String> getTableNames(String entityName) {
		// The entity number is first resolved to a metadata id. Example: main table t_a with split
		// suffix "x" and one entry table t_b gives t_a, t_a_l, t_a_r3, t_a_x, t_b and t_b_l, plus
		// any multi-basedata tables. Names are not checked for existence or deduplicated here.
		EntityMetadata entMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(entityName, MetaCategory.Entity),
				MetaCategory.Entity);
		MainEntity mainEntity = entMetadata.getRootEntity();
		List<SplitTable> splitTables = mainEntity.getSplitTables();
		List<String> tables = new ArrayList<>(10);
		tables.add(mainEntity.getTableName());
		tables.add(mainEntity.getTableName() + "_l");
		tables.add(mainEntity.getTableName() + "_r3");
		for (SplitTable splitTable : splitTables) {
			tables.add(mainEntity.getTableName() + "_" + splitTable.getSuffix());
		}
		List<EntityItem<?>> items = mainEntity.getItems();
		for (EntityItem<?> entityItem : items) {
			// Called for top-level items and for the items of each entry, one level deep only.
			addTableName(entityItem, tables);
			if (entityItem instanceof EntryEntity) {
				tables.add(((EntryEntity) entityItem).getTableName());
				tables.add(((EntryEntity) entityItem).getTableName() + "_l");
				for (EntityItem<?> entryItem : ((EntryEntity) entityItem).getItems()) {
					addTableName(entryItem, tables);

				}
			}
		}
		return tables;
	}

	private static void addTableName(EntityItem<?> entryItem, List<String> tables) {
		// Only multi-basedata fields own a separate table; other item types add nothing.
		if (entryItem instanceof MulBasedataField) {
			tables.add(((MulBasedataField) entryItem).getTableName());
		}
	}

	public static DBRoute getDBRoute(String entityName) {
		EntityMetadata entMetadata = (EntityMetadata) MetadataDao
				.readRuntimeMeta(MetadataDao.getIdByNumber(entityName, MetaCategory.Entity),
						MetaCategory.Entity);
		// The route key is whatever dbRoute the root entity declares in its metadata.
		return new DBRoute(entMetadata.getRootEntity().getdbRoute());
	}

	/**
	 * 创建表和索引
	 * 
	 * @param originEntityName
	 * @throws SQLException
	 */
	public static void createObjectiveEntityName(String originEntityName, String objectiveEntityName)
			throws SQLException {

		log.info(
				"SWCTableManageHelper.createObjectiveEntityName...originEntity = {}...objectiveEntity = {}",
				originEntityName, objectiveEntityName);

		// 源实体-dbroute
		DBRoute originRoute = getDBRoute(originEntityName);
		// 归档实体-dbroute
		DBRoute objectiveRoute = getDBRoute(objectiveEntityName);

		// 源表名
		List<String> tables = getTableNames(originEntityName);
		log.info(
				"SWCTableManageHelper.createObjectiveEntityName...originRoute = {}...objectiveRoute = {}...originEntity = {}...objectiveEntity = {}...tables={}",
				originRoute, objectiveRoute, originEntityName, objectiveEntityName, tables);

		for (String table : tables) {
			// The same table name is used on both routes, so the two entities must resolve to
			// different routes. If they resolve to the same route, the target already exists and
			// only the column and index comparison runs, against the same table.
			createObjectiveTable(originRoute, objectiveRoute, table, table);
		}

	}

	/**
	 * 创建表和索引
	 * 
	 * @param originTable
	 * @param objectiveTable
	 * @throws SQLException
	 */
	public static void createObjectiveTable(DBRoute originRoute, DBRoute objectiveRoute,
			String originTable, String objectiveTable) throws SQLException {

		// A source table that does not exist is skipped silently, with nothing logged.
		if (!existTable(originRoute, originTable)) {
			return;
		}

		// 创建表
		try {
			// The empty suffix is passed through as objectiveSuffix when the key and index SQL is
			// built.
			docreateCrossTableLike(originRoute, objectiveRoute, originTable, objectiveTable, "");
		} catch (Exception exception) {
			// Creation failures are logged and rethrown to the caller.
			log.error(
					"SWCTableManageHelper.createObjectiveTable...originTable = {}...objectiveTable = {}...error={}",
					originTable, objectiveTable, exception);
			throw exception;
		}

		// 对比新增字段
		List<String> updateFields = new ArrayList<>(16);
		// updateFields and updateIndexs are filled by the helpers and used only for the log line
		// below.
		checkColumnSame(originRoute, objectiveRoute, originTable, objectiveTable, updateFields);

		// 对比新增索引
		List<String> updateIndexs = new ArrayList<>(16);
		checkIndexSame(originRoute, objectiveRoute, originTable, objectiveTable, updateIndexs);

		log.info(
				"SWCTableManageHelper.createObjectiveTable...originTable = {}...objectiveTable = {}...updateFields={}...updateIndexs={}",
				originTable, objectiveTable, updateFields, updateIndexs);

	}

	private static void docreateCrossTableLike(DBRoute originRoute, DBRoute objectiveRoute,
			String originTable, String objectiveTable, String objectiveSuffix)
			throws SQLException {
		// Columns, primary key and indexes are read from this snap-table name at the source, while
		// the target is created under objectiveTable.
		String snapTable = DB.getOriginalsnapTableNameIfShardingTable(originTable);

		// 检查表是否存在
		boolean isExistTable = existTable(objectiveRoute, objectiveTable);
		if (!isExistTable) {
			log.info(
					"SWCTableManageHelper.docreateCrossTableLike...objectiveRoute = {}...objectiveTable = {}...isExistTable={}",
					objectiveRoute, objectiveTable, isExistTable);

			// 创建表
			Imeta meta = MetaFactory.getMeta(originRoute);
			List<Column> columnList = meta.queryColumns(originRoute, snapTable);
			String createTableSQL = meta.createTableSql(objectiveTable, columnList);
			// The table must exist before the primary key, indexes and comments are applied to it.
			DB.execute(objectiveRoute, ArchiveUtil.wrapSQL(createTableSQL, true, true));

			// 创建主键
			PkInfo pkInfo = meta.queryPkInfo(originRoute, snapTable);
			// The same suffix is given to the primary-key and index SQL builders.
			String strSuffix = ArchiveName.getArchiveIndexSuffix(-1L);
			String createTablePK = meta.createPkIndexSql(objectiveTable, pkInfo, strSuffix,
					objectiveSuffix);
			DB.execute(objectiveRoute, ArchiveUtil.wrapSQL(createTablePK, true, true));
			// 创建索引
			List<CreateIndexSqlInfo> createIndexSqlInfoList = meta.createIndexSql(originRoute,
					objectiveTable, snapTable, pkInfo, strSuffix, objectiveSuffix);
			Iterator itor = createIndexSqlInfoList.iterator();
			while (itor.hasNext()) {
				CreateIndexSqlInfo indexInfo = (CreateIndexSqlInfo) itor.next();
				String createIndexSql = indexInfo.getCreateIndexSql();
				// Statements run one at a time. A failing index stops the remaining ones and
				// reaches the catch in createObjectiveTable, which can leave the table only partly
				// built.
				DB.execute(objectiveRoute, ArchiveUtil.wrapSQL(createIndexSql, true, true));
			}
			// 处理字段注释问题
			List<Column> commentColumnList = columnList.stream()
					.filter((item) -> {
						// Only columns that carry a comment get an ALTER statement.
						return item.getColumnComment() != null;
					}).collect(Collectors.toList());
			Iterator commentIterator = commentColumnList.iterator();
			while (commentIterator.hasNext()) {
				Column column = (Column) commentIterator.next();
				String alterCommentSql = meta.alterCommentSql(objectiveTable, column);
				// Comment SQL is marked no-sharding and converted through KSQL.dialect before
				// wrapping, with the first wrap flag false, unlike the other statements.
				alterCommentSql = KSQL.dialect(NoShardingHint.genNoShardingSQL(alterCommentSql));
				DB.execute(objectiveRoute, ArchiveUtil.wrapSQL(alterCommentSql, false, true));
			}
		}
	}

	/**
	 * 判断表是否存在
	 * 
	 * @param dbRoute
	 * @return
	 * @throws SQLException
	 */
	public static boolean existTable(DBRoute dbRoute, String tableName) throws SQLException {
		return TableManager.get().existTable(dbRoute, tableName);
	}

	/**
	 * 对比字段并按需修改
	 * 
	 * @param dbRoute
	 * @throws SQLException
	 */
	private static void checkColumnSame(DBRoute dbRoute, DBRoute archiveRoute, String oriTable,
			String logicTable, List<String> updateFields) throws SQLException {
		boolean logicTableExist = TableManager.get().existTable(archiveRoute, logicTable);
		if (!logicTableExist) {
			// Returns early when the target table is missing.
			return;
		}
		List<Column> oriColumns = TableManager.get().getColumns(dbRoute, oriTable);
		List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);
		// The columns reported as lacking are added one at a time and their names are recorded. No
		// column is dropped or altered.
		List<Column> lackerColumns = TableManager.get().findLackedColumn(oriColumns, archiColumns);
		for (Column column : lackerColumns) {
			TableManager.get().addColumn(archiveRoute, logicTable, column);
			updateFields.add(column.getColumnName());
		}
	}

	/**
	 * 对比索引并按需修改
	 * 
	 * @param dbRoute
	 * @throws SQLException
	 */
	private static void checkIndexSame(DBRoute dbRoute, DBRoute archiveRoute, String oriTable,
			String logicTable, List<String> updateIndexs) throws SQLException {
		boolean logicTableExist = TableManager.get().existTable(archiveRoute, logicTable);
		if (!logicTableExist) {
			return;
		}
		// The meta obtained for the source route is used to query the indexes on both routes.
		Imeta meta = MetaFactory.getMeta(dbRoute);
		List<IndexInfo> indexList = meta.queryIndexInfos(dbRoute, oriTable);
		List<IndexInfo> archiIndexList = meta.queryIndexInfos(archiveRoute, logicTable);
		for (IndexInfo index : indexList) {
			boolean isExist = false;
			for (IndexInfo archiIndex : archiIndexList) {
				// Matching is by index name only, ignoring case. A target index with the same name
				// but different columns is left unchanged.
				if (index.getIndexName().equalsIgnoreCase(archiIndex.getIndexName())) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				TableManager.get().addIndex(archiveRoute, logicTable, index);
				updateIndexs.add(index.getIndexName());
			}
		}
	}
}
