/*
 * Holds a list of repair orders together with the fault type names.
 */
package com.pelralia.iotree.domain;

import java.util.List;

public class ServiceData {
    public List<FaultRepair> faultRepairList;
    public List<String> faultTypeList;
}
