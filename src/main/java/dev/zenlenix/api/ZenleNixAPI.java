package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.ItemValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * The public API an add-on uses to plug into the zenlenix runtime. An add-on registers its own
 * statements, expressions, conditions, events and item matchers here, and the parser consults them
 * when it reads a script line.
 *
 * <p>The rules get a {@link Reader} over the line, and turn it into runnable code through
 * {@link StatementRule}, {@link ExpressionRule} and {@link ConditionRule}.</p>
 */
public final class ZenleNixAPI {

    private static final List<Registered<StatementRule>> STATEMENTS = new CopyOnWriteArrayList<>();
    private static final List<Registered<ExpressionRule>> EXPRESSIONS = new CopyOnWriteArrayList<>();
    private static final List<Registered<String>> EVENTS = new CopyOnWriteArrayList<>();
    private static final List<Registered<ConditionRule>> CONDITIONS = new CopyOnWriteArrayList<>();
    private static final List<Registered<ItemMatcher>> MATCHERS = new CopyOnWriteArrayList<>();

    private ZenleNixAPI() {
    }

    /** Recognises an item. Returns a short name identifying which kind it is, or null. */
    public interface ItemMatcher {
        String kind(ItemStack stack);

        /** Undo whatever the matcher's add-on added to the item. A no-op by default. */
        default void restore(ItemStack stack) {
        }
    }

    /** A pluggable statement. The first registered rule whose {@link #matches} accepts the line is
     *  handed the same line to {@link #parse}. */
    public interface StatementRule {

        boolean matches(Reader line);

        Node.Statement parse(Reader line);
    }

    /** A pluggable expression term, used anywhere a value stands. Same contract as
     *  {@link StatementRule}. */
    public interface ExpressionRule {

        boolean matches(Reader line);

        Node.Expression parse(Reader line);
    }

    /** A pluggable condition. The {@code left} expression is the thing the test runs against, and
     *  {@code negated} tells whether the condition was negated. */
    public interface ConditionRule {

        boolean matches(Reader line);

        Node.Expression parse(Node.Expression left, boolean negated, Reader line);
    }

    /** Register a statement. Security: a rule source is arbitrary code the runtime runs, so only
     *  register rules you audited — the API does not sandbox them. */
    public static void registerStatement(String addon, StatementRule rule) {
        STATEMENTS.add(new Registered<>(addon, rule, Owner.of(rule)));
    }

    /** Register an expression. Security: a rule source is arbitrary code the runtime runs, so only
     *  register rules you audited — the API does not sandbox them. */
    public static void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.add(new Registered<>(addon, rule, Owner.of(rule)));
    }

    /** Register event names, trimmed, lower-cased and with runs of whitespace collapsed to one
     *  space. */
    public static void registerEvent(String addon, String... names) {
        for (String name : names) {
            EVENTS.add(new Registered<>(addon,
                    name.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")));
        }
    }

    /** Register a condition. */
    public static void registerCondition(String addon, ConditionRule rule) {
        CONDITIONS.add(new Registered<>(addon, rule, Owner.of(rule)));
    }

    /** Recognise a kind of item. The matchers are asked in the order they were registered. */
    public static void registerItemMatcher(String addon, ItemMatcher matcher) {
        MATCHERS.add(new Registered<>(addon, matcher));
    }

    /** Forget everything an add-on registered. */
    public static void unregister(String addon) {
        STATEMENTS.removeIf(e -> e.addon.equals(addon));
        EXPRESSIONS.removeIf(e -> e.addon.equals(addon));
        EVENTS.removeIf(e -> e.addon.equals(addon));
        CONDITIONS.removeIf(e -> e.addon.equals(addon));
        MATCHERS.removeIf(e -> e.addon.equals(addon));
    }

    /** A stack as the runtime's item type. Null when there is no stack, or when no runtime is
     *  hosting. */
    public static ItemValue item(ItemStack stack) {
        Runtime rt = runtime;
        return rt == null || stack == null ? null : rt.item(stack);
    }

    /** The underlying stack of a runtime item, for an add-on to act on an item a handler returned.
     *  Null when there is no runtime or no item. */
    public static ItemStack stack(ItemValue item) {
        Runtime rt = runtime;
        return rt == null || item == null ? null : rt.stack(item);
    }

    /** Whether anything has registered a way to recognise items, so the engine can choose the
     *  kind-aware path only when there is something to ask. */
    public static boolean hasItemMatchers() {
        return !MATCHERS.isEmpty();
    }

    /** The kind an item is, asking each registered handler in order and taking the first that knows
     *  it. Prefixed with the handler's name, so the same kind from two add-ons stays two kinds. Null
     *  when no handler knows the item. */
    public static String itemKind(ItemStack stack) {
        if (stack == null || MATCHERS.isEmpty()) {
            return null;
        }
        for (Registered<ItemMatcher> m : MATCHERS) {
            final String kind;
            try {
                kind = m.rule.kind(stack);
            } catch (RuntimeException | LinkageError ignored) {
                continue;
            }
            if (kind != null) {
                return m.addon + "\u0000" + kind;
            }
        }
        return null;
    }

    /** Whether two item values are the same kind of item, asked of the registered handlers. Null when
     *  neither side is one they know, so the engine compares them as any other value would. */
    public static Boolean sameItem(Object item, Object wanted) {
        if (MATCHERS.isEmpty() || item == null || wanted == null) {
            return null;
        }
        String ka = itemKind(asStack(item));
        String kb = itemKind(asStack(wanted));
        if (ka == null && kb == null) {
            return null;
        }
        return ka != null && ka.equals(kb);
    }

    /** Ask the first handler that knows the item to undo whatever it added to the stack. */
    public static void restore(ItemStack stack) {
        if (stack == null || MATCHERS.isEmpty()) {
            return;
        }
        for (Registered<ItemMatcher> m : MATCHERS) {
            try {
                if (m.rule.kind(stack) != null) {
                    m.rule.restore(stack);
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }

    /** The stack behind an item value, whichever shape of value arrived. */
    private static ItemStack asStack(Object value) {
        if (value instanceof ItemValue) {
            Object base = ((ItemValue) value).base();
            return base instanceof ItemStack
                    ? (ItemStack) base
                    : stack((ItemValue) value);
        }
        return value instanceof ItemStack ? (ItemStack) value : null;
    }

    /** Ask whether any registered condition recognises the test, and parse it with the first that
     *  does. Null when none does. */
    public static Node.Expression condition(Node.Expression left, boolean negated, Reader line) {
        for (Registered<ConditionRule> r : CONDITIONS) {
            if (r.rule.matches(line)) {
                return Owner.guard(r.owner, r.rule.parse(left, negated, line));
            }
        }
        return null;
    }

    /** Whether anything has registered a condition, so the engine asks only when there may be an
     *  answer. */
    public static boolean hasConditions() {
        return !CONDITIONS.isEmpty();
    }

    /** Fire an event from outside the engine, when something else knows it has happened. A host that
     *  has not yet taken a runtime fires nothing and answers 0. */
    public static int fire(String event, String key, Map<String, Object> locals) {
        Runtime rt = runtime;
        return rt == null ? 0 : rt.fire(event.trim().toLowerCase(Locale.ROOT), key, locals);
    }

    public static int fire(String event, String key, Map<String, Object> locals, UUID player) {
        Runtime rt = runtime;
        return rt == null ? 0 : rt.fire(event.trim().toLowerCase(Locale.ROOT), key, locals, player);
    }

    public static int fire(String event, String key, Map<String, Object> locals, UUID player,
                           Cancellable cancellable) {
        Runtime rt = runtime;
        return rt == null ? 0
                : rt.fire(event.trim().toLowerCase(Locale.ROOT), key, locals, player, cancellable);
    }

    /** Fire an event and answer whether a handler cancelled it. */
    public static boolean fireCancellable(String event, String key, Map<String, Object> locals, UUID player) {
        return ServerOnly.fireCancellable(event, key, locals, player);
    }

    /** A cancellation handle for one dispatch. */
    public static final class Cancelled implements Cancellable {
        private volatile boolean cancelled;

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancel) {
            cancelled = cancel;
        }
    }

    public static Object getVariable(String ownerName, String key) {
        Runtime rt = runtime;
        return rt == null ? null : rt.getVariable(ownerName, key);
    }

    public static void setVariable(String ownerName, String key, Object value) {
        Runtime rt = runtime;
        if (rt != null) {
            rt.setVariable(ownerName, key, value);
        }
    }

    public static String encode(Object value) {
        Runtime rt = runtime;
        return rt == null ? "null" : rt.encode(value);
    }

    public static Object decode(String text) {
        Runtime rt = runtime;
        return rt == null ? null : rt.decode(text);
    }

    public static List<String> party(String player) {
        Runtime rt = runtime;
        return rt == null ? new ArrayList<>() : rt.party(player);
    }

    public static void expectParty(List<String> names) {
        Runtime rt = runtime;
        if (rt != null) {
            rt.expectParty(names);
        }
    }

    public static List<String> currencies() {
        Runtime rt = runtime;
        return rt == null ? new ArrayList<>() : rt.currencies();
    }

    public static double balance(UUID player, String currency) {
        Runtime rt = runtime;
        return rt == null ? 0.0 : rt.balance(player, currency);
    }

    public static double setBalance(UUID player, String currency, double amount) {
        Runtime rt = runtime;
        return rt == null ? 0.0 : rt.setBalance(player, currency, amount);
    }

    public static void reloadScripts() {
        Runtime rt = runtime;
        if (rt != null) {
            rt.reloadScripts();
        }
    }

    public static String version() {
        Runtime rt = runtime;
        return rt == null ? null : rt.version();
    }

    // The hosting runtime the static calls above forward to; without one they answer defaults.
    public interface Runtime {
        int fire(String event, String key, Map<String, Object> environment);

        /** Fire an event knowing which player it is about. */
        default int fire(String event, String key, Map<String, Object> environment,
                         UUID player) {
            return fire(event, key, environment);
        }

        /** Fire an event for a player with a cancellation handle a handler may set. */
        default int fire(String event, String key, Map<String, Object> environment,
                         UUID player, Cancellable cancellable) {
            return fire(event, key, environment, player);
        }

        Object getVariable(String ownerName, String key);

        void setVariable(String ownerName, String key, Object value);

        String encode(Object value);

        Object decode(String text);

        /** A plugin's current state as a string, or null when it is not known. */
        default String pluginState(String name) {
            return null;
        }

        /** The party members of a player. Empty by default. */
        default List<String> party(String player) {
            return new ArrayList<>();
        }

        /** Announce a party before dispatching an event about one of its members. A no-op by
         *  default. */
        default void expectParty(List<String> members) {
        }

        /** The currencies this server knows. Empty by default. */
        default List<String> currencies() {
            return new ArrayList<>();
        }

        /** What a player holds in a currency. */
        default double balance(UUID player, String currency) {
            return 0;
        }

        /** Set what a player holds, and answer with what they hold once that has happened. */
        default double setBalance(UUID player, String currency, double to) {
            return 0;
        }

        /** The runtime's item for a stack, or null when it has none. */
        default ItemValue item(ItemStack stack) {
            return null;
        }

        /** The underlying stack of an item the runtime holds, for an add-on to act on an item a
         *  handler returned. Null when it cannot. */
        default ItemStack stack(ItemValue item) {
            return null;
        }

        /** A value in the runtime's item shape, or null when it is not one the runtime knows. */
        default Object asItem(Object value) {
            return null;
        }

        void reloadScripts();

        String version();
    }

    public static void setRuntime(Runtime r) {
        runtime = r;
    }

    private static volatile Runtime runtime;

    public static Node.Statement statement(Reader line) {
        for (Registered<StatementRule> r : STATEMENTS) {
            if (r.rule.matches(line)) {
                return Owner.guard(r.owner, r.rule.parse(line));
            }
        }
        return null;
    }

    public static Node.Expression expression(Reader line) {
        for (Registered<ExpressionRule> r : EXPRESSIONS) {
            if (r.rule.matches(line)) {
                return itemsAsValues(Owner.guard(r.owner, r.rule.parse(line)));
            }
        }
        return null;
    }

    /** Resolve what a parsed add-on expression produces to the form it hands to a script: a value the
     *  runtime recognises as an item becomes that item, and anything else is kept exactly as it came.
     *  Literals, player references and targets are not wrapped, so a script can still write back to
     *  a target. */
    private static Node.Expression itemsAsValues(Node.Expression parsed) {
        if (parsed == null || parsed instanceof Node.Literal || parsed instanceof Node.PlayerRef
                || parsed instanceof Node.Target) {
            return parsed;
        }
        return new ItemsAsValues(parsed);
    }

    private static final class ItemsAsValues implements Node.Expression {
        private final Node.Expression inner;

        ItemsAsValues(Node.Expression inner) {
            this.inner = inner;
        }

        @Override
        public Object eval(ExecutionContext ctx) {
            Object v = inner.eval(ctx);
            if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                    || v instanceof ItemValue) {
                return v;
            }
            Runtime rt = runtime;
            Object asItem = rt == null ? null : rt.asItem(v);
            return asItem != null ? asItem : v;
        }
    }

    /** Whether anything has registered an expression. */
    public static boolean hasExpressions() {
        return !EXPRESSIONS.isEmpty();
    }

    public static boolean hasStatements() {
        return !STATEMENTS.isEmpty();
    }

    /** The add-on that registered an event, or null when none did. */
    public static String eventAddon(String name) {
        for (Registered<String> event : EVENTS) {
            if (event.rule.equals(name)) {
                return event.addon;
            }
        }
        return null;
    }

    /** Whether anything has registered under a name, either as the add-on name or as the name of the
     *  plugin that supplied a rule. */
    public static boolean isRegistered(String addon) {
        List<? extends Registered<?>>[] all = new List[] { STATEMENTS, EXPRESSIONS, EVENTS, CONDITIONS,
                MATCHERS };
        for (List<? extends Registered<?>> rules : all) {
            for (Registered<?> r : rules) {
                if (r.addon.equalsIgnoreCase(addon) || addon.equalsIgnoreCase(Owner.name(r.owner))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String pluginState(String name) {
        Runtime rt = runtime;
        return rt == null ? null : rt.pluginState(name);
    }

    /** The registered event names. */
    public static List<String> events() {
        List<String> list = new ArrayList<>();
        for (Registered<String> r : EVENTS) {
            list.add(r.rule);
        }
        // Longest first, so one event is never answered when another starts the same way.
        list.sort((a, b) -> b.length() - a.length());
        return list;
    }

    private static final class Registered<T> {
        final String addon;
        final T rule;
        final Object owner;

        Registered(String addon, T rule) {
            this(addon, rule, null);
        }

        Registered(String addon, T rule, Object owner) {
            this.addon = addon;
            this.rule = rule;
            this.owner = owner;
        }
    }
}
