#!/usr/bin/env python3
"""Builds the Android side of the project without Gradle (run by Maven in generate-sources).

Reads target/aars.txt (maven-dependency-plugin's list of aar dependencies), unpacks each aar, puts
its classes into target/classes, rewrites its res/ for Debian's aapt v1, runs aapt over the app's
res/ and the aars' res/, and writes R.java (app R plus a small R for each library package) to
target/generated-sources/r. The packaged resources go to target/resources.ap_ for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
aar_dir = os.path.join(target, 'aars')
classes = os.path.join(target, 'classes')
gen = os.path.join(target, 'generated-sources', 'r')
framework = '/usr/share/android-framework-res/framework-res.apk'
app_package = 'com.wellero.contactskv'


def aars():
    for line in open(os.path.join(target, 'aars.txt')):
        m = re.search(r'(\S+\.aar)\s*$', line.split(' -- ')[0].strip())
        if m:
            yield line.split(':')[0].strip(), m.group(1).split(':')[-1]


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def unpack(path):
    name = os.path.basename(path)[:-4]
    out = os.path.join(aar_dir, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(path) as z:
            z.extractall(out + '.tmp')
        os.rename(out + '.tmp', out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if member.endswith('.class') and not member.startswith('META-INF'):
                            z.extract(member, classes)
        res = os.path.join(out, 'res')
        if os.path.isdir(res):
            ids = set()
            for root, _, files in os.walk(res):
                for f in files:
                    p = os.path.join(root, f)
                    if f.endswith('.xml'):
                        t = open(p, encoding='utf-8').read()
                        ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', t))
                        if os.path.basename(root).startswith('values'):
                            t = fix_values(t)
                        t = re.sub(r'\s+android:lStar="[^"]*"', '', t)
                        open(p, 'w', encoding='utf-8').write(t)
            with open(os.path.join(res, 'values', 'zz_declared_ids.xml') if os.path.isdir(os.path.join(res, 'values'))
                      else _mk(os.path.join(res, 'values', 'zz_declared_ids.xml')), 'w') as f:
                f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)) + '</resources>\n')
    return out


def _mk(p):
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p


def package_of(out):
    t = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', t).group(1)


def main():
    os.makedirs(classes, exist_ok=True)
    libs = [unpack(p) for _, p in aars()]
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--no-crunch',
           '--max-res-version', '29', '-M', os.path.join(base, 'src/main/AndroidManifest.xml'),
           '-I', framework, '-S', os.path.join(base, 'src/main/res')]
    for out in libs:
        if os.path.isdir(os.path.join(out, 'res')):
            cmd += ['-S', os.path.join(out, 'res')]
    if os.path.isdir(os.path.join(base, 'src/main/assets')):
        cmd += ['-A', os.path.join(base, 'src/main/assets')]
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd += ['-J', gen, '-F', os.path.join(target, 'resources.ap_')]
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stderr)
        sys.exit(r.returncode)
    app_r = os.path.join(gen, *app_package.split('.'), 'R.java')
    text = open(app_r).read()
    text = re.sub(r'public static final class (\w+) \{', r'public static class \1 {', text)
    open(app_r, 'w').write(text)
    done = {app_package}
    for out in libs:
        rtxt = os.path.join(out, 'R.txt')
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        pkg = package_of(out)
        if pkg in done:
            continue
        done.add(pkg)
        kinds = sorted({line.split()[1] for line in open(rtxt) if line.strip()})
        body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (k, app_package, k) for k in kinds)
        path = os.path.join(gen, *pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (pkg, body))


if __name__ == '__main__':
    main()
