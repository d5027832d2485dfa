/*
 * Contract for running a scheduling scheme through a single argument-free execute call.
 */
package kd.tmc.fcs.mservice.scheduletask;

/**
 * 调度方案执行器
 */
public interface IScheduleExceutor {

    void execute();
}
