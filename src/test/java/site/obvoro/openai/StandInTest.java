/*
 * Base for tests: a fresh XunFeiStandIn with fixed credentials starts before each test and shuts
 * down after it, and each test is cut off after 60 seconds.
 */
package site.obvoro.openai;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;

import site.obvoro.openai.config.OpenAIConfigManager;
import site.obvoro.openai.config.XunFeiConfig;
import site.obvoro.openai.stub.XunFeiStandIn;

/**
 * 每个测试在本机启动替身服务 (stubs/), API 通过 getClientBuilder() 的拦截器指向它
 */
@Timeout(60)
public abstract class StandInTest {
    protected XunFeiStandIn standIn;

    @BeforeEach
    void start() throws IOException {
        standIn = new XunFeiStandIn("app", "key", "secret");
    }

    @AfterEach
    void stop() throws IOException {
        standIn.close();
    }

    protected static OpenAIConfigManager config(String apiSecret) {
        return new OpenAIConfigManager().setXunFeiConfig(new XunFeiConfig("app", "key", apiSecret));
    }
}
