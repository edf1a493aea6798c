package site.obvoro.common.core;

/** MemoryBuffer 的类别 */
public enum BufferType {
    getUserForm
}
