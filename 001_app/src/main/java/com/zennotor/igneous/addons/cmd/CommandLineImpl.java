/*
 * Holds the commands the built-in shell understands, in a singleton that is created on the first
 * initialize call. Its list pairs each CommandType with a name and a main text read from string
 * resources, and a static newline-separated list of names serves the help output. findCommand
 * looks up a typed word by exact name. The shell then acts on the entry's type, and for tool
 * commands it passes the main text as the first launcher argument.
 */
package com.zennotor.igneous.addons.cmd;

import android.content.Context;

import com.zennotor.igneous.R;

import java.util.ArrayList;
import java.util.List;

public class CommandLineImpl {

    /**
     * Built when the class loads from the lower-cased enum names of every type except HELP, each
     * followed by a newline: "javac\njar\njarsigner\n..." ending with "exit\n".
     */
    public static final StringBuilder commandNames = new StringBuilder();
    static {
        for(CommandType commandType : CommandType.values()) {
            if (commandType == CommandType.HELP) continue;
            commandNames.append(commandType.name().toLowerCase()).append("\n");
        }
    }
    public static CommandLineImpl instance;

    public static CommandLineImpl getInstance() {
        return instance;
    }

    /**
     * Creates the instance on the first call only, so later calls keep the strings from the first
     * context. getInstance returns null until this has run.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new CommandLineImpl(context);
        }
    }

    public final List<CommandEntry> commands;

    public CommandLineImpl(Context context) {

        // Order matters to findCommand, which returns the first entry whose name matches.
        commands = new ArrayList<>();

        commands.add(new CommandEntry(CommandType.JAVAC, context.getString(R.string.misc_cmd_javac),
                context.getString(R.string.misc_main_javac)));
        commands.add(new CommandEntry(CommandType.JAR, context.getString(R.string.misc_cmd_jartool),
                context.getString(R.string.misc_main_jartool)));
        commands.add(new CommandEntry(CommandType.JARSIGNER, context.getString(R.string.misc_cmd_jarsigner),
                context.getString(R.string.misc_main_jarsigner)));
        commands.add(new CommandEntry(CommandType.JAVADOC, context.getString(R.string.misc_cmd_javadoc),
                context.getString(R.string.misc_main_javadoc)));
        commands.add(new CommandEntry(CommandType.JDEPS, context.getString(R.string.misc_cmd_jdeps),
                context.getString(R.string.misc_main_jdeps)));
        commands.add(new CommandEntry(CommandType.JIMAGE, context.getString(R.string.misc_cmd_jimage),
                context.getString(R.string.misc_jimage_main)));
        commands.add(new CommandEntry(CommandType.JMOD, context.getString(R.string.misc_cmd_jmod),
                context.getString(R.string.misc_main_jmod)));
        commands.add(new CommandEntry(CommandType.JLINK, context.getString(R.string.misc_cmd_jlink),
                context.getString(R.string.misc_main_jlink)));
        commands.add(new CommandEntry(CommandType.JAVAH, context.getString(R.string.misc_cmd_javah),
                context.getString(R.string.misc_main_javah)));
        commands.add(new CommandEntry(CommandType.JAVAP, context.getString(R.string.misc_cmd_javap),
                context.getString(R.string.misc_main_javap)));

        // HELP and EXIT carry no main text; the shell handles both itself instead of starting a
        // process.
        commands.add(new CommandEntry(CommandType.HELP, context.getString(R.string.misc_cmd_help),null));
        commands.add(new CommandEntry(CommandType.EXIT, context.getString(R.string.misc_cmd_exit), null));
    }

    /**
     * Compares each entry's resource name, not its enum name, exactly and case-sensitively.
     * Returns null when nothing matches.
     */
    public CommandEntry findCommand(String name) {
        for(CommandEntry entry : commands) {
            if (entry.name.equals(name)) {
                return entry;
            }
        }
        return null;
    }
    public enum CommandType {
        JAVAC, JAR, JARSIGNER,
        JAVADOC, JDEPS, JIMAGE, JMOD, JLINK, JAVAH, JAVAP, HELP, EXIT
    }

    public static class CommandEntry {
        public final CommandType type;
        public final String name;
        public final String mainText;

        public CommandEntry(CommandType type, String name, String mainText) {
            this.type = type;
            this.name = name;
            this.mainText = mainText;
        }
    }


}
