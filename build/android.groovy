// Run by gmavenplus: resolves the AARs of android.aars as Gradle does, puts their classes.jar on the
// classpath, merges their resources with aapt and writes the configuration that Robolectric reads.
import org.apache.maven.artifact.DefaultArtifact as MavenArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def system = session.container.lookup(RepositorySystem)
def repos = project.remoteProjectRepositories
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def target = new File(project.build.directory)

def best = [:]
def floors = [:]
def queue = new ArrayDeque(project.properties['android.aars'].trim().split(/\s+/) as List)
def raise = { String ga, String v ->
    if (newer(v, floors[ga])) floors[ga] = v
    if (best[ga] != null && newer(v, best[ga])) queue << ga + ':' + v
}
while (queue) {
    def (g, a, v) = queue.poll().split(':')
    def ga = g + ':' + a
    if (floors[ga] != null && newer(floors[ga], v)) v = floors[ga]
    if (!newer(v, best[ga])) continue
    best[ga] = v
    // X-android or X-jvm raises its Kotlin Multiplatform root X.
    def kmp = a =~ /^(.*)-(android|jvm)$/
    if (kmp) raise(g + ':' + kmp[0][1], v)
    def pom = system.readArtifactDescriptor(session.repositorySession,
            new ArtifactDescriptorRequest(new DefaultArtifact(ga + ':pom:' + v), repos, null))
    def coords = { it.artifact.groupId + ':' + it.artifact.artifactId + ':' + it.artifact.version.replaceAll(/[\[\]()]/, '').split(',')[0] }
    pom.managedDependencies.each { raise(*coords(it).split(/:(?=[^:]+$)/)) }
    pom.dependencies.findAll { it.scope in ['compile', 'runtime'] && !it.optional }.each { queue << coords(it) }
}

def resolve = { String coords ->
    try {
        system.resolveArtifact(session.repositorySession, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file
    } catch (Exception ignored) {
        null // a Kotlin Multiplatform root has none
    }
}

// Debian's aapt (Android 10) rejects <id name="x"/> and the API 31 attribute lStar.
def resDirs = []
def packages = []
def unpack = { File aar ->
    def dir = new File(target, 'aars/' + aar.name - '.aar')
    def res = new File(dir, 'res')
    if (!dir.exists()) {
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def f = new File(dir, e.name)
                f.parentFile.mkdirs()
                f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
        if (res.exists()) res.eachFileRecurse { f ->
            if (f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            }
        }
    }
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (res.list()) resDirs << res.path
    [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
}

// Maven's artifacts (its AARs swapped for their classes.jar), then the libraries, the highest version winning.
def handler = new DefaultArtifactHandler('jar').tap { addedToClasspath = true }
def artifacts = [:]
project.artifacts.each { art ->
    if (art.type == 'aar') {
        def jar = unpack(art.file)[0]
        art = new MavenArtifact(art.groupId, art.artifactId, art.version, art.scope, 'jar', null, handler)
        art.file = jar
    }
    artifacts[art.groupId + ':' + art.artifactId] = art
}
best.each { ga, v ->
    def file = resolve(ga + ':aar:' + v) ?: resolve(ga + ':jar:' + v)
    if (file == null || !newer(v, artifacts[ga]?.version)) return
    def (g, a) = ga.split(':')
    (file.name.endsWith('.aar') ? unpack(file) : [file]).eachWithIndex { jar, i ->
        def art = new MavenArtifact(g, a, v, 'compile', 'jar', i ? jar.name : null, handler)
        art.file = jar
        artifacts[ga + (i ? ':' + jar.name : '')] = art
    }
}
project.setResolvedArtifacts(new LinkedHashSet(artifacts.values()))

// The app's resources win; its hand-written R stays (public.xml pins its ids): aapt writes the libraries' R.
def generated = new File(target, 'generated-sources/aapt')
generated.mkdirs()
def apk = new File(target, 'app.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
               '-S', 'src/main/res'] + resDirs.collectMany { ['-S', it] } +
        ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', generated.path, '-F', apk.path,
         '--custom-package', packages[0], '--extra-packages', packages.unique().join(':')]
def aapt = command.execute(null, project.basedir)
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue()) throw new IllegalStateException('aapt failed: ' + command.join(' '))
project.addCompileSourceRoot(generated.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = 'android_merged_manifest=' + new File(project.basedir, 'src/main/AndroidManifest.xml') +
        '\nandroid_resource_apk=' + apk + '\nandroid_custom_package=it.alranex.app\n'
