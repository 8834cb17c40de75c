/*
 * Log request of a permission operation: where it came from, the form and operation, and the client.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds the request details of one logged operation. Every field starts unset, queryFL as false
 * and the rest as null.
 */
public class PermLogReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * busiFrom and busiType are free strings with no fixed set checked here.
     */
    private String busiFrom;
    private String busiType;
    private String formIdentity;
    private String cloudId;
    private String appId;
    /**
     * op and opbtn are stored separately; nothing derives one from the other.
     */
    private String op;
    private String opbtn;
    private String interfaceMethod;
    /**
     * This is a primitive boolean, so it reads false until setQueryFL is called.
     */
    private boolean queryFL;
    /**
     * Date is mutable, and the getter and setter pass the same object. Changing a returned Date
     * therefore changes this request's time.
     */
    private Date operTime;
    private String clientType;
    /**
     * clientType and clientIp are plain Strings with no format check.
     */
    private String clientIp;

    public String getBusiFrom() {
        return busiFrom;
    }

    public void setBusiFrom(String busiFrom) {
        this.busiFrom = busiFrom;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getFormIdentity() {
        return formIdentity;
    }

    public void setFormIdentity(String formIdentity) {
        this.formIdentity = formIdentity;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getOpbtn() {
        return opbtn;
    }

    public void setOpbtn(String opbtn) {
        this.opbtn = opbtn;
    }

    public String getInterfaceMethod() {
        return interfaceMethod;
    }

    public void setInterfaceMethod(String interfaceMethod) {
        this.interfaceMethod = interfaceMethod;
    }

    public boolean isQueryFL() {
        return queryFL;
    }

    public void setQueryFL(boolean queryFL) {
        this.queryFL = queryFL;
    }

    public Date getOperTime() {
        return operTime;
    }

    public void setOperTime(Date operTime) {
        this.operTime = operTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }
}
