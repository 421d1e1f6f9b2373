/*
 * Checked error that awaitDone throws when its time runs out, as the tests expect for a timeout of
 * 10 with a poll interval of 100.
 */
package site.obvoro.openai.exception;

public class AwaitTimeOutException extends Exception {
    public AwaitTimeOutException() {
        super("等待任务完成超时");
    }
}
