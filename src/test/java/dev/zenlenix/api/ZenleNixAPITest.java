package dev.zenlenix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.ItemValue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ZenleNixAPITest {
    private final ExecutionContext ctx = new ExecutionContext(null, "test", 1, null, "Steve", null, null, new String[0]);

    @AfterEach
    void forget() {
        ZenleNixAPI.unregister("Shop");
        ZenleNixAPI.unregister("Keys");
        ZenleNixAPI.setRuntime(null);
    }

    /** A rule for lines starting with a word. */
    private abstract static class Starts {
        private final String word;

        Starts(String word) {
            this.word = word;
        }

        public boolean matches(Reader line) {
            return line.line().startsWith(word);
        }
    }

    @Test
    void theParserGetsRunnableNodesFromTheRulesRegistered() {
        assertNull(ZenleNixAPI.statement(new Reader("sell 5")));
        class Sell extends Starts implements ZenleNixAPI.StatementRule {
            Sell() {
                super("sell ");
            }

            public Node.Statement parse(Reader line) {
                return c -> c.locals[0] = line.line().substring(5);
            }
        }
        class Price extends Starts implements ZenleNixAPI.ExpressionRule {
            Price() {
                super("price of ");
            }

            public Node.Expression parse(Reader line) {
                return c -> line.line().length();
            }
        }
        class Cheap extends Starts implements ZenleNixAPI.ConditionRule {
            Cheap() {
                super("is cheap");
            }

            public Node.Expression parse(Node.Expression left, boolean negated, Reader line) {
                return c -> negated != (((Integer) left.eval(c)) < 20);
            }
        }
        ZenleNixAPI.registerStatement("Shop", new Sell());
        ZenleNixAPI.registerExpression("Shop", new Price());
        ZenleNixAPI.registerCondition("Shop", new Cheap());
        ZenleNixAPI.registerEvent("Shop", "Shop  Open", "shop close early");

        ZenleNixAPI.statement(new Reader("sell 5")).exec(ctx);
        assertEquals("5", ctx.locals[0]);
        Node.Expression price = ZenleNixAPI.expression(new Reader("price of apple"));
        assertEquals(14, price.eval(ctx));
        assertEquals(true, ZenleNixAPI.condition(price, false, new Reader("is cheap")).eval(ctx));
        assertEquals(false, ZenleNixAPI.condition(price, true, new Reader("is cheap")).eval(ctx));
        assertNull(ZenleNixAPI.expression(new Reader("sell 5")));
        assertEquals(List.of("shop close early", "shop open"), ZenleNixAPI.events());
        assertEquals("Shop", ZenleNixAPI.eventAddon("shop open"));
        assertTrue(ZenleNixAPI.isRegistered("shop") && ZenleNixAPI.hasStatements()
                && ZenleNixAPI.hasExpressions() && ZenleNixAPI.hasConditions());

        ZenleNixAPI.unregister("Shop");
        assertFalse(ZenleNixAPI.isRegistered("Shop") || ZenleNixAPI.hasStatements()
                || ZenleNixAPI.hasExpressions() || ZenleNixAPI.hasConditions());
        assertNull(ZenleNixAPI.eventAddon("shop open"));
    }

    @Test
    void itemKindsComeFromTheFirstMatcherThatKnowsTheItem() {
        ItemStack key = new ItemStack();
        ItemStack otherKey = new ItemStack();
        ItemStack dirt = new ItemStack();
        List<ItemStack> restored = new ArrayList<>();
        assertFalse(ZenleNixAPI.hasItemMatchers());
        ZenleNixAPI.registerItemMatcher("Keys", new ZenleNixAPI.ItemMatcher() {
            public String kind(ItemStack stack) {
                return stack == dirt ? null : "key";
            }

            public void restore(ItemStack stack) {
                restored.add(stack);
            }
        });
        ZenleNixAPI.registerItemMatcher("Shop", stack -> "anything");
        assertTrue(ZenleNixAPI.isRegistered("keys"));

        assertEquals("Keys\u0000key", ZenleNixAPI.itemKind(key));
        assertEquals("Shop\u0000anything", ZenleNixAPI.itemKind(dirt));
        assertEquals(true, ZenleNixAPI.sameItem(key, new ItemValue(otherKey)));
        assertEquals(false, ZenleNixAPI.sameItem(key, dirt));
        assertNull(ZenleNixAPI.sameItem("text", 5));
        ZenleNixAPI.restore(key);
        ZenleNixAPI.restore(dirt);
        assertEquals(List.of(key), restored);

        // Without a runtime there is no item shape; with one, stacks and results become its items.
        assertNull(ZenleNixAPI.item(key));
        ZenleNixAPI.setRuntime(runtime((name, args) -> switch (name) {
            case "item", "asItem" -> args.get(0) instanceof ItemStack ? new ItemValue(args.get(0)) : null;
            case "stack" -> ((ItemValue) args.get(0)).base();
            default -> null;
        }));
        assertSame(key, ZenleNixAPI.stack(ZenleNixAPI.item(key)));
        class Held extends Starts implements ZenleNixAPI.ExpressionRule {
            Held() {
                super("held");
            }

            public Node.Expression parse(Reader line) {
                return c -> key;
            }
        }
        ZenleNixAPI.registerExpression("Keys", new Held());
        Object held = ZenleNixAPI.expression(new Reader("held")).eval(ctx);
        assertSame(key, ((ItemValue) held).base());
    }

    @Test
    void eventsFiredFromOutsideReachTheRuntimeHandedIn() {
        assertEquals(0, ZenleNixAPI.fire("Boss Spawn", "k", Map.of()));
        assertFalse(ZenleNixAPI.fireCancellable("boss spawn", "k", Map.of(), null));
        List<String> seen = new ArrayList<>();
        UUID steve = UUID.randomUUID();
        ZenleNixAPI.setRuntime(runtime((name, args) -> {
            seen.add(args.get(0) + "/" + args.get(1) + "/" + args.size());
            if (args.size() == 5) {
                ((Cancellable) args.get(4)).setCancelled(args.get(1).equals("stop"));
            }
            return args.size();
        }));
        assertEquals(3, ZenleNixAPI.fire(" Boss Spawn ", "k", Map.of()));
        assertEquals(4, ZenleNixAPI.fire("boss spawn", "k", Map.of(), steve));
        assertEquals(5, ZenleNixAPI.fire("boss spawn", "k", Map.of(), steve, new ZenleNixAPI.Cancelled()));
        assertTrue(ZenleNixAPI.fireCancellable("Boss Spawn", "stop", Map.of(), steve));
        assertFalse(ZenleNixAPI.fireCancellable("boss spawn", "go", Map.of(), steve));
        assertEquals(List.of("boss spawn/k/3", "boss spawn/k/4", "boss spawn/k/5", "boss spawn/stop/5",
                "boss spawn/go/5"), seen);
    }

    @Test
    void runtimeBackedCallsForwardOrGiveTheDocumentedAnswers() {
        UUID steve = UUID.randomUUID();
        assertNull(ZenleNixAPI.getVariable("Shop", "x"));
        assertEquals("null", ZenleNixAPI.encode(5));
        assertNull(ZenleNixAPI.decode("5"));
        assertEquals(List.of(), ZenleNixAPI.party("Steve"));
        assertEquals(List.of(), ZenleNixAPI.currencies());
        assertEquals(0.0, ZenleNixAPI.setBalance(steve, "gold", 5));
        assertNull(ZenleNixAPI.version());
        assertNull(ZenleNixAPI.pluginState("Shop"));
        ZenleNixAPI.setVariable("Shop", "x", 1);
        ZenleNixAPI.expectParty(List.of("Steve"));
        ZenleNixAPI.reloadScripts();

        List<String> calls = new ArrayList<>();
        Map<String, Object> answers = Map.of("getVariable", 1, "encode", "<5>", "decode", 3,
                "party", List.of("Steve", "Alex"), "currencies", List.of("gold"), "balance", 7.0,
                "setBalance", 10.0, "version", "test-1", "pluginState", "Shop 1.0");
        ZenleNixAPI.setRuntime(runtime((name, args) -> {
            calls.add(name + args);
            return answers.get(name);
        }));
        ZenleNixAPI.setVariable("Shop", "x", 1);
        assertEquals(1, ZenleNixAPI.getVariable("Shop", "x"));
        assertEquals("<5>", ZenleNixAPI.encode(5));
        assertEquals(3, ZenleNixAPI.decode("abc"));
        assertEquals(List.of("Steve", "Alex"), ZenleNixAPI.party("Steve"));
        ZenleNixAPI.expectParty(List.of("Steve"));
        assertEquals(List.of("gold"), ZenleNixAPI.currencies());
        assertEquals(7.0, ZenleNixAPI.balance(steve, "gold"));
        assertEquals(10.0, ZenleNixAPI.setBalance(steve, "gold", 5));
        ZenleNixAPI.reloadScripts();
        assertEquals("test-1", ZenleNixAPI.version());
        assertEquals("Shop 1.0", ZenleNixAPI.pluginState("Shop"));
        assertEquals(List.of("setVariable[Shop, x, 1]", "getVariable[Shop, x]", "encode[5]", "decode[abc]",
                "party[Steve]", "expectParty[[Steve]]", "currencies[]", "balance[" + steve + ", gold]",
                "setBalance[" + steve + ", gold, 5.0]", "reloadScripts[]", "version[]", "pluginState[Shop]"), calls);
    }

    /** A runtime whose every call is answered from the method's name and arguments. */
    private static ZenleNixAPI.Runtime runtime(BiFunction<String, List<Object>, Object> answer) {
        return (ZenleNixAPI.Runtime) Proxy.newProxyInstance(ZenleNixAPITest.class.getClassLoader(),
                new Class<?>[] {ZenleNixAPI.Runtime.class},
                (proxy, method, args) -> answer.apply(method.getName(), args == null ? List.of() : Arrays.asList(args)));
    }
}
