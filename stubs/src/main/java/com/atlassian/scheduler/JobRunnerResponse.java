// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse(true);

    private final boolean success;

    private JobRunnerResponse(boolean success) {
        this.success = success;
    }

    /**
     * Only success can be built here; the scheduler library's class also makes failed and aborted
     * responses.
     */
    public static JobRunnerResponse success() {
        return SUCCESS;
    }

    public boolean isSuccess() {
        return success;
    }
}
