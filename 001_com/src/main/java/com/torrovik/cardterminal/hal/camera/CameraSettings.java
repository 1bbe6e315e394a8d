package com.torrovik.cardterminal.hal.camera;

/**
 * Which camera a terminal uses: a USB (UVC) camera or an internal one, front or back.
 */
public class CameraSettings {

    public enum Priority {
        USB,
        INTERNAL
    }

    public enum Type {
        BACK,
        FRONT
    }

    private final Priority priority;
    private final Type type;

    public CameraSettings(Priority priority, Type type) {
        this.priority = priority;
        this.type = type;
    }

    public Priority getPriority() {
        return priority;
    }

    public Type getType() {
        return type;
    }
}
