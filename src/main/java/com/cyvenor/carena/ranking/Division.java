/*
 * Lists the ranked divisions from lowest to highest minimum ELO, each with a color name, badge and
 * display name; the declaration order matters, since lookups scan from the last constant down and
 * promotions compare ordinals.
 */
package com.cyvenor.carena.ranking;

public enum Division {

    /**
     * A threshold of 0 matches every stored ELO, because applied results clamp ELO at 0.
     */
    FERRO(0, "GRAY", "⚙", "Ferro"),
    BRONZE(800, "DARK_RED", "⚔", "Bronze"),
    PRATA(1100, "WHITE", "🗡", "Prata"),
    OURO(1400, "GOLD", "★", "Ouro"),
    PLATINA(1700, "AQUA", "💎", "Platina"),
    DIAMANTE(1900, "BLUE", "◆", "Diamante"),
    MESTRE(2100, "LIGHT_PURPLE", "♛", "Mestre");

    public final int minElo;
    public final String colorName;    // ChatFormatting name
    public final String badge;        // decorative symbol
    public final String displayName;  // human-readable name

    Division(int minElo, String colorName, String badge, String displayName) {
        this.minElo = minElo;
        this.colorName = colorName;
        this.badge = badge;
        this.displayName = displayName;
    }
}
