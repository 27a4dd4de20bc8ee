package kd.eafc.common.service;

import java.util.List;

/**
 * 档案元数据（档号、盒号）生成
 */
public interface ICustomArcMetaGen {

    /** 释放档案盒已生成的盒编码；没有生成过的盒子不做任何事 */
    void removeArchiveBoxNums(List<Long> boxIds);
}
