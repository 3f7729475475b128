/*
 * Describes one repair work order with plain public fields. It is Serializable, so the lists
 * assigned to it must also be serializable for the whole object to serialize.
 */
package com.pelralia.iotree.domain;

import java.io.Serializable;
import java.util.List;

public class FaultRepair implements Serializable {
    public String serviceId;//工单id
    public int state;//服务进度
    public String name;//设备名称
    public String macAddress;//设备mac
    public String address;//维修地址
    public String createTime;//申请时间
    public List<String> faultTypes;//故障分类
    public String remark;//用户描述
    public List<String> imageName;//图片
    public String repairmanName;//服务人员信息（姓名）
    public String repairmanPhone;//服务人员信息（电话）
    public String deviceType;
    public String deviceName;
    public String phone;
    
}
