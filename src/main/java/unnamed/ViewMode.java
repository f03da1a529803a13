package unnamed;

/**
 * How the reader lays out pages: one page at a time, or all pages stacked in a vertical stream.
 */
public enum ViewMode {
    MODE_SLIDE,
    MODE_STREAM
}
