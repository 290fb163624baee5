/*
 * Holds one process-wide Kernel, looked up once from the global class factory under the key
 * "KERNEL" when the class loads.
 */
package net.dramerio.framework.kernel;

import net.dramerio.util.ClassFactoryManager;

public class KernelManagement {
    private static Kernel kernel = (Kernel) ClassFactoryManager.getGlobal().getInstance("KERNEL");

    public static Kernel getDefaultKernel() {
        return kernel;
    }
}
