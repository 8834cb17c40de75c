/*
 * Change type carried by every logged permission record: the kind of change, its description and
 * the operation text written beside it in the log detail rows.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.enums.EnumsDataChangeType;

public class DataChangeType implements Serializable {
    private static final long serialVersionUID = 1L;

    private EnumsDataChangeType dataChangeType;
    private String dataChangeTypeDesc;
    private String opDesc;

    public EnumsDataChangeType getDataChangeType() {
        return dataChangeType;
    }

    public void setDataChangeType(EnumsDataChangeType dataChangeType) {
        this.dataChangeType = dataChangeType;
    }

    public String getDataChangeTypeDesc() {
        return dataChangeTypeDesc;
    }

    public void setDataChangeTypeDesc(String dataChangeTypeDesc) {
        this.dataChangeTypeDesc = dataChangeTypeDesc;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    /**
     * Entries of preList that afterList lacks come back marked DEL, then entries of afterList that
     * preList lacks marked ADD; equals decides what counts as the same entry.
     */
    protected static <T extends DataChangeType> List<T> compare(List<T> preList, List<T> afterList) {
        List<T> list = new ArrayList<>(8);
        for (T one : ListUtil.removeAll(preList, afterList)) {
            one.setDataChangeType(EnumsDataChangeType.DEL);
            one.setDataChangeTypeDesc(ConstantsHelper.getDel());
            one.setOpDesc(ConstantsHelper.getDel());
            list.add(one);
        }
        for (T one : ListUtil.removeAll(afterList, preList)) {
            one.setDataChangeType(EnumsDataChangeType.ADD);
            one.setDataChangeTypeDesc(ConstantsHelper.getAdd());
            one.setOpDesc(ConstantsHelper.getAdd());
            list.add(one);
        }
        return list;
    }
}
