// Android-for-Maven glue, run by gmavenplus in the initialize phase (after Maven resolved <dependencies>).
// 1. resolves the AAR libraries listed in profile "android-libraries" the way Gradle would
//    (highest version wins, POM references to AAR-only artifacts fall back to .aar),
// 2. puts each AAR's classes.jar (+ libs/*.jar) on the compile/test class path,
// 3. merges the libraries' manifest components into target/android/AndroidManifest.xml and runs Debian's aapt
//    over app + library resources into target/resources.ap_ (ids pinned from the app's committed R.java),
// 4. writes non-transitive R classes for the libraries (symbols from each R.txt, ids from the apk),
// 5. writes com/android/tools/test_config.properties for Robolectric.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency as ADependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper

long t0 = System.currentTimeMillis()
File basedir = project.basedir
File target = new File(project.build.directory)
def prop = { String k, String d -> session.userProperties.getProperty(k) ?: project.properties.getProperty(k) ?: d }

// ---------- 0. sources: src/main/java and stubs/, less the files that build-excluded.txt lists ----------
// (a path or folder a line, relative to the project; '#' starts a comment). They are copied to
// target/built-sources, which replaces the compile source roots of kotlinc and javac.
List<String> excluded = new File(basedir, 'build-excluded.txt').readLines()*.replaceAll(/#.*/, '')*.trim().findAll { it }
File built = new File(target, 'built-sources')
Set<String> keep = []
['src/main/java', 'stubs'].each { root ->
    File dir = new File(basedir, root)
    if (dir.isDirectory()) dir.eachFileRecurse { f ->
        String rel = root + '/' + f.path.substring(dir.path.length() + 1).replace('\\', '/')
        if (f.isDirectory() || excluded.any { rel == it || rel.startsWith(it + '/') }) return
        String inside = f.path.substring(dir.path.length() + 1)
        File out = new File(built, inside); keep << out.path
        if (!out.exists() || out.lastModified() != f.lastModified() || out.length() != f.length()) {
            out.parentFile.mkdirs(); out.bytes = f.bytes; out.setLastModified(f.lastModified())
        }
    }
}
if (built.isDirectory()) built.eachFileRecurse { if (it.isFile() && !(it.path in keep)) it.delete() }
project.compileSourceRoots.clear()
project.addCompileSourceRoot(built.path)

// ---------- 1. resolve the android libraries ----------
def prof = (project.model.profiles + project.originalModel.profiles).find { it.id == 'android-libraries' }
if (prof == null) throw new IllegalStateException('profile android-libraries (the AAR dependency list) is missing')
def managed = project.dependencyManagement?.dependencies ?: []
def roots = prof.dependencies.collect { d ->
    String v = d.version ?: managed.find { it.groupId == d.groupId && it.artifactId == d.artifactId }?.version
    if (!v) throw new IllegalStateException("no version for ${d.groupId}:${d.artifactId}")
    new ADependency(new org.eclipse.aether.artifact.DefaultArtifact(d.groupId, d.artifactId, d.classifier ?: '',
            d.type == 'aar' ? 'aar' : 'jar', v), d.scope ?: 'compile')
}
RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null              // keep every version: we pick the highest ourselves
def repos = project.remoteProjectRepositories
def aetherArtifact = { String k, String e, String v -> def (g, a) = k.split(':'); new org.eclipse.aether.artifact.DefaultArtifact(g, a, '', e, v) }
// Version constraints, as Gradle applies them: the project's dependencyManagement (compose-bom) and the
// <dependencyManagement> of each chosen library's POM (AndroidX aligns its groups there) add candidate
// versions for modules that are in the graph anyway; the highest candidate wins.
Map<String, Set<String>> bom = [:]
managed.each { bom.computeIfAbsent(it.groupId + ':' + it.artifactId) { [] as Set } << it.version }
Map<String, List> pomConstraints = [:]
def constraintsOf = { a -> pomConstraints.computeIfAbsent(a.toString()) {
    repoSystem.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(a, repos, null)).managedDependencies
            .collect { [it.artifact.groupId + ':' + it.artifact.artifactId, it.artifact.version] } } }
Set<String> unpublished = []
Map<String, List> extraRoots = [:]               // winners that no POM reached at that version: collected as roots
Map<String, String> winners = null               // "g:a" -> version
Map<String, String> ext = [:]                    // "g:a" -> jar|aar
Set<String> main = []                            // reachable without a test edge
for (int pass = 0; pass < 10; pass++) {
    def graph = repoSystem.collectDependencies(rs, new CollectRequest(
            roots + extraRoots.collect { k, x -> new ADependency(aetherArtifact(k, x[1], x[0]), x[2]) }, [], repos)).root
    Set<String> nodes = []
    winners = null
    for (int round = 0; round < 20; round++) {
        Map<String, Set<String>> cand = [:]
        Set<String> visited = [], mainNow = []
        def walk
        walk = { node, boolean isMain ->
            for (c in node.children) {
                def a = c.artifact
                String k = a.groupId + ':' + a.artifactId
                boolean m = isMain && c.dependency.scope != 'test'
                cand.computeIfAbsent(k) { [] as Set } << a.version     // a candidate, even if it loses
                nodes << k + ':' + a.version
                if (a.extension == 'aar') ext[k] = 'aar' else ext.putIfAbsent(k, a.extension)
                if (m) mainNow << k
                // descend only into the version that currently wins: the dependencies of losers don't count
                if ((winners == null || winners[k] == a.version) && visited.add(k + ':' + a.version + ':' + m)) {
                    if (winners != null) constraintsOf(a).each { ck, cv -> cand.computeIfAbsent('~' + ck) { [] as Set } << cv }
                    walk(c, m)
                }
            }
        }
        walk(graph, true)
        def next = cand.findAll { k, vs -> !k.startsWith('~') }.collectEntries { k, vs ->
            [k, (vs + (bom[k] ?: []) + (cand['~' + k] ?: [])).findAll { it ==~ /[\w.\-]+/ && !(k + ':' + it in unpublished) }
                    .max { new ComparableVersion(it) }] }
        main = mainNow
        if (next == winners) break
        winners = next
    }
    def absent = winners.findAll { k, v -> !(k + ':' + v in nodes) }
    if (!absent) break
    absent.each { k, v ->
        try {   // a constraint may name a version that was never published (kotlinx-serialization-bom does)
            repoSystem.resolveArtifact(rs, new ArtifactRequest(aetherArtifact(k, 'pom', v), repos, null))
            extraRoots[k] = [v, ext[k] ?: 'jar', k in main ? 'compile' : 'test']
        } catch (ArtifactResolutionException e) { unpublished << k + ':' + v }
    }
}
// Gradle hands an Android consumer the -android variant of a multiplatform module; POMs sometimes name the -jvm one
winners = winners.findAll { k, v -> ext[k] in ['jar', 'aar'] && !(k.endsWith('-jvm') && winners.containsKey(k[0..-5] + '-android')) }

def request = { String k, String e -> def (g, a) = k.split(':'); new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, '', e, winners[k]), repos, null) }
def results
try { results = repoSystem.resolveArtifacts(rs, winners.keySet().collect { request(it, ext[it]) }) }
catch (ArtifactResolutionException e) { results = e.results }
Map<String, File> files = [:]
List<String> retry = []
results.each { r -> String k = r.request.artifact.groupId + ':' + r.request.artifact.artifactId; if (r.resolved) files[k] = r.artifact.file else retry << k }
if (retry) {   // POMs often reference AAR-only artifacts without <type>aar</type>
    try { results = repoSystem.resolveArtifacts(rs, retry.collect { request(it, 'aar') }) }
    catch (ArtifactResolutionException e) { results = e.results }
    results.each { r ->
        String k = r.request.artifact.groupId + ':' + r.request.artifact.artifactId
        if (r.resolved) files[k] = r.artifact.file
        else if (k in roots.collect { it.artifact.groupId + ':' + it.artifact.artifactId }) throw new IllegalStateException("cannot resolve $k:${winners[k]}: ${r.exceptions}")
        else log.info("android: no jar or aar for $k:${winners[k]} (a POM-only module), skipped")
    }
}
winners = winners.findAll { k, v -> files[k] }

// ---------- 2. class path: merge with Maven's own resolution, explode AARs ----------
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true; jarHandler.extension = 'jar'; jarHandler.language = 'java'
Map<String, Object> byKey = new LinkedHashMap<>()
project.artifacts.each { a -> byKey[a.groupId + ':' + a.artifactId + ':' + (a.classifier ?: '')] = a }
winners.each { k, v ->
    def old = byKey[k + ':']
    String scope = k in main ? 'compile' : 'test'
    if (old != null && new ComparableVersion(old.version) >= new ComparableVersion(v)) {
        if (scope == 'compile' && old.scope == 'test') old.scope = 'compile'
        return
    }
    def (g, a) = k.split(':')
    def art = new DefaultArtifact(g, a, v, scope, 'jar', null, jarHandler)
    art.file = files[k]
    byKey[k + ':'] = art
}
File aarRoot = new File(target, 'aar')
List libraries = []   // [dir, package]
List extra = [], noClasses = []
byKey.values().each { a ->
    if (!a.file?.name?.endsWith('.aar')) return
    File dir = new File(aarRoot, a.groupId + '/' + a.artifactId + '-' + a.version)
    File done = new File(dir, '.exploded')
    if (!done.exists()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory && (it.name in ['classes.jar', 'R.txt', 'AndroidManifest.xml'] ||
                    it.name ==~ /(res|assets)\/.+/ || it.name ==~ /libs\/[^\/]+\.jar/) && !it.name.contains('..') }.each { e ->
                File f = new File(dir, e.name); f.parentFile.mkdirs()
                f.withOutputStream { o -> o << z.getInputStream(e) }
            }
        }
        done.text = a.file.path
    }
    a.file = new File(dir, 'classes.jar')     // absent in the AARs of multiplatform "root" modules
    a.artifactHandler = jarHandler
    if (!a.file.exists()) noClasses << a
    new File(dir, 'libs').listFiles()?.sort()?.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', 'libs-' + j.name - '.jar', jarHandler)
        x.file = j; extra << x
    }
    String pkg = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    libraries << [dir: dir, pkg: pkg, scope: a.scope]
}
// a -jvm jar from <dependencies> must not sit beside the -android variant of the same module
def dropped = byKey.findAll { k, a -> k.endsWith('-jvm:') && byKey.containsKey(k[0..-6] + '-android:') }.values()
project.resolvedArtifacts = new LinkedHashSet(byKey.values() - noClasses - dropped + extra)
new File(target, 'android').mkdirs()
new File(target, 'android/classpath.txt').text = project.resolvedArtifacts.collect { "$it.groupId:$it.artifactId:$it.version:${it.classifier ?: ''}:$it.scope ${it.file}" }.sort().join('\n')
log.info("android: ${winners.size()} libraries resolved, ${libraries.size()} AARs on the class path")

// ---------- 3. resources: aapt over app + library res, ids pinned from the app's R.java ----------
String appPkg = prop('android.package', 'app')
File appManifest = new File(basedir, 'src/main/AndroidManifest.xml')
File appRes = new File(basedir, 'src/main/res')
File appR = new File(basedir, 'src/main/java/' + appPkg.replace('.', '/') + '/R.java')
File work = new File(target, 'android'); work.mkdirs()

// Merged manifest, roughly as AGP's merger makes it: the libraries' components and permissions join the app's
// (e.g. ui-test-manifest's ComponentActivity, which createComposeRule() launches; the app-startup provider).
String A = 'http://schemas.android.com/apk/res/android'
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def doc = dbf.newDocumentBuilder().parse(appManifest)
def appEl = doc.documentElement.getElementsByTagName('application').item(0)
def kids = { el -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it instanceof org.w3c.dom.Element } }
def nameOf = { el, String pkg -> String n = el.getAttributeNS(A, 'name'); n.startsWith('.') ? pkg + n : n }
Map<String, Object> present = [:]
kids(doc.documentElement).each { present[it.tagName + ' ' + nameOf(it, appPkg)] = it }
kids(appEl).each { present[it.tagName + ' ' + nameOf(it, appPkg)] = it }
libraries.each { lib ->
    def ld = dbf.newDocumentBuilder().parse(new File(lib.dir, 'AndroidManifest.xml'))
    def libApp = ld.documentElement.getElementsByTagName('application').item(0)
    def items = kids(ld.documentElement).findAll { it.tagName in ['uses-permission', 'permission'] }.collect { [it, doc.documentElement] } +
            (libApp ? kids(libApp).findAll { it.tagName in ['activity', 'activity-alias', 'service', 'receiver', 'provider'] }.collect { [it, appEl] } : [])
    items.each { el, parent ->
        String key = el.tagName + ' ' + nameOf(el, lib.pkg)
        def have = present[key]
        if (have == null) {
            def copy = doc.importNode(el, true); copy.setAttributeNS(A, 'android:name', nameOf(el, lib.pkg))
            parent.appendChild(copy); present[key] = copy
        } else if (el.tagName == 'provider') {   // e.g. androidx.startup.InitializationProvider: union of the initializers
            Set metas = kids(have).findAll { it.tagName == 'meta-data' }.collect { it.getAttributeNS(A, 'name') }
            kids(el).findAll { it.tagName == 'meta-data' && !(it.getAttributeNS(A, 'name') in metas) }.each { have.appendChild(doc.importNode(it, true)) }
        }
    }
}
def sw = new StringWriter()
javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw))
File manifest = new File(work, 'AndroidManifest.xml')
manifest.text = sw.toString().replace('${applicationId}', appPkg)
File publicRes = new File(work, 'public-res/values'); publicRes.mkdirs()
def pub = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
// R field names have '_' where resource names may have '.': map back through the names used in src/main/res
Map<String, String> realName = [:]
if (appRes.isDirectory()) appRes.eachFileRecurse { f ->
    if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values'))
        new XmlSlurper().parse(f).children().each { n -> String nm = n.@name.text(); if (nm) realName[nm.replace('.', '_')] = nm }
}
if (appR.exists()) {
    String type = null
    appR.eachLine { line ->
        def cm = line =~ /class\s+(\w+)\s*\{/
        if (cm.find() && cm.group(1) != 'R') type = cm.group(1)
        def fm = line =~ /int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)/
        if (type && fm.find()) pub << "  <public type=\"$type\" name=\"${realName[fm.group(1)] ?: fm.group(1)}\" id=\"${fm.group(2)}\"/>\n"
    }
}
pub << '</resources>\n'
new File(publicRes, 'public.xml').text = pub.toString()
// Library res, made digestible for Debian's aapt (Android 10): aapt2's <id> shorthand becomes <item type="id">,
// framework attributes newer than its framework-res (android:lStar, ...) are dropped.
String frameworkRes = prop('android.framework.res', '/usr/share/android-framework-res/framework-res.apk')
String aapt = prop('android.aapt', 'aapt')
if (!new File(frameworkRes).isFile() || !System.getenv('PATH').split(':').any { new File(it, aapt).canExecute() } && !new File(aapt).canExecute())
    throw new IllegalStateException("needs Debian's aapt and framework-res.apk: apt-get install aapt android-framework-res")
File attrList = new File(work, 'framework-attrs.txt')
if (!attrList.exists()) {
    def names = (([aapt, 'dump', 'resources', frameworkRes].execute().text =~ /spec resource 0x0101\w+ android:attr\/(\w+)/).collect { it[1] })
    if (names.size() < 1000) throw new IllegalStateException("could not read the attributes of $frameworkRes")
    attrList.text = names.join('\n')
}
Set<String> known = attrList.readLines() as Set
def unknownAttr = { String n -> !(n in known) }
List<File> libRes = []
libraries.each { lib ->
    File src = new File(lib.dir, 'res')
    if (!src.isDirectory()) return
    File dst = new File(work, 'res/' + lib.dir.parentFile.name + '/' + lib.dir.name)
    File done = new File(dst, '.done')
    if (!done.exists()) {
        dst.deleteDir()
        int kept = 0
        src.eachFileRecurse { f ->
            if (f.isDirectory()) return
            File out = new File(dst, f.path.substring(src.path.length() + 1))
            if (!f.name.endsWith('.xml')) { out.parentFile.mkdirs(); out.bytes = f.bytes; kept++; return }
            String x = f.getText('UTF-8')
            if (f.parentFile.name.startsWith('values')) {
                if (!(x.replaceAll(/(?s)<!--.*?-->/, '') =~ /<resources[^>]*>\s*<[^\/]/).find()) return   // empty
                x = x.replaceAll(/<id\s+name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>')
                x = x.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> unknownAttr(n) ? '' : all }
                x = x.replaceAll(/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { all, n -> unknownAttr(n) ? '' : all }
                x = x.replaceAll(/(?s)<(macro|overlayable|staging-public-group)\b.*?(<\/\1>|\/>)/, '')
            } else {
                x = x.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> unknownAttr(n) ? '' : all }
            }
            out.parentFile.mkdirs(); out.setText(x, 'UTF-8'); kept++
        }
        dst.mkdirs(); done.text = "$kept"
    }
    if (done.text != '0') libRes << dst
}
// app res first (highest priority), then the generated public.xml, then the libraries'
List<File> resDirs = [appRes, publicRes.parentFile] + libRes
File genR = new File(work, 'aapt-r'); genR.deleteDir(); genR.mkdirs()
File apk = new File(target, 'resources.ap_')
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
        '-0', 'ttf', '-0', 'otf', '-M', manifest.path, '-I', frameworkRes,
        '-F', apk.path, '-J', genR.path]
resDirs.findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
File assets = new File(basedir, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
def proc = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed:\n$err\n$out\ncommand: ${cmd.join(' ')}")

// ---------- 4. library R classes (non-transitive, like AGP) ----------
// ids of the apk, from aapt's R.java for the app package (which is then thrown away: the app keeps its own R.java)
Map<String, String> table = [:]        // "type/name" -> "0x7f......"
(new File(genR, appPkg.replace('.', '/') + '/R.java').text =~ /(?s)public static final class (\w+) \{(.*?)\n    \}/).each { all, t, inner ->
    if (t != 'styleable') (inner =~ /public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);/).each { m, name, value -> table[t + '/' + name] = value }
}
File genSrc = new File(target, 'generated-sources/android-r')
Set<File> written = []
int rCount = 0
List<String> missing = []
def hex = { int i -> String.format('0x%08x', i) }
libraries.findAll { new File(it.dir, 'R.txt').length() > 0 && it.pkg && it.pkg != appPkg }.groupBy { it.pkg }.each { pkg, libs ->
    Map<String, Map<String, String>> types = new TreeMap<>()
    def put = { String t, String decl -> types.computeIfAbsent(t) { new TreeMap<>() }[decl.split(' ')[1]] = decl }
    libs.each { lib ->
        // R.txt: "int <type> <name> <id>", "int[] styleable <name> { ids }" followed by its "int styleable <name>_<attr> <index>"
        String styleable = null; List<Integer> ids = null; List entries = []
        def flush = {
            if (styleable == null) return
            entries.sort { a, b -> Integer.compareUnsigned(a[1], b[1]) }     // obtainStyledAttributes wants ids sorted
            put('styleable', "int[] $styleable = new int[] { ${entries.collect { hex(it[1]) }.join(', ')} }")
            entries.eachWithIndex { e, i -> put('styleable', "int ${e[0]} = $i") }
            styleable = null; entries = []
        }
        new File(lib.dir, 'R.txt').eachLine { line ->
            def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
            if (!m.find()) return
            String jt = m.group(1), t = m.group(2), name = m.group(3), v = m.group(4).trim()
            if (t == 'styleable' && jt == 'int[]') {
                flush(); styleable = name
                ids = (v =~ /0x[0-9a-fA-F]+|\d+/).collect { Long.decode(it).intValue() }
            } else if (t == 'styleable' && styleable != null && name.startsWith(styleable + '_')) {
                int id = ids[v as int]
                if ((id >>> 24) != 0x01) {   // a library attribute: its id in our apk
                    String attr = name.substring(styleable.length() + 1)
                    String val = table['attr/' + attr]
                    if (val == null) missing << pkg + '.R.attr.' + attr
                    id = val ? Long.decode(val).intValue() : 0
                }
                entries << [name, id]
            } else {
                flush()
                String val = table[t + '/' + name]
                if (val == null) { missing << pkg + '.R.' + t + '.' + name; val = v }
                put(t, "int $name = $val")
            }
        }
        flush()
    }
    def src = new StringBuilder("package $pkg;\n\npublic final class R {\n  private R() {}\n")
    types.each { t, fields ->
        src << "  public static final class $t {\n    private $t() {}\n"
        fields.values().each { src << "    public static $it;\n" }
        src << '  }\n'
    }
    src << '}\n'
    File f = new File(genSrc, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); rCount++; written << f
    if (!f.exists() || f.text != src.toString()) f.text = src.toString()     // unchanged files keep their time stamp
}
if (genSrc.isDirectory()) genSrc.eachFileRecurse { if (it.isFile() && !(it in written)) it.delete() }
project.addCompileSourceRoot(genSrc.path)

// ---------- 5. Robolectric: binary resources of this build ----------
File testCfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testCfg.parentFile.mkdirs()
def cfg = new Properties()
cfg['android_resource_apk'] = apk.path
cfg['android_merged_manifest'] = manifest.path
cfg['android_merged_assets'] = assets.path
cfg['android_custom_package'] = appPkg
testCfg.withWriter { cfg.store(it, 'written by android-build.groovy') }
log.info("android: resources.ap_ with ${resDirs.size()} res dirs, ${rCount} library R classes, ${missing.size()} symbols not in the apk ${missing.take(5)}, ${System.currentTimeMillis() - t0} ms")
