// Stand-in for Cobblemon's BattleBuilder: starts player-vs-player and player-vs-NPC battles when both sides can fight.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCBattleActor;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class BattleBuilder {

    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {
    }

    public BattleStartResult pvp1v1(ServerPlayer player1, ServerPlayer player2, UUID leadingPokemonPlayer1,
                                    UUID leadingPokemonPlayer2, BattleFormat battleFormat) {
        if (player1.getUUID().equals(player2.getUUID())) {
            return new RefusedBattleStart("a player cannot battle themselves");
        }
        for (ServerPlayer player : List.of(player1, player2)) {
            if (BattleRegistry.INSTANCE.getBattleByParticipant(player.getUUID()) != null) {
                return new RefusedBattleStart(player.getName().getString() + " is already in a battle");
            }
        }
        List<BattlePokemon> team1 = ableToFight(Cobblemon.INSTANCE.getStorage().getParty(player1), leadingPokemonPlayer1);
        List<BattlePokemon> team2 = ableToFight(Cobblemon.INSTANCE.getStorage().getParty(player2), leadingPokemonPlayer2);
        if (team1.isEmpty()) {
            return new RefusedBattleStart(player1.getName().getString() + " has no Pokémon able to fight");
        }
        if (team2.isEmpty()) {
            return new RefusedBattleStart(player2.getName().getString() + " has no Pokémon able to fight");
        }
        return start(battleFormat, new PlayerBattleActor(player1, team1), new PlayerBattleActor(player2, team2));
    }

    public BattleStartResult pvn(ServerPlayer player, NPCEntity npc, UUID leadingPokemon, BattleFormat battleFormat) {
        if (BattleRegistry.INSTANCE.getBattleByParticipant(player.getUUID()) != null) {
            return new RefusedBattleStart(player.getName().getString() + " is already in a battle");
        }
        if (!npc.getBattle().getSimultaneousBattles()
                && BattleRegistry.INSTANCE.getBattleByParticipant(npc.getUUID()) != null) {
            return new RefusedBattleStart("the NPC is already in a battle");
        }
        List<BattlePokemon> playerTeam = ableToFight(Cobblemon.INSTANCE.getStorage().getParty(player), leadingPokemon);
        if (playerTeam.isEmpty()) {
            return new RefusedBattleStart(player.getName().getString() + " has no Pokémon able to fight");
        }
        List<BattlePokemon> npcTeam = npc.getParty() == null ? List.of() : ableToFight(npc.getParty(), null);
        if (npcTeam.isEmpty()) {
            return new RefusedBattleStart("the NPC has no Pokémon able to fight");
        }
        return start(battleFormat, new PlayerBattleActor(player, playerTeam), new NPCBattleActor(npc, npcTeam));
    }

    /** The party's Pokémon that are not fainted, in slot order, with the leading one (if given and able) first. */
    private static List<BattlePokemon> ableToFight(PartyStore party, UUID leadingPokemon) {
        List<BattlePokemon> team = new ArrayList<>();
        for (Pokemon pokemon : party) {
            if (pokemon.isFainted()) continue;
            BattlePokemon battlePokemon = new BattlePokemon(pokemon);
            if (pokemon.getUuid().equals(leadingPokemon)) {
                team.add(0, battlePokemon);
            } else {
                team.add(battlePokemon);
            }
        }
        return team;
    }

    /**
     * No battle engine runs in this stub: the battle only stays registered until emitting
     * BATTLE_VICTORY or BATTLE_FLED ends and closes it. In Cobblemon, a Showdown engine plays the
     * battle out.
     */
    private static BattleStartResult start(BattleFormat battleFormat, BattleActor side1, BattleActor side2) {
        PokemonBattle battle = new PokemonBattle(battleFormat, side1, side2);
        BattleRegistry.INSTANCE.register(battle);
        CobblemonEvents.BATTLE_STARTED_POST.emit(new BattleStartedEvent.Post(battle));
        return new SuccessfulBattleStart(battle);
    }
}
