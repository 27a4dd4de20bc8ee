/*
 * Lets a user put the base bills behind selected scan-bill rows into a new box or an existing one,
 * inside a list hosted by a parent page. A toolbar click reaches loadingBox, which maps the
 * selected rows to base bill ids through getBaseBillIds, loads those bills and opens the box form
 * modally with the ids as custom parameters. Both openings register the box form id as the
 * close-callback action, so closedCallBack refreshes the list when either closes. setFilter scopes
 * the rows to the parent page and to a fixed set of status codes.
 */
package kd.eafc.store.formplugin.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.license.LicenseListPlugin;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.VolumeUtil;

public class ScanBillListPlugin extends LicenseListPlugin {

	/**
	 * Used both as the form to open and as the close-callback action id that closedCallBack
	 * matches before refreshing.
	 */
	private static final String BOX_INFO_FORM_ID = "eafc_voucher_box_edit";

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The base list plugin handles the click first; keys this switch doesn't name fall through
		// and do nothing here.
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "tblclose":
				// Closes the page that hosts this list, then sends the parent view's pending
				// actions so the close reaches the client.
				this.getView().getParentView().close();
				this.getView().sendFormAction(this.getView().getParentView());
				break;
			case "fpy_on_box"://装入新盒
				loadingBox("new");
				break;
			case "fpy_appoint_box"://装入指定盒
				loadingBox("specified");
				break;
			default:
				break;
		}
	}

	/**
	 * Loads each selected fpy_scan_bill by primary key and reads its fpy_bill_id as a Long, e.g.
	 * two selected rows pointing to bills 101 and 102 give [101, 102]. Ids are kept in load order
	 * with duplicates, and an empty list comes back when nothing loads.
	 */
	public List<Object> getBaseBillIds(){
		Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("fpy_scan_bill"));
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			return Arrays.stream(dynamicObjects).map(item -> item.getLong("fpy_bill_id")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}


	/**
	 * 装入新盒,装入指定盒点击
	 * @param type new- 装入新盒,specified-装入指定盒
	 */
	private void loadingBox(String type) {
		List<Object> primaryKeyValues = getBaseBillIds();
		// The scan rows are reloaded here and again in each getVoucherRelatedBillIds call; an
		// empty result covers both no selection and selected rows whose base bills fail to load.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
		List<DynamicObject> baseBills = Arrays.stream(dynamicObjects).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(baseBills)) {
			this.getView().showTipNotification(ResManager.loadKDString("数据不存在，请重新选择", "ScanBillListPlugin_0", "eafc-store"));
			return;
		}
		List<Object> validateResult = baseBills.stream().filter(item -> 0L != item.getLong("eafc_box")).map(item -> item.get("eafc_file_code")).collect(Collectors.toList());
		// Both branches pass the same custom parameters except method; new opens the box edit form
		// in add-new mode, specified opens the box list filtered to boxes that fit the first bill.
		if ("new".equals(type)) {
			BillShowParameter showParameter = new BillShowParameter();
			showParameter.setFormId(BOX_INFO_FORM_ID);
			showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption(ResManager.loadKDString("新增盒", "ScanBillListPlugin_1", "eafc-store"));
			showParameter.setStatus(OperationStatus.ADDNEW);
			// getVoucherRelatedBillIds is evaluated once per parameter; invoiceIds receives an
			// empty list, or null when no base bill id was found.
			showParameter.setCustomParam("baseBillIds", this.getVoucherRelatedBillIds().get("baseBill"));
			showParameter.setCustomParam("invoiceIds", this.getVoucherRelatedBillIds().get("invoice"));
			showParameter.setCustomParam("boxAddType", "baseBill");
			showParameter.setCustomParam("isScan", true);
			showParameter.setCustomParam("method", "new");
			this.getView().showForm(showParameter);
		} else if ("specified".equals(type)) {//选择指定盒打开新界面，选择指定盒
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId(BOX_INFO_FORM_ID);
			showParameter.setCloseCallBack(new CloseCallBack(this, BOX_INFO_FORM_ID));
			showParameter.setCaption(ResManager.loadKDString("装入指定盒", "ScanBillListPlugin_2", "eafc-store"));
			StyleCss styleCss = new StyleCss();
			// The list picker opens as a fixed 1366 by 768 modal.
			styleCss.setHeight("768");
			styleCss.setWidth("1366");
			showParameter.getOpenStyle().setInlineStyleCss(styleCss);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("baseBillIds", this.getVoucherRelatedBillIds().get("baseBill"));
			showParameter.setCustomParam("invoiceIds", this.getVoucherRelatedBillIds().get("invoice"));
			showParameter.setCustomParam("boxAddType", "baseBill");
			showParameter.setCustomParam("isScan", true);
			showParameter.setCustomParam("method", "specified");
			//new一个filter参数：缩装盒可选择的条件
			ListFilterParameter filterParameter = new ListFilterParameter();
			// Only the first loaded bill shapes the filter, so the other selected bills don't
			// narrow the boxes offered.
			DynamicObject dynamicObject = baseBills.get(0);
			String entityName = dynamicObject.getDataEntityType().getName();
			// Every offered box must share the bill's business; organisation and year conditions
			// are added on top with and.
			QFilter filter = new QFilter("eafc_business", "=", dynamicObject.getDynamicObject("eafc_business").getPkValue());
			//只有凭证、发票才有组织
			if ("eafc_invoice".equals(entityName)) {
				filter.and("eafc_org", "=", dynamicObject.get("eafc_org.id"));
			}
			if ("eafc_base_bill".equals(entityName)) {
				//会计年度
				Date year = dynamicObject.getDate("eafc_arc_year");
				if (year != null) {
					// VolumeUtil turns the archive date into a start and end date, and boxes whose
					// eafc_year lies between them, both ends included, qualify; a bill with no
					// archive year skips this check.
					Date[] startAndEnd = VolumeUtil.getDateYearStartAndEnd(year);
					filter.and(new QFilter("eafc_year", ">=", startAndEnd[0])).and(new QFilter("eafc_year", "<=", startAndEnd[1]));
				}
				// Base bills read their organisation from org.id rather than eafc_org.
				filter.and("eafc_org", "=", dynamicObject.get("org.id"));
			}
			//把过滤条件放入filterParameter里
			filterParameter.setFilter(filter);
			showParameter.setListFilterParameter(filterParameter);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 获取选中对象数据关联的单据PK
	 * @return baseBill、invoice 对应的PK列表
	 */
	private Map<String, List<Object>> getVoucherRelatedBillIds() {
		// Each call repeats the scan-bill load behind getBaseBillIds.
		List<Object> selectedBillIds = getBaseBillIds();
		if (CollectionUtils.isEmpty(selectedBillIds)) {
			// With an empty map, callers asking for baseBill or invoice get null.
			return new HashMap<>(0);
		}
		List<Object> allBaseBillPkValues = new ArrayList<>(8);
		List<Object> allInvoiceBillPkValues = new ArrayList<>(8);
		// The baseBill list is a copy of the selected ids, so changes to it leave the list from
		// getBaseBillIds untouched.
		allBaseBillPkValues.addAll(selectedBillIds);
		//结果
		Map<String, List<Object>> relatedBillIds = new HashMap<>(2);
		// The keys invoice and baseBill are the ones loadingBox reads; the invoice list is never
		// filled here.
		relatedBillIds.put("invoice", allInvoiceBillPkValues);
		relatedBillIds.put("baseBill", allBaseBillPkValues);
		return relatedBillIds;
	}

	/**
	 * 根据选择的凭证，查询发票档案单据
	 * @param selectedVoucherIds 凭证或发票数据的PK
	 * @param relatedEntityName 关联数据对象的标识
	 * @param entityIdProp 凭证或发票的字段标识
	 * @return 关联数据的PK列表
	 */
	private List<Long> getRelatedBillIds(Object[] selectedVoucherIds,String relatedEntityName,String entityIdProp){
		List<Long> relatedBillIds = new ArrayList<>(8);
		QFilter voucherIdFilter;
		//发票与发票档案的关联有差异
		if("eafc_bill_invoice".equals(relatedEntityName)){
			voucherIdFilter = new QFilter("eafc_billid", "in", selectedVoucherIds);
		}else{
			voucherIdFilter = new QFilter("eafc_voucherid", "in", selectedVoucherIds);
		}
		//查询符合条件的数据
		DynamicObject[] relatedIdObjs = BusinessDataServiceHelper.load(relatedEntityName,
				entityIdProp,voucherIdFilter.toArray());
		if (relatedIdObjs != null){
			for (DynamicObject relatedIdObj : relatedIdObjs) {
				if(relatedIdObj != null ){
					relatedBillIds.add(relatedIdObj.getLong(entityIdProp));
				}
			}
			//判断查询到的档案是否符合要求
			DynamicObjectCollection baseBillObjs = null;
			//查询字段差异
			if("eafc_invoiceid".equals(entityIdProp)){
				baseBillObjs = QueryServiceHelper.query("eafc_invoice",
						"id, eafc_box, eafc_box_status, eafc_data_stauts",
						new QFilter("id","in",relatedBillIds).toArray());
			}else{
				baseBillObjs = QueryServiceHelper.query("eafc_base_bill",
						"id, eafc_box, eafc_box_status, eafc_data_stauts",
						new QFilter("id","in",relatedBillIds).toArray());
			}
			//剔除状态不符或已装盒的数据
			if(baseBillObjs != null && !baseBillObjs.isEmpty()){
				for (DynamicObject invoiceObj : baseBillObjs) {
					if(invoiceObj == null){
						continue;
					}
					if(!EafcBaseBillConstant.DataStauts.VAR_4.getValue().equals(invoiceObj.getString("eafc_data_stauts")) &&
							!EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(invoiceObj.getString("eafc_data_stauts"))){
						relatedBillIds.remove(invoiceObj.getLong("id"));
						continue;
					}else if(invoiceObj.getLong("eafc_box") != 0L){
						relatedBillIds.remove(invoiceObj.getLong("id"));
					}
				}
			}
		}
		return relatedBillIds;
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// 装盒关闭后刷新单据列表
		if (BOX_INFO_FORM_ID.equals(actionId)) {
			// Both the add-new form and the list picker use BOX_INFO_FORM_ID as action id, so
			// closing either one reloads this list; other callbacks are left to the base class.
			PageUtils.refreshList((IListView) this.getView());
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Clearing the main-organisation filter stops rows being limited by organisation.
		e.setMainOrgQFilter(null);
		// Only rows whose fpy_data_status is one of the codes 1 to 5 are listed.
		e.addCustomQFilter(new QFilter("fpy_data_status", "in", new String[]{"1", "2", "3", "4", "5"}));
		// Rows must carry the page id of the parent view, so the list shows only scan bills tied
		// to the page that hosts it.
		e.addCustomQFilter(new QFilter("fpy_page_id", "=", getView().getParentView().getPageId()));
	}

}
