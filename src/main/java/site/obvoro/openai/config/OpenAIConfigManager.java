/*
 * Holds the XunFei credentials that each API constructor reads; the chained setters return this,
 * so new OpenAIConfigManager().setXunFeiConfig(...) works in one expression.
 */
package site.obvoro.openai.config;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OpenAIConfigManager {
    private XunFeiConfig xunFeiConfig;
}
