/*
 * Snapshots the sending player's main inventory as SNBT strings and hands the list to the shared
 * PrizeStore as the prize set, then reports how many items were taken. init must run before set.
 * The inventory is only read, so the items stay with the player.
 */
package com.cyvenor.carena.command;

import com.cyvenor.carena.i18n.CarenaLang;
import com.cyvenor.carena.tournament.PrizeStore;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Comando para definir os itens de prêmio a partir do inventário atual.
 *
 * O inventário do jogador (slots 0..35) é serializado via SNBT e entregue
 * ao {@link PrizeStore}.
 */
public final class PrizeSetCommand {

    private static PrizeStore prizeStore;

    private PrizeSetCommand() {}

    public static void init(PrizeStore store) {
        prizeStore = store;
    }

    public static int set(CommandContext<CommandSourceStack> ctx) {
        // Unlike the other messages in this handler, this one is a fixed literal rather than a
        // CarenaLang key.
        if (!(ctx.getSource().getEntity() instanceof ServerPlayer player)) {
            ctx.getSource().sendFailure(Component.literal("Este comando requer um jogador."));
            return 0;
        }

        MinecraftServer server = ctx.getSource().getServer();
        List<String> snbtList = new ArrayList<>();

        // Percorrer slots 0..35 (inventário principal + hotbar)
        for (int slot = 0; slot < 36; slot++) {
            // Indices 0..35 cover the hotbar and the main grid; armor and offhand slots sit past
            // 35 and are not read.
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                try {
                    // A stack whose save throws is dropped silently. With three stacks and one
                    // failing, two strings are kept and the count shown is 2.
                    snbtList.add(stack.save(server.registryAccess()).toString());
                } catch (Exception ignored) {
                    // Item que falhou ao serializar — pular
                }
            }
        }

        // If nothing was serialized, including when the inventory is empty, PrizeStore is not
        // called and 0 is returned.
        if (snbtList.isEmpty()) {
            ctx.getSource().sendFailure(
                CarenaLang.msg("carena.prize.set_empty").withStyle(ChatFormatting.RED));
            return 0;
        }

        prizeStore.setPrizes(snbtList);

        int count = snbtList.size();
        ctx.getSource().sendSuccess(
            () -> CarenaLang.msg("carena.prize.set_success", count).withStyle(ChatFormatting.GREEN),
            true);

        return 1;
    }
}
