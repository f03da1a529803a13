/*
 * Lists the three modes that decide how services are built.
 */
package unnamed;

/**
 * Which services ServiceFactory builds: the real ones (NORMAL), local stand-ins (MOCK), or none
 * (FAILED).
 */
public enum DataMode {
    NORMAL, MOCK, FAILED
}
