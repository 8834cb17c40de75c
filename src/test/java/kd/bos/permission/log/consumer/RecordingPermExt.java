package kd.bos.permission.log.consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.PermResult;

/** A plugin for data rule changes that records the log ids it is told of. */
public class RecordingPermExt implements IPermExt {

    static final List<Long> TOLD = new CopyOnWriteArrayList<>();

    @Override
    public String getExtIdentity() {
        return "perm_datarule";
    }

    @Override
    public PermResult permChanged(Long permLogId, String content) {
        if (content.contains("afterImage")) {
            TOLD.add(permLogId);
        }
        return PermResult.ok();
    }
}
