/*
 * Business data ranges as the data range lists show them.
 */
package kd.bos.permission.cache.helper;

import kd.bos.context.RequestContext;
import kd.bos.list.BillList;

public class BDDataRangeHelper {

    /**
     * The list's multi-select property entity column (prop_entnum) shows form names: its values
     * become the name of each form, by form number.
     */
    public static void multiL(BillList bill) {
        bill.getFieldValues().put("prop_entnum", FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name()));
    }
}
