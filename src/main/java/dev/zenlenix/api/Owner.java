package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.ExecutionContext;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin behind a parsing rule, and a guard that lets the rule keep its place while its plugin
 * is off. A rule is registered under a name, but nothing ties that name to the plugin that supplied
 * the code, so a plugin that disables leaves its rules behind and a script that named them keeps
 * parsing. This asks the class loader instead: the class came out of that plugin, or it did not.
 *
 * <p>When the plugin lookup fails, the rule has no owner and is never guarded.</p>
 */
final class Owner {

    private Owner() {
    }

    /** The plugin a rule came from, or null when it did not come from one at all. Rules whose
     *  classes share this class's loader are never looked up. */
    static Object of(Object rule) {
        if (rule == null) {
            return null;
        }
        try {
            ClassLoader loader = rule.getClass().getClassLoader();
            // Classes from the bootstrap loader or from this class's own loader get no owner, so
            // their rules are never checked.
            if (loader == null || loader == Owner.class.getClassLoader()) {
                return null;
            }
            return JavaPlugin.getProvidingPlugin(rule.getClass());
        } catch (Throwable notAPlugin) {
            return null;
        }
    }

    static String name(Object owner) {
        try {
            return owner == null ? "" : ((Plugin) owner).getName();
        } catch (Throwable e) {
            return "";
        }
    }

    /** Running, asked afresh every time, because the answer changes while the parsed script sits
     *  there unchanged. */
    private static void check(Object owner) {
        boolean on;
        try {
            on = ((Plugin) owner).isEnabled();
        } catch (Throwable e) {
            // If asking the plugin fails, the line is treated as running, so a failed lookup never
            // blocks a script.
            on = true;
        }
        if (!on) {
            throw new ScriptException(
                    name(owner) + " is not running, so this line cannot be used now");
        }
    }

    static Node.Statement guard(Object owner, Node.Statement statement) {
        if (owner == null || statement == null) {
            return statement;
        }
        // The check happens on each run, not when the guard is built, so a plugin disabled after
        // parsing stops the line.
        return ctx -> {
            check(owner);
            statement.exec(ctx);
        };
    }

    static Node.Expression guard(Object owner, Node.Expression expression) {
        if (owner == null || expression == null || expression instanceof Node.Literal
                || expression instanceof Node.PlayerRef || expression instanceof Node.Stored) {
            return expression;
        }
        // A target keeps its get and set through the guard, so assignments still reach it.
        if (expression instanceof Node.Target) {
            return new GuardedTarget(owner, expression, (Node.Target) expression);
        }
        return ctx -> {
            check(owner);
            return expression.eval(ctx);
        };
    }

    /** A guarded expression that is also a target. */
    private static final class GuardedTarget implements Node.Expression, Node.Target {
        private final Object owner;
        private final Node.Expression expression;
        private final Node.Target target;

        GuardedTarget(Object owner, Node.Expression expression, Node.Target target) {
            this.owner = owner;
            this.expression = expression;
            this.target = target;
        }

        @Override
        public Object eval(ExecutionContext ctx) {
            // Each of eval, get and set checks first, so a target of a stopped plugin can be
            // neither read nor assigned.
            check(owner);
            return expression.eval(ctx);
        }

        @Override
        public Object get(ExecutionContext ctx) {
            check(owner);
            return target.get(ctx);
        }

        @Override
        public void set(ExecutionContext ctx, Object value) {
            check(owner);
            target.set(ctx, value);
        }
    }
}
