/*
 * Classifies status codes by range, so callers need not compare raw numbers: below 200 is queued,
 * 2xx is done, and 4xx and 5xx are failures.
 */
package unnamed;

/**
 * Status codes of download tasks and page requests, after Android's download manager: 1 ready
 * to prepare, 189 reload the page urls, 190 pending, 192 running, 193 paused, 194 waiting to
 * retry, 195/196 waiting for the network, 200 success, 201 success with some failed pages,
 * 4xx/5xx errors (492 a file error).
 */
public final class DownloadStatus {

    private DownloadStatus() {
    }

    // still in the queue
    public static boolean isActive(int status) {
        // Includes 1, 189 and 193, so a paused task still counts as active.
        return status < 200;
    }

    // finished with success
    public static boolean isCompleted(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isError(int status) {
        return status >= 400 && status < 600;
    }

    public static boolean isFileError(int status) {
        return status == 492;
    }

    public static boolean isResumable(int status) {
        // Errors count as resumable: 404 gives true, 200 gives false.
        return !isCompleted(status);
    }

    public static boolean isTerminal(int status) {
        // 3xx codes are neither completed nor errors, so isTerminal(301) is false.
        return isCompleted(status) || isError(status);
    }
}
