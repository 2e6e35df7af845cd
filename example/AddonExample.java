// An add-on plugin registers a statement; the engine parses a line with it and runs it, then the
// plugin is switched off and the same parsed line stops with the guard's message.
// Run after the build: java -cp target/classes example/AddonExample.java
import dev.zenlenix.api.Reader;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.ExecutionContext;

import org.bukkit.plugin.java.JavaPlugin;

public class AddonExample {

    /** The add-on: its rule reads "greet <name>" and prints a greeting. */
    public static final class Greeter extends JavaPlugin {
        void register() {
            ZenleNixAPI.registerStatement("Greeter", new ZenleNixAPI.StatementRule() {
                @Override
                public boolean matches(Reader line) {
                    return line.line().startsWith("greet ");
                }

                @Override
                public Node.Statement parse(Reader line) {
                    String who = line.line().substring("greet ".length());
                    return ctx -> System.out.println("Hello, " + who + "!");
                }
            });
        }
    }

    public static void main(String[] args) {
        Greeter plugin = new Greeter();
        plugin.setEnabled(true);
        plugin.register();

        // The engine's part: parse the line once, then run it.
        Node.Statement line = ZenleNixAPI.statement(new Reader("greet Steve"));
        ExecutionContext ctx = new ExecutionContext(null, "example", 0, null, null, null, null, new String[0]);
        line.exec(ctx);

        plugin.setEnabled(false);
        try {
            line.exec(ctx);
        } catch (ScriptException stopped) {
            System.out.println(stopped.getMessage());
        }
    }
}
