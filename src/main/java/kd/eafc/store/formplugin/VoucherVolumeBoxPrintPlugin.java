/*
 * Prepares data for the print template of an archive box: it turns the box's dates into text for
 * the current language and builds one custom row with counts and other values for the box.
 * afterLoadData rewrites the create time and the two date-range fields of every row in the main
 * box data source. loadCustomData reads the box id from the main data, looks up the box's business
 * type number and, for PZ, DY, HD or FP, loads the records held in the box and counts their files.
 * Counts, voucher type, record date, compiler and the voucher number range pass between steps
 * through instance fields, which keep earlier values until a branch overwrites them. The helper
 * methods collect entry files or downloadable invoices for a list of ids, and pick the lowest and
 * highest voucher number.
 */
package kd.eafc.store.formplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.helper.BusRelationHelper;
import kd.eafc.common.util.DateUtils;

public class VoucherVolumeBoxPrintPlugin extends AbstractPrintPlugin {

    /**
     * Only these two data source names are handled; rows of any other source pass through both
     * events unchanged.
     */
    private static final String MAIN_DS = "eafc_voucher_soft_box";
    private static final String CUSTOM_DS = "customData";
    /**
     * Filled only by the PZ branch, from the first voucher loaded; the other branches do not write
     * it to their row.
     */
    private String voucherType = "";

    //附件张数
    private Integer attachmentcount = 0;
    //凭证数量
    private Integer certificates = 0;

    //案卷函件确认日期
    private String recordTime = "";
    //案卷函件编制人
    private String volumeUser = "";

    /**
     * Set only in the PZ branch from voucherNumSort: the number whose last hyphen segment is
     * highest, and the one whose segment is lowest.
     */
    private String voucherMaxCode = "";
    private String voucherMinCode = "";

    //票据提取数
    private Integer attachment_BillNum = 0;
    //流水提取数
    private Integer attachment_BankNum = 0;
    //发票提取数
    private Integer attachment_InvoiceNum = 0;

    /**
     * 初始化
     *
     * @param evt
     */
    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        PrtDataSource dataSource = evt.getDataSource();
        String dsName = dataSource.getDsName();
        // Only rows of the box data source are reformatted; other sources keep their loaded
        // values.
        if (MAIN_DS.equals(dsName)) {
            List<DataRowSet> dataRowSets = evt.getDataRowSets();
            for (DataRowSet dataRowSet : dataRowSets) {
                // 开始时间
                Field eafcDaterangeS = dataRowSet.getField("eafc_daterange_s");
                // 结束时间
                Field eafcDaterangeE = dataRowSet.getField("eafc_daterange_e");
                dataRowSet.getField("id");
                Field createtime = dataRowSet.getField("createtime");

                String format = "yyyy-MM";
                // Chinese sessions take the month pattern from the resource bundle under key
                // VoucherVolumeBoxPrintPlugin_0; every other language keeps the numeric year-month
                // pattern.
                if (RequestContext.get().getLang() == Lang.zh_CN) {
                    format = ResManager.loadKDString("yyyy年MM月", "VoucherVolumeBoxPrintPlugin_0", "eafc-store");

                }
                String boxCreatTime = DateUtils.format((Date) createtime.getValue(), format);
                // The Date field is replaced by a TextField, so the template prints the formatted
                // string and not the raw date.
                dataRowSet.put("createtime", new TextField(boxCreatTime));
                // Both range fields share one try, so if the start value fails to parse, the end
                // value is left unformatted as well and the error is only printed.
                try {
                    // The value is used through its toString, which formatDate must parse in the
                    // yyyy-MM-dd HH:mm:ss layout; null or empty values keep the loaded field.
                    if (eafcDaterangeS != null && eafcDaterangeS.getValue() != null && !eafcDaterangeS.getValue().toString().isEmpty()) {
                        String daterangeS = eafcDaterangeS.getValue().toString();
                        dataRowSet.put("eafc_daterange_s", new TextField(formatDate(daterangeS)));
                    }
                    if (eafcDaterangeE != null && eafcDaterangeE.getValue() != null && !eafcDaterangeE.getValue().toString().isEmpty()) {
                        String daterangeE = eafcDaterangeE.getValue().toString();
                        dataRowSet.put("eafc_daterange_e", new TextField(formatDate(daterangeE)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The same list, with its rows changed in place, is handed back to the event.
            evt.setDataRowSets(dataRowSets);
        }
    }

    /**
     * 加载自定义数据
     *
     * @param evt
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        // Rows are added only for the customData source; for any other source the list is left
        // untouched.
        if (CUSTOM_DS.equals(evt.getDataSource().getDsName())) {
            // The box id comes from the main data source, so the main data must be loaded before
            // this source is filled.
            DataRowSet mainRowSet = this.getMainDataVisitor().getDataRowSet();
            Field field = mainRowSet.getField("id");
            // Only the business reference is loaded; its number picks the branch below, and a
            // number other than PZ, DY, HD or FP adds no row.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eafc_voucher_soft_box", "eafc_business", new QFilter("id", "=", field.getValue()).toArray());
            String businessType = dynamicObjects[0].getDynamicObject("eafc_business").getString("number");
            // Any exception in the branches, including an index error when a query returns
            // nothing, is printed and leaves the custom row list without a row for this box.
            try {
                //归档范围是凭证
                if (businessType.equals("PZ")) {
                    //根据盒子id找到其中的案卷
                    DynamicObject[] volumeArray = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_volume_user,eafc_record_time", new QFilter("eafc_box", "=", field.getValue()).toArray());

                    // Sized to the number of volumes found for the box; an empty list selects the
                    // branch that reads vouchers straight from the box.
                    List<Long> volumeIdList = new ArrayList<>(volumeArray.length);
                    for (DynamicObject volume : volumeArray) {
                        volumeIdList.add(volume.getLong("id"));
                    }
                    //没有案卷时直接取盒子中的凭证，否则取各案卷关联的凭证
                    List<Long> vouIdList = new ArrayList<>();
                    //专门记录凭证号
                    List<String> vouNumList = new ArrayList<>();

                    // Without volumes, vouchers are read straight from the box, which then has no
                    // record date or compiler.
                    if (volumeIdList.isEmpty()) {
                        // Reset here because the fields outlive one call and would otherwise print
                        // the values of an earlier box.
                        recordTime = "";
                        volumeUser = "";
                        DynamicObject[] vouArray = BusinessDataServiceHelper.load("eafc_voucher", "id,eafc_vouchernum", new QFilter("eafc_box", "=", field.getValue()).toArray());
                        for (DynamicObject vou : vouArray) {
                            vouIdList.add(vou.getLong("id"));
                            vouNumList.add(vou.getString("eafc_vouchernum"));
                        }
                    } else {
                        for (Long volumeId : volumeIdList) {
                            // One query per volume; vouchers are linked to a volume through
                            // eafc_volume_relationid, and their ids and numbers are appended in
                            // volume order.
                            DynamicObject[] vouArray = BusinessDataServiceHelper.load("eafc_voucher", "id,eafc_vouchernum", new QFilter("eafc_volume_relationid", "=", volumeId).toArray());
                            for (DynamicObject vou : vouArray) {
                                vouIdList.add(vou.getLong("id"));
                                vouNumList.add(vou.getString("eafc_vouchernum"));
                            }
                        }

                        //记录时间默认取第一条的
                        Date eafcRecordTime = volumeArray[0].getDate("eafc_record_time");
                        // The dotted path reads the name of the user referenced by
                        // eafc_volume_user.
                        volumeUser = volumeArray[0].getString("eafc_volume_user.name");
                        String format = "yyyy-MM-dd";
                        if (RequestContext.get().getLang() == Lang.zh_CN) {
                            format = ResManager.loadKDString("yyyy年MM月dd日", "VoucherVolumeBoxPrintPlugin_1", "eafc-store");
                        }
                        // Chinese sessions get the day pattern from key
                        // VoucherVolumeBoxPrintPlugin_1, others the yyyy-MM-dd pattern.
                        recordTime = DateUtils.format(eafcRecordTime, format);
                    }
                    //取最小和最大凭证号
                    List<String> minMaxCodes = voucherNumSort(vouNumList);
                    voucherMaxCode = minMaxCodes.get(1);
                    voucherMinCode = minMaxCodes.get(0);

                    //vouIdList 这里是还需要保留，后面附件统计要用
                    //凭证类型取第一张凭证的
                    DynamicObject[] voucherTypeArray = BusinessDataServiceHelper.load("eafc_voucher", "eafc_voucher_type", new QFilter("id", "=", vouIdList.get(0)).toArray());
                    voucherType = voucherTypeArray[0].getString("eafc_voucher_type");

                    //根据凭证ID列表 查询所有关联的票据、流水和发票ID
                    ArchiveRelationFileDto relationFileDto = getRelationFilesByVoucherIds(vouIdList);
                    //根据票据 查询每个票据附件
                    Set<Object> billIds = relationFileDto.getBillIds();

                    // Only ids that are Long instances are kept; ids of any other type drop out of
                    // the file count.
                    List<Long> bdids = billIds.stream().filter(item -> item instanceof Long).map(item -> (Long) item).collect(Collectors.toList());
                    DynamicObjectCollection billFile = this.getItemFiles(bdids);
                    attachment_BillNum = billFile.size();

                    //根据流水 查询每个流水附件
                    Set<Object> bankIds = relationFileDto.getBankIds();
                    // The set is copied to a list and then filtered to Long ids in the same way as
                    // the bill ids.
                    List<Object> bankList = bankIds.stream().collect(Collectors.toList());
                    List<Long> bankIdLongList = bankList.stream().filter(item -> item instanceof Long).map(item -> (Long) item).collect(Collectors.toList());
                    DynamicObjectCollection bankFile = this.getItemFiles(bankIdLongList);
                    attachment_BankNum = bankFile.size();

                    //发票数为 downloadurl 不为空的发票数量
                    Set<Object> invoiceIds = relationFileDto.getInvoiceIds();

                    List<Long> invoiceIdList = invoiceIds.stream().filter(item -> item instanceof Long).map(item -> (Long) item).collect(Collectors.toList());
                    // Invoices are counted by themselves, one per invoice with a download URL, not
                    // by their entry files.
                    DynamicObjectCollection invoiceFile = this.getInvoiceFiles(invoiceIdList);
                    attachment_InvoiceNum = invoiceFile.size();

                    // Voucher files are collected through the base bill entity type, reading each
                    // voucher's eafc_entryfile rows.
                    DynamicObjectCollection vouFile = this.getItemFiles(vouIdList);
                    int voucherFileCount = vouFile.size();
                    // With 2 vouchers, 5 voucher files, 3 bill files, 1 bank file and 2 invoices,
                    // the count is 5 + 3 + 1 + 2 - 2 = 9, one file per voucher being taken off the
                    // total.
                    attachmentcount = voucherFileCount + attachment_BillNum + attachment_BankNum + attachment_InvoiceNum - vouIdList.size();
                    certificates = vouIdList.size();
                    //数据填充
                    DataRowSet dateRowSet = new DataRowSet();
                    dateRowSet.put("eafc_box_id", new TextField(field.getValue().toString()));
                    dateRowSet.put("eafc_attachmentcount", new IntegerField(attachmentcount));
                    dateRowSet.put("eafc_certificates", new IntegerField(certificates));
                    dateRowSet.put("eafc_voucher_type", new TextField(voucherType));
                    dateRowSet.put("eafc_record_time", new TextField(recordTime));
                    dateRowSet.put("eafc_volume_user", new TextField(volumeUser));
                    dateRowSet.put("eafc_voucher_max_code", new TextField(voucherMaxCode));
                    dateRowSet.put("eafc_voucher_min_code", new TextField(voucherMinCode));

                    customDataRows.add(dateRowSet);
                } else if (businessType.equals("DY")) {
                    // DY boxes hold bills directly, so the bill ids come from the box and not from
                    // vouchers.
                    DynamicObject[] billArray = BusinessDataServiceHelper.load("eafc_bill", "id", new QFilter("eafc_box", "=", field.getValue()).toArray());
                    List<Long> bdids = new ArrayList<>(billArray.length);
                    for (DynamicObject bill : billArray) {
                        bdids.add(bill.getLong("id"));
                    }
                    DynamicObjectCollection billFile = this.getItemFiles(bdids);
                    attachment_BillNum = billFile.size();
                    DataRowSet dateRowSet = new DataRowSet();
                    // The count is the number of entry files across all bills in the box; only the
                    // count and the box id are filled.
                    attachmentcount = attachment_BillNum;
                    dateRowSet.put("eafc_attachmentcount", new IntegerField(attachmentcount));
                    dateRowSet.put("eafc_box_id", new TextField(field.getValue().toString()));
                    customDataRows.add(dateRowSet);
                } else if (businessType.equals("HD")) {
                    // HD boxes hold bank receipts directly; their entry files are collected
                    // through the base bill entity type.
                    DynamicObject[] bankArray = BusinessDataServiceHelper.load("eafc_bank_receipt", "id", new QFilter("eafc_box", "=", field.getValue()).toArray());
                    List<Long> bdids = new ArrayList<>(bankArray.length);
                    for (DynamicObject bank : bankArray) {
                        bdids.add(bank.getLong("id"));
                    }
                    DynamicObjectCollection bankFile = this.getItemFiles(bdids);
                    attachment_BankNum = bankFile.size();
                    DataRowSet dateRowSet = new DataRowSet();
                    attachmentcount = attachment_BankNum;
                    dateRowSet.put("eafc_attachmentcount", new IntegerField(attachmentcount));
                    dateRowSet.put("eafc_box_id", new TextField(field.getValue().toString()));
                    customDataRows.add(dateRowSet);
                } else if (businessType.equals("FP")) {
                    // FP boxes hold invoices directly; the count is the number of those invoices
                    // with a non-empty download URL.
                    DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("eafc_invoice", "id", new QFilter("eafc_box", "=", field.getValue()).toArray());
                    List<Long> bdids = new ArrayList<>(invoiceArray.length);
                    for (DynamicObject invoice : invoiceArray) {
                        bdids.add(invoice.getLong("id"));
                    }
                    DynamicObjectCollection invoiceFile = this.getInvoiceFiles(bdids);
                    attachment_InvoiceNum = invoiceFile.size();
                    DataRowSet dateRowSet = new DataRowSet();
                    attachmentcount = attachment_InvoiceNum;
                    dateRowSet.put("eafc_attachmentcount", new IntegerField(attachmentcount));
                    dateRowSet.put("eafc_box_id", new TextField(field.getValue().toString()));
                    customDataRows.add(dateRowSet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    //格式化
    private String formatDate(String dateStr) throws ParseException {
        // 定义日期格式
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Chinese sessions use the day pattern from key VoucherVolumeBoxPrintPlugin_1; others use
        // yyyy-MM-dd, so the time part is dropped.
        String pattern = "yyyy-MM-dd";
        if (RequestContext.get().getLang() == Lang.zh_CN) {
            pattern = ResManager.loadKDString("yyyy年MM月dd日", "VoucherVolumeBoxPrintPlugin_1", "eafc-store");

        }
        // A new formatter is made on each call, and SimpleDateFormat instances are not shared
        // between calls.
        SimpleDateFormat outputFormat = new SimpleDateFormat(pattern);
        // 解析输入的日期字符串
        Date date = inputFormat.parse(dateStr);

        // 格式化并返回结果
        return outputFormat.format(date);
    }

    /**
     * Sorts the archive items returned for the vouchers under the PZ type into bill, invoice and
     * bank id sets by their DTO class; items of any other class are ignored, and repeated ids
     * collapse into one entry of a set.
     */
    public ArchiveRelationFileDto getRelationFilesByVoucherIds(List<Long> voucherIdList) {
        ArchiveRelationFileDto relationFileDto = new ArchiveRelationFileDto();
        ArcCollectionDataDto arcCollectionDataDto = BusRelationHelper.getArcCollectionData(voucherIdList, "PZ", false, false);
        List<ArcBaseDto> flagVoucherDtoList = arcCollectionDataDto.getFlagVoucherDtoList(false);
        flagVoucherDtoList.stream().forEach(item -> {
            if (item instanceof ArcBillDto) {
                relationFileDto.getBillIds().add(item.getId());
            } else if (item instanceof ArcInvoiceDto) {
                relationFileDto.getInvoiceIds().add(item.getId());
            } else if (item instanceof ArcBankDto) {
                relationFileDto.getBankIds().add(item.getId());
            }
        });
        return relationFileDto;
    }

    /**
     * Loads the vouchers for the given ids and gathers the rows of each one's eafc_entryfile
     * collection into one collection, so its size is the total file count.
     */
    public DynamicObjectCollection getVocherFiles(List<Long> bdids) {
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(bdids.toArray(), EntityMetadataCache.getDataEntityType("eafc_voucher"));
        //迭代bdids 得到每个单据关联的附件
        DynamicObjectCollection files = new DynamicObjectCollection();
        // With no vouchers loaded, an empty collection is returned and callers see a count of
        // zero.
        if (vouchers == null || vouchers.length <= 0) {
            return files;
        }
        for (DynamicObject item : vouchers) {
            DynamicObjectCollection entryFiles = item.getDynamicObjectCollection("eafc_entryfile");
            if (!CollectionUtils.isEmpty(entryFiles)) {
                files.addAll(entryFiles);
            }
        }
        return files;
    }

    /**
     * Does the same as the voucher version but reads the ids as base bill entities, which is how
     * voucher, bill and bank receipt files are counted in this plugin.
     */
    public DynamicObjectCollection getItemFiles(List<Long> bdids) {
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(bdids.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        //迭代bdids 得到每个单据关联的附件
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (baseBills == null || baseBills.length <= 0) {
            return files;
        }
        for (DynamicObject item : baseBills) {
            DynamicObjectCollection entryFiles = item.getDynamicObjectCollection("eafc_entryfile");
            // Records whose entry file collection is empty add nothing to the total.
            if (!CollectionUtils.isEmpty(entryFiles)) {
                files.addAll(entryFiles);
            }
        }
        return files;
    }

    /**
     * Returns the invoice records themselves rather than their files, so the size equals the
     * number of invoices that have something to download.
     */
    public DynamicObjectCollection getInvoiceFiles(List<Long> invoiceIds) {
        DynamicObject[] invoiceArrays = BusinessDataServiceHelper.load(invoiceIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_invoice"));
        //只保留 download_url 不为空的发票
        DynamicObjectCollection files = new DynamicObjectCollection();
        if (invoiceArrays == null || invoiceArrays.length <= 0) {
            return files;
        }
        for (DynamicObject invoice : invoiceArrays) {
            String downLoad = invoice.getString("download_url");
            // An invoice whose download_url is empty, as judged by StringUtils.isEmpty, is skipped
            // and not counted.
            if (StringUtils.isEmpty(downLoad)) {
                continue;
            }
            files.add(invoice);
        }
        return files;
    }

    /**
     * Expects a non-empty list and returns a two-element list, lowest number first and highest
     * second, starting both from the first entry.
     */
    private List<String> voucherNumSort(List<String> input) {
        String min = input.get(0);
        String max = input.get(0);

        for (String num : input) {
            // Only the segment after the last hyphen is compared; a number without a hyphen is
            // compared as a whole.
            String[] parts = num.split("-");
            String lastPart = parts[parts.length - 1];

            try {
                int lastPartInt = Integer.parseInt(lastPart);
                // The current minimum and maximum are parsed again on each pass; if either has a
                // non-numeric segment, the comparison falls through to string order.
                int minInt = getLastPartValue(min);
                int maxInt = getLastPartValue(max);

                if (lastPartInt < minInt) {
                    min = num;
                }
                if (lastPartInt > maxInt) {
                    max = num;
                }
            } catch (NumberFormatException e) {
                // 不是数字时按字符串比较
                if (lastPart.compareTo(getLastPart(min)) < 0) {
                    min = num;
                }
                if (lastPart.compareTo(getLastPart(max)) > 0) {
                    max = num;
                }
            }
        }
        return Arrays.asList(min, max);
    }

    /**
     * Unlike the loop, this trims the segment before parsing and throws NumberFormatException when
     * it is not an integer.
     */
    private static int getLastPartValue(String s) {
        String[] parts = s.split("-");
        String lastPart = parts[parts.length - 1].trim();
        return Integer.parseInt(lastPart);
    }

    /**
     * Returns the trimmed text after the last hyphen, or the whole trimmed string when there is no
     * hyphen.
     */
    private static String getLastPart(String s) {
        String[] parts = s.split("-");
        return parts[parts.length - 1].trim();
    }
}
