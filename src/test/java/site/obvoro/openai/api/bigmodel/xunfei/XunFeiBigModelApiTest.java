package site.obvoro.openai.api.bigmodel.xunfei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import site.obvoro.openai.StandInTest;
import site.obvoro.openai.api.bigmodel.MessageList;
import site.obvoro.openai.exception.ApiConfigEmptyException;

class XunFeiBigModelApiTest extends StandInTest {

    private Optional<String> chat(String apiSecret, MessageList messages) throws ApiConfigEmptyException, InterruptedException {
        var api = new XunFeiBigModelApi(config(apiSecret));
        // Added before chat, because chat builds its client from this builder.
        api.getClientBuilder().addInterceptor(standIn.interceptor());
        return api.chat(messages);
    }

    @Test
    void chatSendsTheConversationInOrder() throws Exception {
        var messages = new MessageList();
        messages.addUserMessage("你好");
        messages.addAiMessage("你好，有什么可以帮你？");
        messages.addUserMessage("讲个笑话");
        // The expected answer is the frames joined in order, which shows that AI messages are sent
        // as assistant and the rest as user, in list order.
        assertEquals(Optional.of("user: 你好\nassistant: 你好，有什么可以帮你？\nuser: 讲个笑话\n"), chat("secret", messages));
    }

    @Test
    void refusedOrInvalidChatGivesNoAnswer() throws Exception {
        var messages = new MessageList();
        messages.addUserMessage("你好");
        assertEquals(Optional.empty(), chat("wrong", messages));
        assertEquals(Optional.empty(), chat("secret", new MessageList()));
    }
}
