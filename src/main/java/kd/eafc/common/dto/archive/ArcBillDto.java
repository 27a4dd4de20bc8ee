/*
 * Marks an archive item as a bill; it stores only the id, as in ArcBaseDto.
 */
package kd.eafc.common.dto.archive;

/**
 * 关联档案项：单据
 */
public class ArcBillDto extends ArcBaseDto {
    public ArcBillDto(Object id) {
        super(id);
    }
}
