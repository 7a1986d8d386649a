/*
 * Stand-in for the platform's script executor, on Nashorn. One executor per thread (getOrCreate).
 * init names the module configurations: resources of "globalName=java.class.Name" lines; begin
 * opens a fresh global scope in which each of those Java types is bound to its name; exec runs the
 * scripts in order in that scope, each with its name as file name and as the global "scriptName"
 * while it runs; getContext gives the globals.
 */
package kd.bos.script;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ScriptExecutor {
    private static final Log log = LogFactory.getLog(ScriptExecutor.class);
    private static final ThreadLocal<ScriptExecutor> EXECUTORS = ThreadLocal.withInitial(ScriptExecutor::new);

    private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
    private final Map<String, String> javaTypes = new LinkedHashMap<>();
    private Bindings context;

    private ScriptExecutor() {
    }

    public static ScriptExecutor getOrCreate() {
        return EXECUTORS.get();
    }

    public void init(Consumer<InitContext> initializer) {
        javaTypes.clear();
        initializer.accept(new InitContext());
    }

    public void begin() {
        context = engine.createBindings();
        javaTypes.forEach((name, className) -> eval("ScriptModule:" + name,
                "var " + name + " = Java.type('" + className + "');"));
    }

    public void exec(ScriptInfo[] scripts) {
        for (ScriptInfo script : scripts) {
            log.info(String.format("exec %s script %s", script.isUserScript() ? "user" : "platform", script.getName()));
            context.put("scriptName", script.getName());
            eval(script.getName(), script.getContent());
        }
    }

    public Bindings getContext() {
        return context;
    }

    private void eval(String name, String content) {
        context.put(ScriptEngine.FILENAME, name);
        try {
            engine.eval(content, context);
        } catch (ScriptException e) {
            throw new KDException(e, BosErrorCode.bOS, "script " + name + " failed: " + e.getMessage());
        }
    }

    /** What init's callback gets: it names the module configurations to load. */
    public final class InitContext {

        public void require(String[] confPaths) {
            for (String path : confPaths) {
                Properties conf = new Properties();
                try (InputStream in = ScriptExecutor.class.getResourceAsStream(path)) {
                    if (in == null) {
                        throw new KDException(BosErrorCode.bOS, "script module configuration not found: " + path);
                    }
                    conf.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new KDException(e, BosErrorCode.bOS, e.getMessage());
                }
                for (String name : conf.stringPropertyNames()) {
                    javaTypes.put(name, conf.getProperty(name).trim());
                }
            }
        }
    }
}
