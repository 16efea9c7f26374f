/*
 * Maps reflective calls onto dalvik.system.VMRuntime by annotation. @BStaticMethod members need no
 * receiver, while @BMethod members need one.
 */
package black.dalvik.system;

import top.drararen.blackreflection.annotation.BClassName;
import top.drararen.blackreflection.annotation.BMethod;
import top.drararen.blackreflection.annotation.BStaticMethod;

@BClassName("dalvik.system.VMRuntime")
public interface VMRuntime {
    @BStaticMethod
    Object getRuntime();

    @BMethod
    void clearGrowthLimit();

    @BMethod
    void clampGrowthLimit();

    @BMethod
    Boolean is64Bit();

    @BMethod
    Boolean isJavaDebuggable();

    @BMethod
    void setTargetSdkVersion(int targetSdkVersion);

    @BStaticMethod
    Boolean is64BitAbi(String abi);

    @BStaticMethod
    String getCurrentInstructionSet();
}
