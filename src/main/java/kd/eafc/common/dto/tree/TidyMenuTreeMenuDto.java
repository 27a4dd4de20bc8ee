/*
 * Node of the left-hand menu tree: a fixed id and code, then business type, title, business number
 * and business id set afterwards, with children added one at a time. It is Serializable because
 * AbstractTreeTabFormPlugin stores the whole tree serialized in the page cache, so every field
 * type must stay serializable.
 */
package kd.eafc.common.dto.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树即页左侧菜单树的节点
 */
public class TidyMenuTreeMenuDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String code;
    private String busType;
    private String title;
    private String busNum;
    private Long busId;
    private List<TidyMenuTreeMenuDto> children;

    public TidyMenuTreeMenuDto(String id, String code) {
        this.id = id;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBusNum() {
        return busNum;
    }

    public void setBusNum(String busNum) {
        this.busNum = busNum;
    }

    public Long getBusId() {
        return busId;
    }

    public void setBusId(Long busId) {
        this.busId = busId;
    }

    /** 下级节点；没有下级时为 null */
    public List<TidyMenuTreeMenuDto> getChildren() {
        return children;
    }

    public void addChild(TidyMenuTreeMenuDto child) {
        // The list is created on the first addChild, so a leaf keeps null rather than an empty
        // list.
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
