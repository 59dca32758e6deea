// Android build steps that Maven lacks, run in generate-sources: unpack each AAR so that its
// classes.jar joins the class paths, then compile the resources of the app and its libraries with
// Debian's aapt, which writes R for each package and the resources.ap_ that Robolectric loads.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import javax.xml.parsers.DocumentBuilderFactory
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def resDirs = []
def packages = []

def unzip = { File zip, File into ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(into, e.name)
        if (e.directory) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zf.getInputStream(e) }
    }
    zf.close()
}

project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(aars, "${a.groupId}-${a.artifactId}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        // aapt v1 rejects a few aapt2-only forms that some AARs hold.
        def resDir = new File(dir, 'res')
        if (resDir.isDirectory()) resDir.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.getText('UTF-8')
            def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    .replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')
                    .replaceAll(/<attr name="(android:[^"]+)" format="[^"]*"/, '<attr name="$1"')
            if (f.parentFile.name.startsWith('layout')) fixed = fixed.replaceAll(/"@id\//, '"@+id/')
            if (fixed != text) f.setText(fixed, 'UTF-8')
        }
    }
    def classes = new File(dir, 'classes.jar')
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    a.file = classes.exists() ? classes : a.file
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) {
        resDirs << res
        def manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, 'AndroidManifest.xml'))
        packages << manifest.documentElement.getAttribute('package')
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', rDir.path, '-F', apk.path, '--extra-packages', packages.unique().join(':'),
           '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
// The stand-in for the Java language server (stubs/jdtls) becomes the server's launcher jar in
// assets/jdt/plugins, with Gson beside it on its Class-Path; the setup copies assets/jdt to filesDir.
def jdtClasses = new File(target, 'jdtls-classes')
def gson = project.artifacts.find { it.groupId == 'com.google.code.gson' && it.artifactId == 'gson' }.file
def jdtSources = new File(project.basedir, 'stubs/jdtls').listFiles().findAll { it.name.endsWith('.java') }*.path
jdtClasses.mkdirs()
if (javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null,
        (['-d', jdtClasses.path, '-cp', gson.path, '--release', '17'] + jdtSources) as String[]) != 0) {
    throw new IllegalStateException('stubs/jdtls failed to compile')
}
def plugins = new File(target, 'assets/jdt/plugins')
plugins.mkdirs()
new File(plugins, 'gson.jar').bytes = gson.bytes
def jdtManifest = new java.util.jar.Manifest()
jdtManifest.mainAttributes.putValue('Manifest-Version', '1.0')
jdtManifest.mainAttributes.putValue('Main-Class', 'jdtls.LanguageServer')
jdtManifest.mainAttributes.putValue('Class-Path', 'gson.jar')
new java.util.jar.JarOutputStream(new FileOutputStream(new File(plugins, 'org.eclipse.equinox.launcher_1.6.400.jar')), jdtManifest).withCloseable { jar ->
    jdtClasses.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        jar.putNextEntry(new java.util.jar.JarEntry(jdtClasses.toPath().relativize(f.toPath()).join('/')))
        jar.write(f.bytes)
        jar.closeEntry()
    }
}

// The tips' art (module_tip/TipHelperImpl) has no source here: each is a plain placeholder image.
['tip_explorer_hold', 'tip_tab_hold_1', 'tip_tab_hold_2', 'tip_editor_stripe', 'tip_editor_read_only', 'tip_temp',
 'tip_settings_console', 'tip_explorer_select_1', 'tip_explorer_select_2', 'tip_console_export_1',
 'tip_console_export_2', 'tip_explorer_maven_dependency', 'tip_explorer_maven_run_configuration'].eachWithIndex { name, i ->
    def png = new File(target, "assets/${name}.png")
    png.parentFile.mkdirs()
    def image = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB)
    // One solid colour each, so the pages tell apart.
    for (x in 0..15) for (y in 0..15) image.setRGB(x, y, java.awt.Color.HSBtoRGB((float) (i / 13), 0.5f, 0.9f))
    javax.imageio.ImageIO.write(image, 'png', png)
}
// The library sources the setup installs beside JDT (SetupDialogFragment.installLibSources): a zip
// of the language server stand-in's sources.
new java.util.zip.ZipOutputStream(new FileOutputStream(new File(target, 'assets/jdt_src.zip'))).withCloseable { zip ->
    new File(project.basedir, 'stubs/jdtls').listFiles().findAll { it.name.endsWith('.java') }.sort().each { f ->
        zip.putNextEntry(new java.util.zip.ZipEntry('jdtls/' + f.name))
        zip << f.bytes
        zip.closeEntry()
    }
}

// The JShell add-on's module holds assets/jshell/jshell.jar, which JShellProcessImpl.finish copies
// under filesDir and its process puts on the class path: the jdk.jshell module of this build's JDK.
def jshellJar = new File(target, 'assets/jshell/jshell.jar')
jshellJar.parentFile.mkdirs()
def jshellModule = java.nio.file.FileSystems.getFileSystem(URI.create('jrt:/')).getPath('modules', 'jdk.jshell')
new java.util.jar.JarOutputStream(new FileOutputStream(jshellJar)).withCloseable { jar ->
    java.nio.file.Files.walk(jshellModule).filter { java.nio.file.Files.isRegularFile(it) }.sorted().each { f ->
        jar.putNextEntry(new java.util.jar.JarEntry(jshellModule.relativize(f).toString()))
        jar.write(java.nio.file.Files.readAllBytes(f))
        jar.closeEntry()
    }
}

// The Maven add-on's files (assets/maven, copied by MavenImpl.finish): the jars of the served
// Apache Maven distribution (unpacked into target/maven-dist by the pom) in lib/, the launcher
// stand-in (stubs/maven) with Maven's logging settings as maven.jar, and the toolchains file.
def jarUp = { File classes, File jar ->
    jar.parentFile.mkdirs()
    new java.util.jar.JarOutputStream(new FileOutputStream(jar)).withCloseable { out ->
        classes.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            out.putNextEntry(new java.util.jar.JarEntry(classes.toPath().relativize(f.toPath()).join('/')))
            out.write(f.bytes)
            out.closeEntry()
        }
    }
}
def compile = { List<String> args, String what ->
    if (javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null, args as String[]) != 0) {
        throw new IllegalStateException(what + ' failed to compile')
    }
}
def mavenDist = new File(target, 'maven-dist').listFiles().find { it.name.startsWith('apache-maven-') }
def mavenLib = new File(target, 'assets/maven/lib')
mavenLib.mkdirs()
(new File(mavenDist, 'boot').listFiles() + new File(mavenDist, 'lib').listFiles()).findAll { it.name.endsWith('.jar') }.each {
    new File(mavenLib, it.name).bytes = it.bytes
}
def mavenClasses = new File(target, 'maven-launcher-classes')
mavenClasses.mkdirs()
compile(['-d', mavenClasses.path, '--release', '17', new File(project.basedir, 'stubs/maven/Main.java').path], 'stubs/maven')
new File(mavenClasses, 'simplelogger.properties').bytes = new File(mavenDist, 'conf/logging/simplelogger.properties').bytes
jarUp(mavenClasses, new File(target, 'assets/maven/maven.jar'))
new File(target, 'assets/maven/toolchains.xml').bytes = new File(project.basedir, 'stubs/maven/toolchains.xml').bytes

def assets = new File(target, 'assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + err)
// Gradle and its helper (the add-on 7; GradleLauncher.install copies assets/gradle): the stand-in
// (stubs/gradle) with the project model classes it writes, as gradle.jar. Its model classes need R,
// so it is made after aapt and added to resources.ap_.
def gradleClasses = new File(target, 'gradle-classes')
gradleClasses.mkdirs()
compile(['-d', gradleClasses.path, '-cp', project.artifacts*.file*.path.join(File.pathSeparator),
         '-sourcepath', new File(project.basedir, 'src/main/java').path + File.pathSeparator + rDir.path, '-proc:none',
         new File(project.basedir, 'stubs/gradle/com/zennotor/igneous/Main.java').path], 'stubs/gradle')
// Outside target/assets, which aapt has already packed.
def gradleAsset = new File(target, 'gradle-asset')
jarUp(gradleClasses, new File(gradleAsset, 'assets/gradle/gradle.jar'))
def added = ['aapt', 'add', apk.path, 'assets/gradle/gradle.jar'].execute(null, gradleAsset)
added.consumeProcessOutput(System.out, System.err)
if (added.waitFor() != 0) throw new IllegalStateException('aapt add failed')
// Robolectric's AssetManager lists an asset folder's whole subtree and shows a sub-folder in it
// only when the APK has an entry for that folder, which aapt never writes; FileUtils' asset
// copies need the sub-folders, so an entry is added for each.
def withDirs = new File(target, 'resources.ap_.tmp')
new java.util.zip.ZipFile(apk).withCloseable { zf ->
    def dirs = new TreeSet<String>()
    zf.entries().each { e ->
        for (def p = e.name; p.startsWith('assets/') && p.lastIndexOf('/') > 'assets'.length(); ) {
            p = p.substring(0, p.lastIndexOf('/'))
            dirs << p + '/'
        }
    }
    new java.util.zip.ZipOutputStream(new FileOutputStream(withDirs)).withCloseable { out ->
        zf.entries().each { e ->
            def copy = new java.util.zip.ZipEntry(e)
            copy.compressedSize = -1
            out.putNextEntry(copy)
            out << zf.getInputStream(e)
            out.closeEntry()
        }
        dirs.each { out.putNextEntry(new java.util.zip.ZipEntry(it)); out.closeEntry() }
    }
}
apk.delete()
withDirs.renameTo(apk)
project.addCompileSourceRoot(rDir.path)
// Stand-ins for hosts and services that can't be had here (each file says what it stands for).
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)

// Robolectric finds the app's manifest, resources and package through this file.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(project.basedir, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=com.zennotor.igneous\n"
