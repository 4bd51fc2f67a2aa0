// Stand-in for the data hub's BatchCompletedEvent: an integration batch has finished (posted on the
// platform's Guava event bus). A Java class, because the module reads it with getters.
package com.drarara.mdm.datahub.engine.integjob.event;

import java.math.BigInteger;

public class BatchCompletedEvent {

    private final String dataLocationName;
    private final BigInteger batchId;
    private final String jobName;

    public BatchCompletedEvent(String dataLocationName, BigInteger batchId, String jobName) {
        this.dataLocationName = dataLocationName;
        this.batchId = batchId;
        this.jobName = jobName;
    }

    public String getDataLocationName() {
        return dataLocationName;
    }

    public BigInteger getBatchId() {
        return batchId;
    }

    public String getJobName() {
        return jobName;
    }

    @Override
    public String toString() {
        return "BatchCompletedEvent[" + dataLocationName + ", batch " + batchId + ", job " + jobName + "]";
    }
}
