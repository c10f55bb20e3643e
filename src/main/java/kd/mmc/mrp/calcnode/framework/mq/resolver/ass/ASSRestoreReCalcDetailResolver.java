/*
 * Copies rows from two detail tables into their matching target tables, choosing the rows whose
 * fentryid is in an id list taken from the event. The event carries, as JSON or plain strings, the
 * id list, the column lists for each table pair, a sharding flag and a detail id. With the flag
 * off, each pair is copied by a single insert-select run in the database. With it on, rows are
 * read under a sharding hint on the source and written in batches under a hint on the target, both
 * routed by the detail id.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.ass;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 组装件优化-运算明细拷贝
 *
 */
public class ASSRestoreReCalcDetailResolver implements IEventResolver {

	/**
	 * JDBC批处理每批执行数
	 */
	private static final int BATCH_SIZE = 5000;

	@Override
	public void execute(MRPEvent event, IMRPEnvProvider envProvider) {

		// The parameter keys are used as they stand: this one holds the JSON list of entry ids,
		// and an empty or null list ends the call before any table is touched.
		String entryIdStr = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
		List<Object> entryIdList = SerializationUtils.fromJsonStringToList(entryIdStr, Object.class);
		if (entryIdList == null || entryIdList.isEmpty()) {
			return;
		}
		// The two column lists are applied to both sides of each copy, so every name must exist in
		// the source table and in the target table.
		String entryFieldStr = event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID).toString();
		List<String> entryFields = SerializationUtils.fromJsonStringToList(entryFieldStr, String.class);
		String subEntryFieldStr = event.getParam(MultiThreadCacheKey.KEY_CALC_DETAIL_ID).toString();
		List<String> subEntryFields = SerializationUtils.fromJsonStringToList(subEntryFieldStr, String.class);
		String enableShardStr = event.getParam(MultiThreadCacheKey.KEY_DEMAND_GROUP).toString();
		// Boolean.parseBoolean yields true only for the text "true", ignoring case; any other
		// value takes the insert-select path.
		boolean enableShard = Boolean.parseBoolean(enableShardStr);
		String detailIdStr = event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE).toString();
		long detailId = Long.parseLong(detailIdStr);
		// Each path copies the entry pair first and then the sub-entry pair, with the same id
		// list.
		if (enableShard) {
			syncDataInMemory(entryIdList, entryFields, "t_mrp_materialdetailentry", "t_mrp_materialdetailafe", detailId);
			syncDataInMemory(entryIdList, subEntryFields, "t_mrp_materialdetailsen", "t_mrp_materialdetailafse", detailId);
		} else {
			syncDataInDb(entryIdList, entryFields, "t_mrp_materialdetailentry", "t_mrp_materialdetailafe");
			syncDataInDb(entryIdList, subEntryFields, "t_mrp_materialdetailsen", "t_mrp_materialdetailafse");
		}
	}

	/**
	 * 直接在数据库中执行原生复制SQL。
	 */
	private void syncDataInDb(List<Object> entryIdList, List<String> tableFields, String srcTable, String targetTable) {

		// An empty column list would build an invalid column clause, so it returns without
		// copying.
		if (entryIdList == null || entryIdList.isEmpty() || tableFields == null || tableFields.isEmpty()) {
			return;
		}
		//批量复制,一条sql解决一次恢复，提高恢复效率
		SqlBuilder builder = new SqlBuilder();
		builder.append("insert into ");
		builder.append(targetTable);
		builder.append("(");
		builder.append(String.join(",", tableFields));
		builder.append(") select ");
		builder.append(String.join(",", tableFields));
		builder.append(" from ");
		builder.append(srcTable);
		builder.append(" where ");
		builder.appendIn(" fentryid ", entryIdList);

		DB.execute(DBRoute.of("scm"), builder);
	}

	private void syncDataInMemory(List<Object> entryIdList, List<String> tableFields, String srcTable, String targetTable, long detailId) {

		if (entryIdList == null || entryIdList.isEmpty() || tableFields == null || tableFields.isEmpty()) {
			return;
		}

		//拼写insert into
		StringBuilder insertTargetSql = new StringBuilder();//用于插入目标表sql
		insertTargetSql.append("insert into ");
		insertTargetSql.append(targetTable);
		insertTargetSql.append("(");
		insertTargetSql.append(String.join(",", tableFields));
		insertTargetSql.append(") values (");
		int size = tableFields.size();
		// One placeholder per column in list order; for three columns this gives "?,?,?".
		insertTargetSql.append(tableFields.stream().map(e -> "?").collect(Collectors.joining(",")));//拼写占位符
		insertTargetSql.append(")");//拼写目标表插入sql
		//拼写select from
		SqlBuilder querySrcSql = new SqlBuilder();//用于查询原表数据
		querySrcSql.append("select ");
		querySrcSql.append(String.join(",", tableFields));
		querySrcSql.append(" from ");
		querySrcSql.append(srcTable);
		querySrcSql.append(" where ");
		querySrcSql.appendIn(" fentryid ", entryIdList);
		DataSet dataSet;
		// The hint sends the read to the source shard whose fid equals detailId; the DataSet is
		// assigned here and read after this hint is closed.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_mrp_materialdetail",
				new HintCondition("fid", FilterType.eq, detailId))) {
			dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("scm"), querySrcSql);
		}

		// Writes are routed by a second hint on the target table, using the same fid value.
		try (ShardingHintContext ctx1 = ShardingHintContext.createAndSet("t_mrp_materialdetailaf", new HintCondition("fid", FilterType.eq, detailId))) {

			List<Object[]> paramList = new ArrayList<>(BATCH_SIZE);
			for (Row row : dataSet) {
				//设置插入参数
				Object[] params = new Object[size];
				for (int i = 0; i < size; i++) {
					// Values are taken by column name in list order, so they line up with the
					// insert column list.
					params[i] = row.get(tableFields.get(i));
				}
				paramList.add(params);
				// With 12000 source rows this sends two full batches of 5000, and the loop ends
				// with 2000 rows still pending.
				if (paramList.size() >= BATCH_SIZE) {
					DB.executeBatch(DBRoute.of("scm"), insertTargetSql.toString(), paramList);
					paramList.clear();
				}
			}
			// Sends the rows left over after the last full batch, such as the 2000 in that case;
			// this batch is empty when the row count is an exact multiple of 5000.
			if (!paramList.isEmpty()) {
				DB.executeBatch(DBRoute.of("scm"), insertTargetSql.toString(), paramList);
				paramList.clear();
			}
		} finally {
			dataSet.close();
		}
	}
}
