// Stands in for the install4j launcher API (com.install4j.api.launcher.Variables), which no
// registry serves. The launcher would answer from the variables compiled into the installer;
// here a compiler variable is read from the JVM system property of the same name
// (e.g. -Dsys.updatesUrl=...).
package com.install4j.api.launcher;

import java.io.IOException;

public class Variables {

    private Variables() {
    }

    public static String getCompilerVariable(String variableName) throws IOException {
        String value = System.getProperty(variableName);
        if (value == null) {
            throw new IOException("Compiler variable " + variableName + " is not set");
        }
        return value;
    }
}
