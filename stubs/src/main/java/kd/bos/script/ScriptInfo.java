/* Stand-in for the platform's script description: a named piece of script text. */
package kd.bos.script;

public interface ScriptInfo {

    String getName();

    String getContent();

    /** true for a user's script (e.g. a plug-in script from the database), false for the platform's own. */
    boolean isUserScript();
}
