/*
 * A holder that cannot be instantiated and whose two methods return localized labels for the
 * matrix and non-matrix cases, loaded through ResManager on each call from the opmc-pbs-business
 * resources.
 */
package kd.opmc.pbs.business.domain.workflow.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程运行常量
 */
public class FlowRuntimeConstants {

    private FlowRuntimeConstants() {
    }

    public static String getMatrixEnumValue() {
        return ResManager.loadKDString("矩阵", "FlowRuntimeConstants_0", "opmc-pbs-business");
    }

    public static String getNotMatrixEnumValue() {
        return ResManager.loadKDString("非矩阵", "FlowRuntimeConstants_1", "opmc-pbs-business");
    }
}
