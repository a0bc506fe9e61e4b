// Stand-in for Minecraft's Component: chat text with a style and child components.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {

    /** The text of this component followed by the text of its siblings, without formatting. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** Text looked up by key in the server's language table (en_us) when shown, with %s-style arguments. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
