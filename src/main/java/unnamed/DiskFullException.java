/*
 * A BaseException whose code is always 492, the value DownloadStatus.isFileError matches.
 */
package unnamed;

/**
 * No room left for a download on its storage; a file error (492) to the download engine.
 */
public class DiskFullException extends BaseException {
    public DiskFullException(String message) {
        super(492, message);
    }
}
