/*
 * Hooks that log a scheduled operation's start and end and batch-update the cache.
 */
package kd.tmc.fcs.mservice.scheduletask;

/**
 * 调度方案执行日志
 */
public interface IScheduleExecuteLog {

    void execOperStarLog();

    void execOperEndLog();

    void batchUpdateCache();
}
