/*
 * Keeps an ordered, append-only conversation of role-tagged messages. The two helper adders wrap
 * plain text through RoleMessage's factories, list() hands out an unmodifiable snapshot, and
 * iteration walks the live backing list.
 */
package site.obvoro.openai.api.bigmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MessageList implements Iterable<RoleMessage> {
    private final List<RoleMessage> list = new ArrayList<>();

    public void add(RoleMessage message) {
        list.add(message);
    }

    public void addAiMessage(String message){
        this.add(RoleMessage.aiMessage(message));
    }
    public void addUserMessage(String message){
        this.add(RoleMessage.userMessage(message));
    }
    public List<RoleMessage> list() {
        // List.copyOf throws NullPointerException on a null element, so a null passed to add makes
        // this call fail later.
        return List.copyOf(list);
    }

    @Override
    public @NotNull Iterator<RoleMessage> iterator() {
        // Unlike list(), this iterates the live ArrayList, so adding a message during iteration
        // throws ConcurrentModificationException.
        return list.iterator();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }
}
