/*
 * Holds one archive item's id, fixed at construction; the subclass tells what kind of item it is.
 */
package kd.eafc.common.dto.archive;

/**
 * 关联档案项
 */
public class ArcBaseDto {
    private final Object id;

    public ArcBaseDto(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
