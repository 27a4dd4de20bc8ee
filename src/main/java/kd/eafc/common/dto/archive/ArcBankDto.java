/*
 * Marks an archive item as a bank receipt; it stores only the id, as in ArcBaseDto.
 */
package kd.eafc.common.dto.archive;

/**
 * 关联档案项：银行回单（流水）
 */
public class ArcBankDto extends ArcBaseDto {
    public ArcBankDto(Object id) {
        super(id);
    }
}
