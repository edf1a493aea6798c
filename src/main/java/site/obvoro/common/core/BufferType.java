package site.obvoro.common.core;

/** The kinds of MemoryBuffer. */
public enum BufferType {
    getUserForm
}
