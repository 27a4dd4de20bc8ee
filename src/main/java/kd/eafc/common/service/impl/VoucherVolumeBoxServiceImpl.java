package kd.eafc.common.service.impl;

/**
 * 凭证案卷装盒服务
 */
public class VoucherVolumeBoxServiceImpl {
}
