// Stand-in for Minecraft's HoverEvent: text shown when the pointer rests on a piece of chat text.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action action;
    private final Component value;

    public HoverEvent(Action action, Component value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public Component getValue() {
        return value;
    }

    public enum Action {
        SHOW_TEXT
    }
}
