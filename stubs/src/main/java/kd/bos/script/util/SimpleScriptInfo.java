/* Stand-in for the platform's plain script description: name, text and whether it is a user's script. */
package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {

    private final String name;
    private final String content;
    private final boolean userScript;

    public SimpleScriptInfo(String name, String content, boolean userScript) {
        this.name = name;
        this.content = content;
        this.userScript = userScript;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public boolean isUserScript() {
        return userScript;
    }
}
