package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.runtime.ExecutionContext;

import org.bukkit.plugin.java.JavaPlugin;

/** An add-on plugin for {@link OwnerTest}, which loads it through a class loader of its own: a
 *  statement that fills the first slot, and a box that can be read and set. */
public final class Boxes extends JavaPlugin implements Runnable {
    Object inBox = "empty";

    @Override
    public void run() {
        ZenleNixAPI.registerStatement("storage", new ZenleNixAPI.StatementRule() {
            public boolean matches(Reader line) {
                return line.line().equals("fill");
            }

            public Node.Statement parse(Reader line) {
                return ctx -> ctx.locals[0] = "filled";
            }
        });
        ZenleNixAPI.registerExpression("storage", new ZenleNixAPI.ExpressionRule() {
            public boolean matches(Reader line) {
                return line.line().equals("the box");
            }

            public Node.Expression parse(Reader line) {
                return new Box();
            }
        });
    }

    final class Box implements Node.Expression, Node.Target {
        public Object eval(ExecutionContext ctx) {
            return inBox;
        }

        public Object get(ExecutionContext ctx) {
            return inBox;
        }

        public void set(ExecutionContext ctx, Object value) {
            inBox = value;
        }
    }
}
