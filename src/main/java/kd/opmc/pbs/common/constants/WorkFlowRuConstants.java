package kd.opmc.pbs.common.constants;

/**
 * 流程运行常量
 */
public interface WorkFlowRuConstants {
}
