/*
 * Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushCommandMessage (not served by any
 * registry).
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private final String command;
    private final List<String> commandArguments;
    private final long resultCode;

    MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
    }

    /**
     * For example "register", "set-alias" or "subscribe-topic".
     */
    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    /**
     * 0 when the command succeeded.
     */
    public long getResultCode() {
        return resultCode;
    }
}
