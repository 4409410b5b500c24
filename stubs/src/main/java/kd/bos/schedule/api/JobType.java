/* Stand-in for the host platform's class: holds only the members this project calls. */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
