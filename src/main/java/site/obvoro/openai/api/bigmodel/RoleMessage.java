/*
 * Immutable chat message tagged with a role string. The factories set the role to the AI or USER
 * constant, and the two checks compare against those constants; @JsonIgnore keeps the checks out
 * of the serialized form.
 */
package site.obvoro.openai.api.bigmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;

public record RoleMessage(String role, String message) {
    private static final String AI = "AI";
    private static final String USER = "USER";

    @JsonIgnore
    public boolean isAi() {
        // Calling equals on the constant means a null role yields false instead of throwing.
        return AI.equals(role);
    }

    @JsonIgnore
    public boolean isUser() {
        return USER.equals(role);
    }

    public static RoleMessage aiMessage(String message){
        return new RoleMessage(AI,message);
    }

    public static RoleMessage userMessage(String message){
        return new RoleMessage(USER,message);
    }
}
