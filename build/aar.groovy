// Runs at generate-sources (gmavenplus): Maven leaves AARs off the classpath and has no aapt step.
// Unzips each AAR under target/aar, swaps its file for classes.jar, runs aapt v1 over app + library res
// (library R classes into target/generated-sources/r, resources.ap_ into target/aapt), and writes
// Robolectric's com/android/tools/test_config.properties into target/test-classes.
def target = project.build.directory, base = project.basedir
def gen = new File(target, 'generated-sources/r'), out = new File(target, 'aapt'), assets = new File(out, 'assets')
def resDirs = [], pkgs = []
ant.delete(dir: gen); [gen, assets].each { it.mkdirs() }
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    def jar = new File(dir, 'classes.jar')
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        if (new File(dir, 'libs').exists())
            ant.zip(destfile: jar, update: true, duplicate: 'preserve') { zipgroupfileset(dir: "$dir/libs", includes: '*.jar') }
        // aapt v1 rejects <id name=…/> and API 33's android:lStar
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
            def t = f.text, u = t.replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            if (u != t) f.text = u
        }
    }
    a.file = jar
    a.artifactHandler.addedToClasspath = true
    def rtxt = new File(dir, 'R.txt'), res = new File(dir, 'res')
    if (res.exists() && res.list().length > 0) resDirs << res
    if (rtxt.exists() && rtxt.length() > 0) pkgs << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (new File(dir, 'assets').exists()) ant.copy(todir: assets) { fileset(dir: "$dir/assets") }
}
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', new File(base, 'src/main/res')] +
          resDirs.collectMany { ['-S', it] } +
          ['-A', assets, '-m', '-J', gen, '--extra-packages', pkgs.unique().join(':'),
           '--output-text-symbols', out, '-F', new File(out, 'resources.ap_')]
def p = cmd*.toString().execute()
p.consumeProcessOutput(System.out, System.err)
if (p.waitFor() != 0) throw new RuntimeException("aapt failed: ${cmd.join(' ')}")
new File(gen, 'com/dalnotia/phonebackup/android/R.java').delete() // the checked-in R.java is the app's R
project.addCompileSourceRoot(gen.path)
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = [android_merged_manifest: manifest, android_merged_assets: assets,
             android_resource_apk: new File(out, 'resources.ap_'), android_custom_package: 'com.dalnotia.phonebackup.android']
cfg.text = props.collect { k, v -> "$k=${v.toString().replace('\\', '/')}" }.join('\n') + '\n'
