package com.sdk.common.services;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Commands whose MAC can only be checked later (after LOAD_KEYS has loaded the keys), kept by
 * command name until LoadKeysCommand checks and clears them.
 */
public class RetrospectiveCommandsStorage {
    private static final Map<String, CommandMac> commands = new LinkedHashMap<>();

    public static synchronized void addCommand(String command, CommandMac commandMac) {
        commands.put(command, commandMac);
    }

    public static synchronized Map<String, CommandMac> getCommands() {
        return commands;
    }

    public static synchronized void clear() {
        commands.clear();
    }
}
