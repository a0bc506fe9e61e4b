// Stand-in for Minecraft's BossEvent: a boss bar's name, colour, overlay and progress (0 to 1).
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private volatile Component name;
    private volatile BossBarColor color;
    private final BossBarOverlay overlay;
    private volatile float progress = 1f;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public BossBarColor getColor() {
        return color;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public BossBarOverlay getOverlay() {
        return overlay;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Only three of Minecraft's seven bar colours exist here.
     */
    public enum BossBarColor {
        BLUE,
        GREEN,
        RED
    }

    /**
     * Minecraft also has notched overlays; only the plain bar exists here.
     */
    public enum BossBarOverlay {
        PROGRESS
    }
}
