// Stand-in for Minecraft's Style: an immutable colour, bold flag, click event and hover event of chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** Null when no colour is set here (the text then shows in its parent's colour). */
    public ChatFormatting getColor() {
        return color;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withColor(ChatFormatting color) {
        if (color != null && !color.isColor()) {
            throw new IllegalArgumentException(color + " is not a colour");
        }
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    /** A colour replaces the colour; BOLD turns bold on. */
    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = format.isColor() ? style.withColor(format) : style.withBold(true);
        }
        return style;
    }

    /** This style laid over {@code other}: what is set here wins, the rest comes from {@code other}. */
    public Style applyTo(Style other) {
        return new Style(
                color != null ? color : other.color,
                bold != null ? bold : other.bold,
                clickEvent != null ? clickEvent : other.clickEvent,
                hoverEvent != null ? hoverEvent : other.hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold
                + ", clickEvent=" + (clickEvent == null ? null : clickEvent.getAction() + " " + clickEvent.getValue())
                + ", hoverEvent=" + (hoverEvent == null ? null : hoverEvent.getValue().getString()) + "}";
    }
}
