// Stand-in for Cobblemon's BattleRegistry: the battles running now, by id.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCBattleActor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class BattleRegistry {

    public static final BattleRegistry INSTANCE = new BattleRegistry();

    private final Map<UUID, PokemonBattle> battles = new ConcurrentHashMap<>();

    private BattleRegistry() {
    }

    void register(PokemonBattle battle) {
        battles.put(battle.getBattleId(), battle);
    }

    public PokemonBattle getBattle(UUID battleId) {
        return battleId == null ? null : battles.get(battleId);
    }

    /** The running battle an actor with this id (player or NPC) takes part in, or null. */
    PokemonBattle getBattleByParticipant(UUID uuid) {
        for (PokemonBattle battle : battles.values()) {
            for (BattleActor actor : battle.getActors()) {
                if (actor.getUuid().equals(uuid)) return battle;
            }
        }
        return null;
    }

    public PokemonBattle getBattleByParticipatingPlayer(ServerPlayer player) {
        return getBattleByParticipant(player.getUUID());
    }

    /** Removes the battle; an NPC configured to heal afterwards gets its Pokémon back to full HP. */
    public void closeBattle(PokemonBattle battle) {
        if (battles.remove(battle.getBattleId()) == null) return;
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof NPCBattleActor npcActor && npcActor.getNpc().getBattle().getHealAfterwards()) {
                for (BattlePokemon bp : actor.getPokemonList()) {
                    bp.getOriginalPokemon().setCurrentHealth(bp.getMaxHealth());
                }
            }
        }
    }
}
