/*
 * Stand-in for the host platform's business log entry (not part of this module): the log type and
 * the id of the log record that a queue message names.
 */
package kd.bos.bd.log.api.model;

public class BDLogInfo {

    private String logType;
    private String logRecordId;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogRecordId() {
        return logRecordId;
    }

    public void setLogRecordId(String logRecordId) {
        this.logRecordId = logRecordId;
    }
}
