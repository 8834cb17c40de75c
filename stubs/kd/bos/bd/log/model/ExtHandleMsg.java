/*
 * Stand-in for the host platform's log-handling queue message (not part of this module): the log
 * type, the ids of the log records and their count.
 */
package kd.bos.bd.log.model;

import java.util.Set;

public class ExtHandleMsg {

    private String logType;
    private Set<String> logRecordIdSet;
    private Integer num;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public Set<String> getLogRecordIdSet() {
        return logRecordIdSet;
    }

    public void setLogRecordIdSet(Set<String> logRecordIdSet) {
        this.logRecordIdSet = logRecordIdSet;
    }

    public Integer getNum() {
        return num;
    }

    public void setNum(Integer num) {
        this.num = num;
    }
}
