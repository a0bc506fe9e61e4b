// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses a line over it and runs the command found.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the literal under the root; one already registered under that name is merged with it. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = find(root, new StringReader(input), source, arguments);
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /**
     * Walks from {@code node} over the rest of the line, one space-separated word per node. Nodes the
     * source fails {@code requires} on are treated as absent. A matching literal wins over arguments;
     * otherwise each argument child is tried in turn. Parsed values go into {@code arguments} only on
     * success, so a failed try leaves nothing behind.
     */
    private CommandNode<S> find(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node == root) {
                throw new CommandSyntaxException("Unknown command: " + input);
            }
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Incomplete command: " + input);
            }
            return node;
        }
        if (node != root) {
            reader.skip(); // the space after the previous word
        }
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
            return find(literal, reader, source, arguments);
        }
        CommandSyntaxException failure = null;
        boolean anyUsable = false;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            anyUsable = true;
            if (!(child instanceof ArgumentCommandNode<S, ?> argument)) {
                continue;
            }
            reader.setCursor(start);
            Object value;
            try {
                value = argument.getType().parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Unexpected '" + reader.readUnquotedString() + "'");
                }
            } catch (CommandSyntaxException e) {
                if (failure == null) {
                    failure = new CommandSyntaxException("Incorrect argument: " + e.getMessage() + " in: " + input);
                }
                continue;
            }
            try {
                CommandNode<S> found = find(argument, reader, source, arguments);
                arguments.put(argument.getName(), value);
                return found;
            } catch (CommandSyntaxException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        if (!anyUsable && node != root) {
            throw new CommandSyntaxException("Trailing input after '" + input.substring(0, start - 1) + "': " + input);
        }
        throw new CommandSyntaxException("Unknown command: " + input);
    }
}
