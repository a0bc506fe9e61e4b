// Stand-in for Minecraft's ChatFormatting: the chat colours and the bold format the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA(true),
    BLUE(true),
    DARK_RED(true),
    GOLD(true),
    GRAY(true),
    GREEN(true),
    LIGHT_PURPLE(true),
    RED(true),
    WHITE(true),
    YELLOW(true),
    BOLD(false);

    private final boolean color;

    ChatFormatting(boolean color) {
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }
}
