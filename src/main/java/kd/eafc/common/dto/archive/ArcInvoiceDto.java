/*
 * Marks an archive item as an invoice; it stores only the id, as in ArcBaseDto.
 */
package kd.eafc.common.dto.archive;

/**
 * 关联档案项：发票
 */
public class ArcInvoiceDto extends ArcBaseDto {
    public ArcInvoiceDto(Object id) {
        super(id);
    }
}
