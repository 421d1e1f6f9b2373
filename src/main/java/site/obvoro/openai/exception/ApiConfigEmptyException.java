/*
 * Checked error the API constructors throw for a null or incomplete config; the message names only
 * the app id, printed as null when the config itself is null.
 */
package site.obvoro.openai.exception;

import site.obvoro.openai.config.XunFeiConfig;

public class ApiConfigEmptyException extends Exception {
    public ApiConfigEmptyException(XunFeiConfig config) {
        super("讯飞API配置为空或不完整，appId：" + (config == null ? null : config.appId()));
    }
}
