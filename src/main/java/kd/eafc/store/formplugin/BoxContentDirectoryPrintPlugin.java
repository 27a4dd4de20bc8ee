/*
 * Fills the eafc_base_bill print data source with one row per archived bill in a box. The box's
 * bill links are read from eafc_bill_box, and the linked bills are loaded in a single query. The
 * links are then sorted by their serial number in the box, and each link whose bill was found
 * becomes one row. Storage period and encryption type codes are turned into enum display names on
 * the way.
 */
package kd.eafc.store.formplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.util.StringUtil;

/**
 * 电子库盒内容目录的打印插件
 */
public class BoxContentDirectoryPrintPlugin extends AbstractPrintPlugin {

	private static final String CUSTOM_DS = "eafc_base_bill";

	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		super.loadCustomData(evt);
		CustomDataSource dataSource = evt.getDataSource();

		Object pkId = dataSource.getPkId();// 取盒子的ID
		// Other data sources, and prints without a box id, add no rows.
		if (CUSTOM_DS.equals(dataSource.getDsName()) && pkId != null) {
			List<DataRowSet> customDataRows = evt.getCustomDataRows();
			// 查询盒子中，所有存档单据的ID
			DynamicObject[] billBoxRecords = BusinessDataServiceHelper.load("eafc_bill_box",
					"eafc_billid,eafc_box_serialno,eafc_business,eafc_business.name",
					new QFilter("eafc_boxid", "=", pkId).toArray());
			if(billBoxRecords == null || billBoxRecords.length == 0) {
				return;
			}
			// 提取存档单据单据ID
			List<Object> billIds = Arrays.stream(billBoxRecords).map(obj->obj.get("eafc_billid"))
					.filter(Objects::nonNull).distinct().collect(Collectors.toList());
			if(billIds.isEmpty()) {
				return;
			}
			// 加载所有盒中的存档单据对象
			QFilter billFilter = new QFilter("id", "in", billIds);
			DynamicObject[] bills = BusinessDataServiceHelper.load(CUSTOM_DS,
					  "id,eafc_file_code,eafc_file_sign,eafc_storage_period,eafc_encrypt_type," +
					  "eafc_attachment_count,eafc_desc", billFilter.toArray());
			if(bills == null || bills.length == 0) {
				return;
			}
			// Keyed by bill id; if two loaded bills share an id, the first one is kept.
			Map<Object,DynamicObject> billMap = Arrays.stream(bills).collect(Collectors
					.toMap(b -> b.get("id"), b->b, (key1,key2)->key1));
			//单据排序
			List<DynamicObject> sortedBillBoxRecords = Arrays.stream(billBoxRecords).sorted((a,b)->{
				Object valA = a.get("eafc_box_serialno");
				Object valB = b.get("eafc_box_serialno");
				// A missing serial sorts as Integer.MAX_VALUE, so unnumbered links print last. For
				// example, serials 3, null, 1 print as 1, 3, then the unnumbered link.
				int intA = valA != null ? ((Number) valA).intValue() : Integer.MAX_VALUE;
				int intB = valB != null ? ((Number) valB).intValue() : Integer.MAX_VALUE;
				return Integer.compare(intA,intB);
			}).collect(Collectors.toList());
			// 遍历所有盒中的单据，并把数据存入customData
			for (DynamicObject billBox : sortedBillBoxRecords) {
				Object billId = billBox.get("eafc_billid");
				// Links with a null bill id, or whose bill did not load, produce no row.
				if (billId == null)
					continue;
				DynamicObject bill = billMap.get(billId);
				if (bill == null)
					continue;
				DataRowSet dataRowSet = new DataRowSet();
				dataRowSet.put("seq", new IntegerField(billBox.getInt("eafc_box_serialno")));
				dataRowSet.put("eafc_business", new TextField(getFieldStringValue(billBox, "eafc_business.name")));
				dataRowSet.put("eafc_file_code", new TextField(getFieldStringValue(bill, "eafc_file_code")));
				dataRowSet.put("eafc_file_sign", new TextField(getFieldStringValue(bill, "eafc_file_sign")));
				// The field is left out when the stored code is empty, so getEnumByValue only
				// receives a non-empty code.
				if (!StringUtil.isEmpty(bill.getString("eafc_storage_period"))) {
					dataRowSet.put("eafc_storage_period",
							new TextField(EafcBaseBillConstant.StoragePeriod
									.getEnumByValue(bill.getString("eafc_storage_period"))
									.getName()));
				}
				if (!StringUtil.isEmpty(bill.getString("eafc_encrypt_type"))) {
					dataRowSet.put("eafc_encrypt_type",
							new TextField(EafcBaseBillConstant.EncryptType
									.getEnumByValue(bill.getString("eafc_encrypt_type"))
									.getName()));
				}
				int attachCount = bill.getInt("eafc_attachment_count");
				// With zero attachments the field stays unset instead of printing 0.
				if (attachCount > 0) {
					dataRowSet.put("eafc_attachment_count",
							new IntegerField(attachCount));
				}
				dataRowSet.put("eafc_desc", new TextField(getFieldStringValue(bill, "eafc_desc")));
				customDataRows.add(dataRowSet);

			}
		}
	}

	/**
	 * Reads a possibly dotted property and turns null into an empty string, so text fields never
	 * hold null.
	 */
	private String getFieldStringValue(DynamicObject obj, String fieldName) {
		Object value = obj.get(fieldName);
		return value != null ? value.toString() : "";
	}

}
