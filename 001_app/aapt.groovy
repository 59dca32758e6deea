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

def assets = new File(target, 'assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(System.out, err)
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + err)
project.addCompileSourceRoot(rDir.path)
// Stand-ins for hosts and services that can't be had here (each file says what it stands for).
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)

// Robolectric finds the app's manifest, resources and package through this file.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(project.basedir, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=com.zennotor.igneous\n"
