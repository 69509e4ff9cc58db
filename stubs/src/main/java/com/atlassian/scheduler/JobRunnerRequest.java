// Stand-in for the host API type of the same name (written from this plug-in's callers only).
package com.atlassian.scheduler;

/** Handed to JobRunner.runJob; the plug-in reads nothing from it. */
public interface JobRunnerRequest {
}
