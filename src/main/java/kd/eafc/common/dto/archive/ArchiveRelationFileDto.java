/*
 * Gathers the ids of the bills, invoices and bank receipts linked to a voucher, one set per kind.
 */
package kd.eafc.common.dto.archive;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 凭证关联的单据、发票、流水 id
 */
public class ArchiveRelationFileDto {
    /**
     * Insertion-ordered sets drop repeated ids and keep the order in which ids first arrive. The
     * getters hand out the live sets for callers to fill.
     */
    private final Set<Object> billIds = new LinkedHashSet<>();
    private final Set<Object> invoiceIds = new LinkedHashSet<>();
    private final Set<Object> bankIds = new LinkedHashSet<>();

    public Set<Object> getBillIds() {
        return billIds;
    }

    public Set<Object> getInvoiceIds() {
        return invoiceIds;
    }

    public Set<Object> getBankIds() {
        return bankIds;
    }
}
