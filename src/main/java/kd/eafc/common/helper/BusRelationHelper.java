/*
 * Collects, for a set of archive ids, the archives linked through eafc_voucher_bill and,
 * optionally, the invoices reached through eafc_bill_invoice. Linked ids are first deduplicated,
 * then each one is classified by which entity holds it. The resulting DTOs are appended to a
 * single ArcCollectionDataDto.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;

/**
 * 业务关系：档案之间的关联
 */
public class BusRelationHelper {

    private BusRelationHelper() {
    }

    /**
     * 收集档案（businessNumber 为其业务类型，如凭证 PZ）关联的单据、流水和发票。凭证与单据、流水、发票的关系在
     * eafc_voucher_bill（eafc_voucherid、eafc_billid）中，关联 id 属于哪类档案由持有它的实体决定；单据再经
     * eafc_bill_invoice（eafc_billid、eafc_invoiceid）关联发票。onlyDirect 为 true 时只取直接关联，不经单据展开发票，
     * withVoucherSelf 为 true 时档案本身也作为收集项（getFlagVoucherDtoList(true) 取到）。
     */
    public static ArcCollectionDataDto getArcCollectionData(List<Long> ids, String businessNumber, boolean onlyDirect,
            boolean withVoucherSelf) {
        ArcCollectionDataDto result = new ArcCollectionDataDto();
        // Null or empty ids give an empty result, never null, and run no query.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        if (withVoucherSelf) {
            // ids are added as given, so duplicates in ids give duplicate self entries.
            for (Long id : ids) {
                result.getVoucherDtoList().add(new ArcBaseDto(id));
            }
        }
        // Keeps first-seen order and drops repeats, e.g. two vouchers sharing bill 10 yield one
        // bill DTO.
        Set<Object> relatedIds = new LinkedHashSet<>();
        for (DynamicObject rel : QueryServiceHelper.query("eafc_voucher_bill", "eafc_voucherid,eafc_billid",
                new QFilter("eafc_voucherid", "in", ids).toArray())) {
            relatedIds.add(rel.getLong("eafc_billid"));
        }
        List<Object> billIds = new ArrayList<>();
        for (Object id : relatedIds) {
            // Checked in a fixed order, bank receipt first and then invoice, with everything else
            // taken as a bill; each id costs up to two existence queries.
            if (QueryServiceHelper.exists("eafc_bank_receipt", new QFilter("id", "=", id).toArray())) {
                result.getRelationDtoList().add(new ArcBankDto(id));
            } else if (QueryServiceHelper.exists("eafc_invoice", new QFilter("id", "=", id).toArray())) {
                result.getRelationDtoList().add(new ArcInvoiceDto(id));
            } else {
                result.getRelationDtoList().add(new ArcBillDto(id));
                billIds.add(id);
            }
        }
        if (!onlyDirect && !billIds.isEmpty()) {
            for (DynamicObject rel : QueryServiceHelper.query("eafc_bill_invoice", "eafc_billid,eafc_invoiceid",
                    new QFilter("eafc_billid", "in", billIds).toArray())) {
                Object invoiceId = rel.getLong("eafc_invoiceid");
                // add returns false for an id already collected. E.g. voucher 1 is linked to
                // invoice 20 and bill 10, and bill 10 to invoices 20 and 21: only invoice 21 is
                // added here.
                if (relatedIds.add(invoiceId)) {
                    result.getRelationDtoList().add(new ArcInvoiceDto(invoiceId));
                }
            }
        }
        return result;
    }
}
