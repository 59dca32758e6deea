/*
 * Stands in for the launcher class (R.string.misc_main) of the Maven build the app bundled, which
 * is not served. The build jars it as assets/maven/maven.jar beside the jars of the served Apache
 * Maven distribution (assets/maven/lib), and MavenImpl.launch runs it as it ran the bundled one:
 * java -Duser.home=<root> ... -cp maven.jar:lib/... Main <Maven arguments...> <debug>
 * file:<log4j.properties> <root>/.m2 <project folder> -Xms.. -Xmx..
 * It runs Maven in the project folder; the settings, toolchains and local repository are Maven's
 * own under user.home (<root>/.m2).
 */
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main {

    public static void main(String[] args) throws Exception {
        // The last six arguments are the launcher's: debug, log configuration, repository folder,
        // project folder and the heap sizes.
        int count = args.length - 6;
        List<String> mavenArgs = new ArrayList<>(Arrays.asList(args).subList(0, count));
        // The Console is no terminal: no colours, no progress lines, no prompts.
        mavenArgs.add("-B");
        if (Boolean.parseBoolean(args[count])) mavenArgs.add("-X");
        String project = args[count + 3];
        File home = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        System.setProperty("maven.home", home.getPath());
        System.setProperty("maven.multiModuleProjectDirectory", project);
        // MavenCli of the distribution's maven-embedder (lib/), on the class path the app gives.
        Class<?> cli = Class.forName("org.apache.maven.cli.MavenCli");
        System.exit((int) cli.getMethod("doMain", String[].class, String.class, PrintStream.class, PrintStream.class)
                .invoke(cli.getConstructor().newInstance(), mavenArgs.toArray(new String[0]), project, System.out, System.err));
    }
}
